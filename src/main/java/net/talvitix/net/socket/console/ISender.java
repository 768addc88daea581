package net.talvitix.net.socket.console;

/**
 * Interface to send the text over the socket to the endpoint
 * 
 * 
 */
public interface ISender {
	/**
	 * Send the line over the socket to the endpoint.
	 * 
	 * @param line
	 */
	public void send(String line);
}
