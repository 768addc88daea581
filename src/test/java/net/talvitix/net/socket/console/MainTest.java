package net.talvitix.net.socket.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/**
 * Runs Main as the program does and talks to its console over a socket.
 */
public class MainTest {

	Thread main;
	ConsoleWindow window;
	Socket client;

	@Test
	public void startAndConnect() throws Exception {
		int port = connect();
		assertEquals("Waiting for Connection on port " + port + "!", line(1));
	}

	@Test
	public void receivedLinesNewestOnTop() throws Exception {
		connect();
		AtomicBoolean offEventThread = new AtomicBoolean();
		// compareAndSet from false makes the flag sticky: once a model change is seen off the
		// event thread, later changes on it cannot reset the flag.
		window.list.addPropertyChangeListener("model", e -> offEventThread.compareAndSet(false, !SwingUtilities.isEventDispatchThread()));
		PrintWriter out = new PrintWriter(client.getOutputStream(), true);
		out.println("first");
		out.println("second");
		waitFor(() -> line(0).equals("second"));
		assertEquals("first", line(1));
		assertFalse("the list changed off the event thread", offEventThread.get());
	}

	@Test
	public void sendTypedLineAndEmptyField() throws Exception {
		connect();
		JTextField field = (JTextField) find(window.getContentPane(), c -> c instanceof JTextField);
		// The first click has an empty field; if it sent anything, the first six bytes read below
		// would no longer be "hello\n".
		button("send").doClick();
		field.setText("hello");
		button("send").doClick();
		assertEquals("", field.getText());
		// Without a timeout, a missing line would block the read forever instead of failing.
		client.setSoTimeout(10000);
		assertEquals("hello\n", new String(client.getInputStream().readNBytes(6)));
	}

	@Test
	public void keep10AndClear() throws Exception {
		connect();
		PrintWriter out = new PrintWriter(client.getOutputStream(), true);
		for (int i = 1; i <= 12; i++) {
			out.println("line " + i);
		}
		waitFor(() -> line(0).equals("line 12"));
		button("Keep 10").doClick();
		assertEquals(10, window.list.getModel().getSize());
		assertEquals("line 3", line(9));
		button("Clear").doClick();
		assertEquals(0, window.list.getModel().getSize());
	}

	@Test
	public void portInUse() throws Exception {
		// Holding the port open makes Main's bind on it fail.
		try (ServerSocket taken = new ServerSocket(freePort())) {
			start("" + taken.getLocalPort());
			waitFor(() -> line(0).equals("IO Exception stop thread"));
		}
	}

	@Test
	public void wrongParameterKeepsDefaultPort() throws Exception {
		// The original stream is kept so the finally block can restore it even if connect fails.
		PrintStream err = System.err;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setErr(new PrintStream(captured, true));
		try {
			// "x" is not a port, so the window is expected to wait on 2021.
			connect("x", 2021);
		} finally {
			System.setErr(err);
		}
		assertTrue(captured.toString().contains("Wrong parameter please enter only the port!"));
	}

	@Test
	public void closingWindowEndsConnection() throws Exception {
		connect();
		closeWindow();
		client.setSoTimeout(10000);
		// -1 means the other side closed the connection once the window went away.
		assertEquals(-1, client.getInputStream().read());
	}

	@After
	public void close() throws Exception {
		closeWindow();
		if (client != null) {
			client.close();
		}
	}

	void closeWindow() throws Exception {
		if (window != null) {
			window.dispose();
		}
		main.join(10000);
		assertFalse("Main.main still runs", main.isAlive());
	}

	// starts Main on its own thread and waits for its console window
	void start(String port) throws Exception {
		main = new Thread(() -> Main.main(new String[] { port }));
		main.start();
		waitFor(() -> find() != null);
		window = find();
	}

	int connect() throws Exception {
		int port = freePort();
		connect("" + port, port);
		return port;
	}

	void connect(String arg, int port) throws Exception {
		start(arg);
		// The client connects only after this message, so it does not connect before Main is
		// listening.
		waitFor(() -> line(0).equals("Waiting for Connection on port " + port + "!"));
		client = new Socket("127.0.0.1", port);
		waitFor(() -> line(0).equals("Client connection: /127.0.0.1"));
	}

	// the i-th shown line from the top without its timestamp, "" if there is none
	String line(int i) {
		if (window.list.getModel().getSize() <= i) {
			return "";
		}
		String l = window.list.getModel().getElementAt(i);
		// The prefix "dddd-dd-dd dd:dd:dd: " is 4+1+2+1+2+1+2+1+2+1+2+1+1 = 21 characters, which
		// substring(21) removes.
		assertTrue(l, l.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d: .*"));
		return l.substring(21);
	}

	JButton button(String text) {
		return (JButton) find(window.getContentPane(), c -> c instanceof JButton && ((JButton) c).getText().equals(text));
	}

	static Component find(Container parent, Predicate<Component> p) {
		for (Component c : parent.getComponents()) {
			// Depth-first search in component order; a matching container is returned without
			// searching inside it.
			Component f = p.test(c) ? c : c instanceof Container ? find((Container) c, p) : null;
			if (f != null) {
				return f;
			}
		}
		return null;
	}

	static ConsoleWindow find() {
		for (Window w : Window.getWindows()) {
			// isShowing skips windows that are no longer shown, such as those disposed by an
			// earlier test.
			if (w instanceof ConsoleWindow && w.isShowing()) {
				return (ConsoleWindow) w;
			}
		}
		return null;
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			// This fails the test once the 10-second deadline passes, and otherwise polls every 20
			// ms.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	// a free port that fits the short that Main parses
	static int freePort() {
		// The search starts at a random port between 20000 and 29999 and steps up by one. Binding
		// succeeds only on a port that is free right now, and the socket is closed before the port
		// is returned. A failed bind is ignored and the next port is tried.
		for (int p = 20000 + new Random().nextInt(10000);; p++) {
			try (ServerSocket s = new ServerSocket(p)) {
				return p;
			} catch (IOException e) {
			}
		}
	}
}
