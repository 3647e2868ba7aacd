/*
 * The start command (see README): Android's launcher, played under Robolectric, with the
 * stand-ins of stubs/ on a copy of stubs/data. It starts the app through its manifest's launcher
 * activity and Main application, prints what the screen shows and writes a screenshot of it.
 * With -Dstart.user and -Dstart.password it logs in as that user first (server 127.0.0.1). Not one
 * of the tests: surefire runs it only when named, `mvn test -Dtest=AppStart`.
 */
package no.torsadex.stubs;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;


@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		try (StandIns standIns = new StandIns()) {
			AndroidHost host = AndroidHost.launch();
			show(host);
			String user = System.getProperty("start.user");
			if (user != null) {
				StandIns.logIn(host, user, System.getProperty("start.password", ""));
			}
			host.run(Long.getLong("start.wait", 3000));
			show(host);
			File screenshot = new File(System.getProperty("start.screenshot", "target/start.png"));
			host.screenshot(screenshot);
			System.out.println("Screenshot: " + screenshot.getAbsolutePath());
			host.close();
		}
	}

	private static void show(AndroidHost host) {
		System.out.println("Screen " + host.top().getClass().getSimpleName() + ": " + host.texts());
	}
}
