/*
 * Drives a project's legacy web-page GUI end to end under Robolectric. StandIns supplies a portal
 * and controller traffic to check, AndroidHost runs the activities, and the PageScripts shadow
 * records every script the app evaluates in a WebView. Each test logs in, taps the second project
 * to open LegacyGuiActivity, and plays the page by calling the NativeApp bridge from its own
 * thread. It then checks portal requests, controller traffic, recorded scripts, views and the
 * screens that open.
 */
package no.torsadex.gui1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import no.torsadex.Global;
import no.torsadex.activities.FullScreenWebActivity;
import no.torsadex.activities.GuiSelectionActivity;
import no.torsadex.activities.ProjectSelectionActivity;
import no.torsadex.media.mjpeg.MjpegView;
import no.torsadex.smartly.R;
import no.torsadex.stubs.AndroidHost;
import no.torsadex.stubs.StandIns;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LegacyGuiTest.PageScripts.class)
public class LegacyGuiTest {

	/**
	 * The portal path of the page download; count(PAGE) tells how often the app fetched it.
	 */
	private static final String PAGE = "/gui1htmlgenapp/generatehtml.aspx";

	/** Keeps every script the app runs in a web view: what the page would be called with. */
	@Implements(WebView.class)
	public static class PageScripts extends ShadowWebView {
		/**
		 * Static, so setUp clears it for each test. It is a CopyOnWriteArrayList so that
		 * conditions can stream over it while scripts are added.
		 */
		static final List<String> run = new CopyOnWriteArrayList<>();

		@Implementation
		protected void evaluateJavascript(String script, ValueCallback<String> callback) {
			run.add(script);
			// Passing the call on keeps ShadowWebView's own handling of the script and callback.
			super.evaluateJavascript(script, callback);
		}
	}

	private StandIns standIns;
	private AndroidHost host;
	private ListView projects;

	@Before
	public void setUp() throws Exception {
		PageScripts.run.clear();
		standIns = new StandIns();
		host = AndroidHost.launch();
		StandIns.logIn(host, "anna", "anna-secret");
		// Logging in leads to the project list, whose ListView is kept for tapping projects by
		// position.
		projects = (ListView) host.until(ProjectSelectionActivity.class, 10000).findViewById(R.id.lvw_projectList);
	}

	@After
	public void tearDown() throws Exception {
		host.close();
		// The app is closed first, so its activities and services end while the servers they use
		// are still up.
		standIns.close();
	}

	/** Taps "Cabin" and waits for its page to show. */
	private LegacyGuiActivity openCabin() {
		// Position 1 with id 1 fires the list's item listener as a tap on the second row would.
		projects.performItemClick(null, 1, 1);
		return shown(host.until(LegacyGuiActivity.class, 5000));
	}

	private LegacyGuiActivity shown(LegacyGuiActivity gui) {
		// The page counts as shown once the WebView last loaded the file URI of init.html in the
		// preferred GUI's folder.
		String page = Uri.fromFile(new File(Global.getUser().getPreferredGui().getGuiDir(), "init.html")).toString();
		host.until("the page", 10000, () -> page.equals(shadowOf(gui.webView).getLastLoadedUrl()));
		return gui;
	}

	/** Plays the page's part: calls the app's NativeApp interface on a thread of its own, as a WebView does. */
	private void page(LegacyGuiActivity gui, Consumer<LegacyGuiView.JsBridge> call) throws InterruptedException {
		// The app registers its bridge under the name NativeApp; casting it lets the test call the
		// page-facing methods directly.
		LegacyGuiView.JsBridge nativeApp = (LegacyGuiView.JsBridge) shadowOf(gui.webView).getJavascriptInterface("NativeApp");
		Thread thread = new Thread(() -> call.accept(nativeApp));
		thread.start();
		// Joining before step() ensures the call has returned before the main looper runs what it
		// posted, so the test sees its effects.
		thread.join();
		host.step();
	}

