/*
 * Starts the stand-ins of the hosts the app talks to on a copy of a data folder (stubs/data by
 * default), so that every run or test has its own, and stops them again.
 */
package no.torsadex.stubs;

import android.widget.EditText;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Comparator;
import java.util.stream.Stream;

import org.robolectric.RuntimeEnvironment;

import no.torsadex.activities.TorsadexLoginActivity;
import no.torsadex.smartly.R;

public class StandIns implements AutoCloseable {

	public final File data;
	public final PortalServer portal;
	public final TrafficServer traffic;
	public final GatewayServer gateways;

	public StandIns() throws IOException {
		this(new File("stubs/data"));
	}

	public StandIns(File source) throws IOException {
		data = Files.createTempDirectory("standins").toFile();
		copy(source.toPath(), data.toPath());
		portal = new PortalServer(new File(data, "portal"));
		portal.start();
		traffic = new TrafficServer(new File(data, "controller/objects.txt"), portal);
		traffic.start();
		gateways = new GatewayServer(new File(data, "gateway"), portal);
		gateways.start();
		// The app's setting for where its gateway search broadcasts: this machine.
		RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).edit().putString("broadcastAddress", "127.0.0.1").commit();
	}

	/** Adds a line to a file of the data copy, as a change on the hosts' side. */
	public void append(String file, String line) throws IOException {
		Files.write(new File(data, file).toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
	}

	/** Replaces a text in a file of the data copy, as a change on the hosts' side; the text must be there. */
	public void replace(String file, String text, String replacement) throws IOException {
		Path path = new File(data, file).toPath();
		String content = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
		if (!content.contains(text)) {
			throw new IllegalArgumentException("No \"" + text + "\" in " + file);
		}
		Files.write(path, content.replace(text, replacement).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * A user's steps from the start screen: "Log in", then on the login screen a long press on
	 * "Log in" for the server field, the fields filled in, and "Log in".
	 */
	public static void logIn(AndroidHost host, String user, String password) {
		host.click("Log in");
		host.until(TorsadexLoginActivity.class, 5000);
		host.longClick("Log in");
		((EditText) host.top().findViewById(R.id.edt_username)).setText(user);
		((EditText) host.top().findViewById(R.id.edt_password)).setText(password);
		((EditText) host.top().findViewById(R.id.edt_server)).setText("127.0.0.1");
		host.click("Log in");
	}

	@Override
	public void close() throws IOException {
		portal.stop();
		traffic.stop();
		gateways.stop();
		try (Stream<Path> paths = Files.walk(data.toPath())) {
			paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
		}
	}

	private static void copy(Path from, Path to) throws IOException {
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path path : (Iterable<Path>) paths::iterator) {
				Path target = to.resolve(from.relativize(path).toString());
				if (Files.isDirectory(path)) {
					Files.createDirectories(target);
				} else {
					Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}
}
