/*
 * Callback handed one line of text per call by its source.
 */
package net.talvitix.net.socket.console;

public interface ISocketOutput {
	public void received(String line);
}