	/**
	 * Waits up to 10 seconds for this exact script to have run at any time since the list was last
	 * cleared.
	 */
	private void ran(String script) {
		host.until(script, 10000, () -> PageScripts.run.contains(script));
	}

	/**
	 * How many portal requests were for exactly this path.
	 */
	private int count(String path) {
		int count = 0;
		for (String request : standIns.portal.requests()) {
			count += request.equals(path) ? 1 : 0;
		}
		return count;
	}

	@Test
	public void thePageDownloadsWithProgressAndAFailureClosesWithTheDialog() throws Exception {
		File page = new File(standIns.data, "portal/users/anna/p2/g5/page.html");
		File away = new File(standIns.data, "page.html");
		// With the page file moved away, the download fails. The rename's result is asserted, so a
		// failed move cannot let the test pass by chance.
		assertTrue(page.renameTo(away));
		projects.performItemClick(null, 1, 1);
		host.until("the dialog", 10000, () -> host.texts().contains("The files of the project Cabin could not be downloaded."));
		assertTrue(host.top() instanceof ProjectSelectionActivity);
		// The failure keeps the user on the project list after a single request for the page.
		assertEquals(1, count(PAGE));
		host.click("OK");

		// With the file back, opening Cabin downloads again, and the saved init.html must equal
		// the served file byte for byte.
		assertTrue(away.renameTo(page));
		LegacyGuiActivity gui = openCabin();
		assertEquals(2, count(PAGE));
		File init = new File(Global.getUser().getPreferredGui().getGuiDir(), "init.html");
		assertArrayEquals(Files.readAllBytes(page.toPath()), Files.readAllBytes(init.toPath()));
		// The latest dialog is the download progress, titled "Downloading file" and closed by the
		// time the page shows.
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("Downloading file", shadowOf(progress).getTitle());
		assertFalse(progress.isShowing());

		host.back();
		// A long press on Cabin opens GUI selection; "Download and open" there fetches the page a
		// third time.
		projects.getOnItemLongClickListener().onItemLongClick(projects, null, 1, 1);
		host.until(GuiSelectionActivity.class, 5000);
		host.click("Download and open");
		shown(host.until(LegacyGuiActivity.class, 5000));
		assertEquals(3, count(PAGE));
	}

