/*
 * Stand-in for the traffic server with one controller behind it, which cannot be had here. It
 * listens on 127.0.0.1:3428, the first port the app tries, and speaks the app's line protocol:
 * each line framed by 0x01 and 0x02, UTF-8. It greets with "Welcome", checks the app's login
 * (token and secret) against the portal stand-in and answers "ahc connected". The controller
 * keeps a name, type, enable flag, state and values per object, loaded from a data file with one
 * object a line, "<id> <name> <type> <enable> <state> <values...>". status and d_obj answer with
 * the object's RSN line; new_state, set_value, set_enable and set_timer change it and push the new
 * line. Some types speak otherwise: a heat scene ("scene") answers with an SSN line of all its
 * knobs and set_value changes one knob; a week timer takes set_mtimer for one of its slots; the
 * alarm ("alarm") answers get_alarmstatus and takes set_alarmstatus with its PIN, or answers
 * badpin; the door ("door") answers door_status.
 */
package no.torsadex.stubs;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TrafficServer {

	private static final Pattern LOGIN = Pattern.compile("<tokenId>(.*?)</tokenId><secret>(.*?)</secret>");

	private final PortalServer portal;
	private final Map<String, List<String>> objects = new LinkedHashMap<>();
	private final List<Session> sessions = new CopyOnWriteArrayList<>();
	private final List<String> received = Collections.synchronizedList(new ArrayList<String>());
	private ServerSocket serverSocket;

	public TrafficServer(File objectsFile, PortalServer portal) throws IOException {
		this.portal = portal;
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(objectsFile), StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (!line.isEmpty() && !line.startsWith("#")) {
					List<String> fields = new ArrayList<>(Arrays.asList(line.split("\\s+")));
					objects.put(fields.remove(0), fields);
				}
			}
		}
	}

	public void start() throws IOException {
		serverSocket = new ServerSocket(3428, 50, InetAddress.getByName("127.0.0.1"));
		Thread acceptor = new Thread(() -> {
			while (!serverSocket.isClosed()) {
				try {
					Session session = new Session(serverSocket.accept());
					sessions.add(session);
					new Thread(session, "traffic-session").start();
				} catch (IOException e) {
					// Closed by stop().
				}
			}
		}, "traffic-server");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public void stop() throws IOException {
		serverSocket.close();
		dropConnections();
	}

	/** The lines the app sent, in order. */
	public List<String> received() {
		synchronized (received) {
			return new ArrayList<>(received);
		}
	}

	/** The number of sessions that have logged in and are still open. */
	public int loggedIn() {
		int count = 0;
		for (Session session : sessions) {
			count += session.loggedIn ? 1 : 0;
		}
		return count;
	}

	/** Sends a line, such as a message or a logout, to every logged-in session. */
	public void push(String line) {
		for (Session session : sessions) {
			if (session.loggedIn) {
				session.send(line);
			}
		}
	}

	/** Closes every connection, as a network failure would. */
	public void dropConnections() {
		for (Session session : sessions) {
			session.close();
		}
	}

	/**
	 * The object's status line: "RSN <id> <name> <type> <enable> <state> <values...>", or for a
	 * heat scene the SSN line with every knob, for the alarm and the door their status line.
	 */
	public String line(String id) {
		synchronized (objects) {
			List<String> fields = objects.get(id);
			if (fields == null) {
				return null;
			}
			switch (fields.get(1)) {
			case "alarm":
				return "alarmstatus " + id + " " + fields.get(4);
			case "door":
				return "door_status " + id + " " + fields.get(4);
			case "scene":
				return "SSN " + id + " " + fields.get(0) + " 23 " + String.join(" ", fields.subList(2, fields.size()));
			default:
				return "RSN " + id + " " + String.join(" ", fields);
			}
		}
	}

	/**
	 * Changes the object's first values as the home itself would (a door opening, a new reading)
	 * and tells every session.
	 */
	public void set(String id, String... values) {
		synchronized (objects) {
			List<String> fields = objects.get(id);
			for (int i = 0; i < values.length; i++) {
				fields.set(4 + i, values[i]);
			}
		}
		push(line(id));
	}

	private void handle(Session session, String line) {
		received.add(line);
		Matcher login = LOGIN.matcher(line);
		if (login.find()) {
			session.loggedIn = portal.userOf(login.group(1), login.group(2)) != null;
			if (session.loggedIn) {
				session.send("ahc connected");
			} else {
				session.close();
			}
			return;
		}
		if (line.startsWith("echo ")) {
			session.send(line.substring(5).replace("\"", ""));
			return;
		}
		if (!session.loggedIn) {
			return;
		}
		String[] tokens = line.trim().split(" ");
		if (tokens.length < 2) {
			return;
		}
		String id = tokens[1];
		switch (tokens[0]) {
		case "status":
		case "d_obj":
		case "get_alarmstatus":
		case "door_status":
			if (line(id) != null) {
				session.send(line(id));
			}
			break;
		case "new_state":
			change(id, 3, tokens);
			break;
		case "set_enable":
			// The controller keeps the flag as 0 or 1; the week timer sends "1.0" and "0.0".
			tokens[2] = String.valueOf(Math.round(Float.parseFloat(tokens[2])));
			change(id, 2, tokens);
			break;
		case "set_value":
			if (hasType(id, "scene")) {
				setKnob(id, Integer.parseInt(tokens[2]), tokens[3]);
			} else {
				change(id, 4, tokens);
			}
			break;
		case "set_timer":
			change(id, 4, tokens);
			break;
		case "set_mtimer":
			setSlot(id, tokens);
			break;
		case "set_alarmstatus":
			// "set_alarmstatus <id> <status> <pin>"
			if (!hasType(id, "alarm")) {
				break;
			}
			if (pinOf(id).equals(tokens[3])) {
				set(id, tokens[2]);
			} else {
				session.send("alarmstatus " + id + " badpin");
			}
			break;
		default:
			break;
		}
	}

	private boolean hasType(String id, String type) {
		synchronized (objects) {
			return objects.containsKey(id) && objects.get(id).get(1).equals(type);
		}
	}

	/** The alarm's PIN: its second value. */
	private String pinOf(String id) {
		synchronized (objects) {
			return objects.get(id).get(5);
		}
	}

	/** Sets one knob of a heat scene and selects it, then pushes that knob's RSN line. */
	private void setKnob(String id, int knob, String value) {
		String line;
		synchronized (objects) {
			List<String> fields = objects.get(id);
			fields.set(3, String.valueOf(knob));
			fields.set(4 + knob, value);
			line = "RSN " + id + " " + fields.get(0) + " 23 " + fields.get(2) + " " + knob + " " + value;
		}
		push(line);
	}

	/**
	 * "set_mtimer <id> <slot> <state> <scene> <days> <minute>": stores the slot as the week timer
	 * sends it, two hex digits of days, three of minute, one of scene and one of state; a slot
	 * with no days is free (state 0).
	 */
	private void setSlot(String id, String[] tokens) {
		int days = Integer.parseInt(tokens[5]);
		String slot = String.format("%02X%03X%X%X", days, Integer.parseInt(tokens[6]), Integer.parseInt(tokens[4]), days == 0 ? 0 : Integer.parseInt(tokens[3]));
		synchronized (objects) {
			// The first value is the timer type (7), the slots follow.
			objects.get(id).set(5 + Integer.parseInt(tokens[2]), slot);
		}
		push(line(id));
	}

	/**
	 * Puts the command's values in the object's fields from the given one on (2 enable, 3 state,
	 * 4 the values), then tells every session.
	 */
	private void change(String id, int field, String[] tokens) {
		synchronized (objects) {
			List<String> fields = objects.get(id);
			if (fields == null || tokens.length < 3) {
				return;
			}
			List<String> values = Arrays.asList(tokens).subList(2, tokens.length);
			if (field == 4) {
				fields.subList(4, fields.size()).clear();
				fields.addAll(values);
			} else {
				fields.set(field, values.get(0));
			}
		}
		push(line(id));
	}

	private class Session implements Runnable {
		private final Socket socket;
		private OutputStream out;
		volatile boolean loggedIn;

		Session(Socket socket) throws IOException {
			this.socket = socket;
			this.out = socket.getOutputStream();
		}

		@Override
		public void run() {
			send("Welcome");
			try {
				InputStream in = socket.getInputStream();
				ByteArrayOutputStream line = new ByteArrayOutputStream();
				int b;
				while ((b = in.read()) >= 0) {
					if (b == 1) {
						line.reset();
					} else if (b == 2) {
						try {
							handle(this, new String(line.toByteArray(), StandardCharsets.UTF_8));
						} catch (RuntimeException e) {
							// A line the controller cannot read is ignored.
						}
					} else {
						line.write(b);
					}
				}
			} catch (IOException e) {
				// The connection ended.
			}
			close();
		}

		synchronized void send(String line) {
			try {
				out.write(1);
				out.write(line.getBytes(StandardCharsets.UTF_8));
				out.write(2);
				out.flush();
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			loggedIn = false;
			sessions.remove(this);
			try {
				socket.close();
			} catch (IOException e) {
				// Already closed.
			}
		}
	}
}
