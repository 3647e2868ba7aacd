/*
 * The start command (see README): Android's launcher, played under Robolectric. It starts the app
 * through its manifest's launcher activity and Main application, prints what each screen shows
 * and writes a screenshot of the last one. Not one of the tests: surefire runs it only when named,
 * `mvn test -Dtest=AppStart`.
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
		AndroidHost host = AndroidHost.launch();
		host.run(500);
		show(host);
		File screenshot = new File(System.getProperty("start.screenshot", "target/start.png"));
		host.screenshot(screenshot);
		System.out.println("Screenshot: " + screenshot.getAbsolutePath());
		host.close();
	}

	private static void show(AndroidHost host) {
		System.out.println("Screen " + host.top().getClass().getSimpleName() + ": " + host.texts());
	}
}
