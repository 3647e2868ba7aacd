/*
 * Checks, through AndroidHost under Robolectric, that the launch screen shows "Log in" and "Find
 * gateway", and that each opens its screen: the login screen with its user name field and the
 * gateway search with its fragment.
 */
package no.torsadex.activities;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import no.torsadex.smartly.R;
import no.torsadex.stubs.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {

	private AndroidHost host;

	@After
	public void tearDown() {
		// close() ends every activity and service and clears the app's static fields, so the next
		// test's launch begins as a new process would.
		host.close();
	}

	@Test
	public void startScreenOpensLoginAndGatewaySearch() {
		host = AndroidHost.launch();
		assertTrue(host.top() instanceof TorsadexActivity);
		assertTrue(host.texts().contains("Log in"));
		assertTrue(host.texts().contains("Find gateway"));

		host.click("Log in");
		// Runs the app until the login screen is on top, failing after 5 seconds; back() then
		// returns to the start screen so that its second button can be clicked.
		TorsadexLoginActivity login = host.until(TorsadexLoginActivity.class, 5000);
		assertNotNull(login.findViewById(R.id.edt_username));
		host.back();

		host.click("Find gateway");
		GatewaySearchActivity search = host.until(GatewaySearchActivity.class, 5000);
		assertNotNull(search.searchFragment);
	}
}
