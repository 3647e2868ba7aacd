package no.torsadex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import no.torsadex.smartly.R;
import no.torsadex.stubs.AndroidHost;
import no.torsadex.stubs.StandIns;

@RunWith(RobolectricTestRunner.class)
public class GatewayTest {

	private StandIns standIns;
	private AndroidHost host;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		standIns = new StandIns();
		host = AndroidHost.launch();
		host.click("Find gateway");
		GatewaySearchActivity search = host.until(GatewaySearchActivity.class, 5000);
		list = (ListView) search.findViewById(R.id.list_controllers);
	}

	@After
	public void tearDown() throws Exception {
		host.close();
		standIns.close();
	}

	@Test
	public void searchListsNewGatewaysAndScansAgainOnRestart() {
		assertTrue(host.texts().contains("Searching for gateways on the local network…"));
		// The two gateways may appear at different times; the wait ends once both IDs are shown.
		host.until("two gateways", 10000, () -> host.texts().contains("200001") && host.texts().contains("200002"));
		assertTrue(host.texts().contains("127.0.0.1"));
		// Running 2.5 s longer shows that no third gateway, 200003, is added later.
		host.run(2500);
		assertEquals(2, list.getAdapter().getCount());
		assertFalse(host.texts().contains("200003"));

		host.click("Search again");
		// Search again empties the list at once; the same two gateways then come back.
		assertEquals(0, list.getAdapter().getCount());
		host.until("the gateways again", 10000, () -> list.getAdapter().getCount() == 2);
	}

	/** Plays the setup page's form in the browser: posts it, and hands the page's answer to the app. */
	private void register(FullScreenWebActivity page, String user, String password) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1/en/register").openConnection();
		// Redirects are not followed, so the 302 and its Location header can be read here.
		connection.setInstanceFollowRedirects(false);
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(("user=" + user + "&password=" + password).getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(302, connection.getResponseCode());
		WebView webView = findWebView(page);
		// True means the app handles the callback URL itself instead of loading it; host.step then
		// lets the app act on it.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, connection.getHeaderField("Location")));
		host.step();
	}

	private static WebView findWebView(FullScreenWebActivity page) {
		return (WebView) ((android.view.ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
	}

	private FullScreenWebActivity openSetupPage() {
		host.until("a gateway", 10000, () -> list.getAdapter().getCount() > 0);
		// The order of the rows is not fixed, so the row whose item list holds 200001 is chosen.
		int first = ((java.util.List<?>) list.getAdapter().getItem(0)).contains("200001") ? 0 : 1;
		list.performItemClick(null, first, first);
		FullScreenWebActivity page = host.until(FullScreenWebActivity.class, 5000);
		Uri loaded = Uri.parse(shadowOf(findWebView(page)).getLastLoadedUrl());
		// Without its query, the loaded URL is the gateway's index page. The query carries the
		// device type and a non-empty device name.
		assertEquals("http://127.0.0.1/en/index.html", loaded.buildUpon().clearQuery().build().toString());
		assertEquals("Android", loaded.getQueryParameter("deviceType"));
		assertTrue(loaded.getQueryParameter("deviceName").length() > 0);
		return page;
	}

	@Test
	public void theSetupPageAdoptsTheRegisteredUser() throws Exception {
		register(openSetupPage(), "anna", "anna-secret");
		host.until(ProjectSelectionActivity.class, 10000);
		host.until("the user's name", 5000, () -> host.texts().contains("Anna Berg"));
	}

	@Test
	public void anErrorFromTheSetupPageShowsItsMessage() throws Exception {
		// A wrong password brings the app back to the search, showing the page's error message.
		register(openSetupPage(), "anna", "wrong");
		host.until(GatewaySearchActivity.class, 5000);
		host.until("the message", 5000, () -> host.texts().contains("Wrong user name or password"));

		// A completion that hands over no user leaves the search open.
		host.click("OK");
		WebView webView = findWebView(openSetupPage());
		// A registrationComplete callback with no user data leaves the gateway search on top.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "callback://setup?cmd=registrationComplete"));
		host.step();
		assertTrue(host.top() instanceof GatewaySearchActivity);
	}
}
