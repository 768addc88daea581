package net.talvitix.net.socket.console;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

/**
 * Serves one client on the port, passes each line and status text to the listeners, and writes
 * sent lines back.
 */
public class SocketServer implements Runnable, ISender {
	ServerSocket server;
	Socket client;
	Socket so;
	short port;
	BufferedWriter w;
	ArrayList<ISocketOutput> listener = new ArrayList<ISocketOutput>();
	Thread th;

	public SocketServer(short port) {
		this.port = port;
	}

	public void start() {
		th = new Thread(this);
		th.start();
	}

	@Override
	public void run() {
		try {
			// start server and wait for the client
			server = new ServerSocket(port);
			invoke("Waiting for Connection on port " + port + "!");
			// Blocks until one client connects. No further clients are accepted.
			client = server.accept();

			// create reader and writer object
			BufferedReader s = new BufferedReader(new InputStreamReader(
					client.getInputStream()));
			// Kept in a field so send() can write from the event thread.
			w = new BufferedWriter(new OutputStreamWriter(
					client.getOutputStream()));

			// logging play of the connection
			String address = client.getInetAddress().toString();
			invoke("Client connection: " + address);
			String line;

			// read message from the stream and delive the messages to the
			// certain listener
			while ((line = s.readLine()) != null) {
				invoke(line);
			}
		} catch (SocketTimeoutException te) {
			invoke("Timeout restart thread");
			try {
				client.close();
				server.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			this.start();
		} catch (IOException e) {
			// Also reached when stop() closes a socket under a blocked accept or readLine.
			invoke("IO Exception stop thread");
			this.stop();
		}
	}

	private void invoke(String s) {
		for (ISocketOutput l : listener) {
			l.received(s);
		}
	}

	public void addSocketOutputListener(ISocketOutput l) {
		listener.add(l);
	}

	public void removeSocketOutputListener(ISocketOutput l) {
		listener.remove(l);
	}

	public void stop() {
		try {
			// the server socket is missing if binding the port failed
			if (server != null) {
				server.close();
			}
			if (client != null) {
				client.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// the closed sockets end the thread, Thread.stop() throws from Java 20 on
		th.interrupt();
	}

	@Override
	public void send(String s) {
		try {
			// Stays null until a client has connected. Text sent earlier is dropped.
			if (w != null) {
				// all the messages must be terminated with new line
				w.write(s + "\n");
				w.flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
}
