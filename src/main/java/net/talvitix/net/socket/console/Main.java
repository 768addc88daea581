package net.talvitix.net.socket.console;

public class Main {
	public static void main(String[] args) {
		// parse the port number delivered by the first parameter
		short port = 2021;
		// Without an argument, or with one that fails to parse, port 2021 is used. Values above
		// 32767 do not fit a short.
		if (args.length > 0) {
			try {
				port = Short.parseShort(args[0]);
			} catch (NumberFormatException nfe) {
				System.err.println("Wrong parameter please enter only the port!");
			}
		}
		
		// instancec of the console window
		ConsoleWindow window = new ConsoleWindow();
		window.setModal(true);
		
		SocketServer ss = new SocketServer(port);
		ss.addSocketOutputListener(window);
		ss.start();
		window.addListener(ss);
		// The dialog is modal, so this blocks until it closes.
		window.setVisible(true);
		ss.stop();
	}
}
