/*
 * Stand-in for the gateways on the local network, which cannot be had here. A gateway answers
 * the app's UDP "query_ctrl" broadcast on port 9777; that port is the app's own here, so each
 * gateway announces itself to 127.0.0.1:9777 every second instead, with the datagram the app
 * parses: "<keyed 0|1> GW 1 v11 0!<keypad host> @<serial>@<ip>", a zero byte, the six MAC bytes
 * and "Z". The gateways are read from a data file, one a line: "<keyed> <serial> <ip> <mac>
 * <keypad host>". Their setup page, http://<ip>/<language>/index.html, is served by the portal
 * stand-in from the folder www/<language>; posting a user and password to
 * <language>/register makes a token for that user at the portal and sends the browser to the
 * app's callback: "callback://setup?cmd=registrationComplete&token&secret&server", or
 * "callback://setup?cmd=error&code&message" for a wrong password (the app reads the query of
 * hierarchical callback URLs only).
 */
package no.torsadex.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GatewayServer {

	private final List<byte[]> announcements = new ArrayList<>();
	private final PortalServer portal;
	private final File www;
	private volatile boolean running = true;

	public GatewayServer(File dir, PortalServer portal) throws IOException {
		this.portal = portal;
		this.www = new File(dir, "www");
		for (String line : Files.readAllLines(new File(dir, "gateways.txt").toPath(), StandardCharsets.UTF_8)) {
			String[] f = line.trim().split("\\s+");
			if (f.length < 5 || f[0].startsWith("#")) {
				continue;
			}
			ByteArrayOutputStream datagram = new ByteArrayOutputStream();
			datagram.write((f[0] + " GW 1 v11 0!" + f[4] + " @" + f[1] + "@" + f[2]).getBytes(StandardCharsets.US_ASCII));
			datagram.write(0);
			for (String b : f[3].split(":")) {
				datagram.write(Integer.parseInt(b, 16));
			}
			datagram.write('Z');
			announcements.add(datagram.toByteArray());
		}
	}

	public void start() {
		File[] languages = www.listFiles();
		for (File language : languages == null ? new File[0] : languages) {
			portal.serve("/" + language.getName() + "/", this::page);
		}
		Thread announcer = new Thread(() -> {
			try (DatagramSocket socket = new DatagramSocket()) {
				while (running) {
					for (byte[] datagram : announcements) {
						socket.send(new DatagramPacket(datagram, datagram.length, InetAddress.getByName("127.0.0.1"), 9777));
					}
					Thread.sleep(1000);
				}
			} catch (IOException | InterruptedException e) {
				// Stopped.
			}
		}, "gateway-announcer");
		announcer.setDaemon(true);
		announcer.start();
	}

	public void stop() {
		running = false;
	}

	private void page(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (path.endsWith("/register") && "POST".equals(exchange.getRequestMethod())) {
			Map<String, String> form = PortalServer.parse(new String(PortalServer.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
			String[] token = portal.newToken(form.get("user"), form.get("password"));
			String callback = token != null
					? "callback://setup?cmd=registrationComplete&token=" + token[0] + "&secret=" + token[1] + "&server=127.0.0.1"
					: "callback://setup?cmd=error&code=" + PortalServer.CODE_WRONG_LOGIN + "&message=" + URLEncoder.encode("Wrong user name or password", "UTF-8");
			exchange.getResponseHeaders().set("Location", callback);
			PortalServer.send(exchange, 302, "text/plain", new byte[0]);
			return;
		}
		File file = new File(www, path.substring(1));
		if (!file.isFile() || path.contains("..")) {
			PortalServer.send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		PortalServer.send(exchange, 200, "text/html; charset=utf-8", Files.readAllBytes(file.toPath()));
	}
}