	/** Threads of scheduled executors, running or waiting for their next task. */
	private static int schedulerThreads() {
		int count = 0;
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			// A thread counts if any frame of its stack belongs to ScheduledThreadPoolExecutor.
			count += Arrays.stream(stack).anyMatch(f -> f.getClassName().startsWith("java.util.concurrent.ScheduledThreadPoolExecutor")) ? 1 : 0;
		}
		return count;
	}

	/** The most counted in a second: a thread that has just started, or is between two tasks, shows no executor's frame. */
	private int mostSchedulerThreadsInASecond() {
		int most = 0;
		// Samples after each 20 ms of running the app for one second and keeps the peak, since one
		// sample can miss a thread between tasks.
		for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; host.run(20)) {
			most = Math.max(most, schedulerThreads());
		}
		return most;
	}

	@Test
	public void leavingAndReturningKeepsNoThreadBehind() throws Exception {
		openCabin();
		host.leaveAndReturn();
		// The baseline is taken after one leave and return, so threads started by a return are
		// expected. Three more rounds must let the count fall back to at most that.
		int threads = mostSchedulerThreadsInASecond();
		for (int i = 0; i < 3; i++) {
			host.leaveAndReturn();
		}
		host.until("the stopped tasks' threads to end", 5000, () -> schedulerThreads() <= threads);
	}

	@Test
	public void thePageDrivesTheControllerAndGetsItsLinesOnceReady() throws Exception {
		LegacyGuiActivity gui = openCabin();
		// Waits for the toast saying the controller is reached through the server before the page
		// sends anything.
		host.until("the connected toast", 10000, () -> "Connected to the controller through the server".equals(ShadowToast.getTextOfLatestToast()));
		page(gui, p -> p.SendCmd("status temp1 "));
		host.until("status", 5000, () -> standIns.traffic.received().contains("status temp1 "));
		host.run(500);
		// Although status has already reached the controller, no script runs before the page
		// reports ready.
		assertTrue(PageScripts.run.isEmpty());

		page(gui, p -> p.GeneralMsg("ready"));
		// The ready call alone produces the network status, the connection info and then the held
		// status reply, in this order.
		assertEquals(List.of("SetNetworkStatus('remote');", "SetComInfo('true','127.0.0.1','');",
				"ProcessCommandFromNativeApp('RSN temp1 Temp 23 1 0 21.5');"), PageScripts.run);
		page(gui, p -> p.SendCmd("new_state lamp1 1 "));
		// Once the page is ready, a later command's reply reaches it without another ready.
		ran("ProcessCommandFromNativeApp('RSN lamp1 Lamp 2 1 1 0');");
	}

	@Test
	public void aCameraOverlaysThePageUntilThePageChanges() throws Exception {
		LegacyGuiActivity gui = openCabin();
		page(gui, p -> p.NavToPage(1, 0));
		page(gui, p -> p.StartCamera("Porch", "http://127.0.0.1/media/cam", 20, 60, 280, 210, 1, 0));
		MjpegView camera = gui.mjpegView;
		// The camera view lies over the page in the root layout with the given width of 280, and
		// the portal counts one open stream.
		assertEquals(gui.rootLayout, camera.getParent());
		assertEquals(280, camera.getLayoutParams().width);
		host.until("the stream to play", 5000, () -> standIns.portal.openStreams() == 1);

		// Leaving the page for -1, -1 removes the camera view and closes its stream.
		page(gui, p -> p.NavToPage(-1, -1));
		assertNull(gui.mjpegView);
		assertNull(camera.getParent());
		host.until("the stream to stop", 5000, () -> standIns.portal.openStreams() == 0);
	}

	@Test
	public void weatherComesFromTheForecast() throws Exception {
		LegacyGuiActivity gui = openCabin();
		page(gui, p -> p.GeneralMsg("ready"));
		page(gui, p -> p.GetWatherData("yr", "wxCabin", "127.0.0.1/media/forecast.xml", "1"));
		host.until("the forecast", 10000, () -> PageScripts.run.stream().anyMatch(s -> s.startsWith("WeatherShowData(")));
		String shown = PageScripts.run.stream().filter(s -> s.startsWith("WeatherShowData(")).findFirst().get();
		// The forecast becomes a WeatherShowData call with the element id, a word and a two-digit
		// hour range, 4°C, 3.6m/s, direction 240.0 and the last argument unchanged.
		assertTrue(shown, shown.matches("WeatherShowData\\('wxCabin','\\w+ \\d\\d–\\d\\d','4°C','3.6m/s', '240.0','1'\\);"));
	}

	@Test
	public void aWebPageOpensFullScreenAndBackWalksThePagesHistory() throws Exception {
		LegacyGuiActivity gui = openCabin();
		page(gui, p -> p.GeneralMsg("ready"));
		page(gui, p -> p.NavToPage(-1, -1));
		page(gui, p -> p.NavToPage(1, 0));
		page(gui, p -> p.NavToPage(2, 0));
		page(gui, p -> p.OpenWebView("http://<remote>/cabin/help.html?token=<token>"));
		FullScreenWebActivity web = host.until(FullScreenWebActivity.class, 5000);
		// The URL's <remote> and <token> are replaced by the server address and the user's token
		// before the full-screen activity gets it.
		assertEquals("http://127.0.0.1/cabin/help.html?token=" + Global.getUser().token, web.getIntent().getDataString());

		host.back();
		host.until(LegacyGuiActivity.class, 5000);
		// Clearing the list lets ran() see only what each Back causes.
		PageScripts.run.clear();
		// Back walks the visited pages in reverse: from page 2 to page 1, then home, then out to
		// the project list.
		host.back();
		ran("navJumpToPage(1, 0)");
		host.back();
		ran("navJumpToHome()");
		host.back();
		host.until(ProjectSelectionActivity.class, 5000);
	}
}
