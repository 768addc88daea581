/*
 * Shows received text lines in a Swing dialog with a timestamp, newest first, and passes typed
 * text to every registered ISender. A call to received stamps the line on the calling thread and
 * then inserts it at index 0 of the shared data vector on the event thread. The Clear and Keep 10
 * buttons shorten that same vector and push it back into the list.
 */
package net.talvitix.net.socket.console;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class ConsoleWindow extends JDialog implements ISocketOutput {

	JList<String> list;
	Vector<String> data;
	SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Senders are called in the order they were added; one added twice is called twice per
	 * message.
	 */
	ArrayList<ISender> listener = new ArrayList<ISender>();

	private static final long serialVersionUID = 1L;

	public void addListener(ISender s) {
		listener.add(s);
	}

	public void removeListener(ISender s) {
		listener.remove(s);
	}

	public ConsoleWindow() {
		init();
	}

	public void init() {
		this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		Dimension size = new Dimension(600, 400);
		this.setMinimumSize(size);
		this.setSize(size);
		this.setAlwaysOnTop(true);
		data = new Vector<String>();

		JPanel content = new JPanel(new BorderLayout());

		list = new JList<String>();
		list.setOpaque(true);
		list.setForeground(Color.WHITE);
		list.setBackground(Color.BLACK);
		JScrollPane sp = new JScrollPane(list);
		content.add(sp, BorderLayout.CENTER);
		JPanel toolBar = new JPanel(new GridLayout(1,5));
		
		JButton clear = new JButton("Clear");
		clear.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				clear();
			}

		});
		toolBar.add(clear);
		
		JButton keep10 = new JButton("Keep 10");
		keep10.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				Vector<String> v = new Vector<String>();
				// Because new lines go to index 0, this keeps the ten newest, e.g. 25 lines become
				// the 10 latest and 3 lines stay 3.
				for (int i = 0; i < 10 && i < data.size(); i++) {
					v.add(data.get(i));
				}
				data = v;
				list.setListData(data);
			}

		});
		toolBar.add(keep10);

		content.add(toolBar, BorderLayout.NORTH);
		
		JButton send = new JButton("send");
		JTextField message = new JTextField();
		message.setText("");
		JPanel sendBar = new JPanel(new BorderLayout());
		send.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Empty text sends nothing and leaves the field as it is.
				if (!message.getText().isEmpty()) {
					for (ISender s : listener) {
						s.send(message.getText());
					}
					message.setText("");
				}
			}

		});
		sendBar.add(send, BorderLayout.EAST);
		sendBar.add(message, BorderLayout.CENTER);
		content.add(sendBar, BorderLayout.SOUTH);

		this.setContentPane(content);
		// pack sets the size from the components' preferred sizes, replacing the size set above.
		this.pack();
	}

	public void clear(){
		data.clear();
		list.setListData(data);
	}
	
	@Override
	public void received(String line){
		// The time is taken when the line arrives, not when the event thread shows it.
		Timestamp t = new Timestamp(System.currentTimeMillis());
		String l = dt.format(t)+": "+line;
		// the lines arrive on the socket thread, the list changes on the event thread
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				data.add(0,l);
				list.setListData(data);
			}

		});
	}
}
