/*
 * Drives the app through an AndroidHost against the portal that StandIns serves, covering login,
 * stored login, the project list, GUI selection, user info and logout. setUp makes a fresh
 * StandIns and host for each test, and tearDown closes both. Waits go through host.until with a
 * timeout, not fixed sleeps, because the app answers on its own threads. toastAfter clears
 * ShadowToast before acting, so the wait and the text it returns belong to that action.
 */
package no.torsadex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import no.torsadex.Global;
import no.torsadex.gui1.LegacyGuiActivity;
import no.torsadex.smartly.R;
import no.torsadex.stubs.AndroidHost;
import no.torsadex.stubs.PortalServer;
import no.torsadex.stubs.StandIns;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	private StandIns standIns;
	/**
	 * Some tests close this host and launch a new one to check the stored login. tearDown then
	 * closes the current one.
	 */
	private AndroidHost host;

	@Before
	public void setUp() throws Exception {
		standIns = new StandIns();
		host = AndroidHost.launch();
	}

	@After
	public void tearDown() throws Exception {
		// The host is closed before the services it was talking to, the reverse of the order in
		// setUp.
		host.close();
		standIns.close();
	}

	/**
	 * Logs in through StandIns.logIn and waits up to 10 s for the project list. Only users with
	 * several projects land there: ben's single project opens its GUI instead, so that test waits
	 * for Gui2Activity itself.
	 */
	private ProjectSelectionActivity logIn(String user, String password) {
		StandIns.logIn(host, user, password);
		return host.until(ProjectSelectionActivity.class, 10000);
	}

	/**
	 * Without the reset, a toast left from an earlier step would end the wait at once and be
	 * returned in place of the action's own toast.
	 */
	private String toastAfter(Runnable action) {
		ShadowToast.reset();
		action.run();
		host.until("a toast", 10000, () -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	private String token() {
		return Global.getUser().token;
	}

	@Test
	public void logInShowsTheUsersProjects() {
		ProjectSelectionActivity projects = logIn("anna", "anna-secret");
		host.until("the user's name", 5000, () -> host.texts().contains("Anna Berg"));
		assertTrue(host.texts().contains("anna@example.com"));
		ListView list = (ListView) projects.findViewById(R.id.lvw_projectList);
		assertEquals(3, list.getAdapter().getCount());
		// The portal maps the stored token and secret back to anna, so the app keeps the
		// credentials the portal issued.
		assertEquals("anna", standIns.portal.userOf(Global.getUser().token, Global.getUser().secret));
	}

	@Test
	public void logInChecksItsFieldsAndThePassword() {
		host.click("Log in");
		host.until(TorsadexLoginActivity.class, 5000);
		host.longClick("Log in");
		EditText server = (EditText) host.top().findViewById(R.id.edt_server);
		EditText user = (EditText) host.top().findViewById(R.id.edt_username);
		EditText password = (EditText) host.top().findViewById(R.id.edt_password);

		// The fields are checked in the order user, password, server, and each toast names the
		// first one that fails. The test fills them one at a time to reach each check, clearing
		// the server field to reach the last.
		assertEquals("Please enter your user name.", toastAfter(() -> host.click("Log in")));
		user.setText("anna");
		assertEquals("Please enter your password.", toastAfter(() -> host.click("Log in")));
		password.setText("wrong");
		server.setText("");
		assertEquals("Please enter the server.", toastAfter(() -> host.click("Log in")));
		// No validation failure reaches the portal: it has logged no request yet.
		assertTrue(standIns.portal.requests().isEmpty());

		server.setText("127.0.0.1");
		// With every field set but a wrong password, the portal answers CODE_WRONG_LOGIN. The app
		// stays on the login screen and keeps no token.
		assertEquals("Login failed, error code " + PortalServer.CODE_WRONG_LOGIN, toastAfter(() -> host.click("Log in")));
		assertTrue(host.top() instanceof TorsadexLoginActivity);
		assertTrue(token() == null || token().isEmpty());
	}

	@Test
	public void thePortalsProblemFlagIsToldAtLoginAndInTheRefreshedProjectList() throws Exception {
		// stateFlags=1 sets the portal's problem flag, and its answers from then on carry it. Even
		// the failed login below shows the notice.
		standIns.append("portal/server.properties", "stateFlags=1");
		String problems = "The service has problems at the moment. Some functions may not work.";
		assertEquals(problems, toastAfter(() -> StandIns.logIn(host, "anna", "wrong")));
		assertTrue(host.top() instanceof TorsadexLoginActivity);

		host.back();
		ShadowToast.reset();
		StandIns.logIn(host, "anna", "anna-secret");
		host.until(ProjectSelectionActivity.class, 10000);
		// Token and user data at login, then the project list's own refresh.
		host.until("three notices", 10000, () -> ShadowToast.shownToastCount() == 3);
		// Only the latest of the three toasts is compared; each of them is the problems notice.
		assertEquals(problems, ShadowToast.getTextOfLatestToast());

		// Changing the user's data on the portal, then leaving and returning, shows the new value.
		// So the user data is read again on return, not only at login.
		standIns.append("portal/users/anna/user.properties", "email=anna@cabin.example");
		host.leaveAndReturn();
		host.untilShown("anna@cabin.example");
	}

	@Test
	public void storedLoginGoesOnByItself() {
		logIn("anna", "anna-secret");
		// The login is stored. After a relaunch, the app goes straight to the project list without
		// the login screen.
		host.close();

		host = AndroidHost.launch();
		host.until(ProjectSelectionActivity.class, 10000);
		host.until("the user's name", 5000, () -> host.texts().contains("Anna Berg"));
	}

	@Test
	public void storedLoginWithOneProjectOpensItsGui() {
		StandIns.logIn(host, "ben", "ben-secret");
		host.until(Gui2Activity.class, 10000);
		// ben's only project, p4, becomes the current one. After the relaunch the stored preferred
		// GUI, g6, is opened again.
		assertEquals("p4", Global.getUser().currentProjectId);
		host.close();

		host = AndroidHost.launch();
		host.until(Gui2Activity.class, 10000);
		assertEquals("g6", Global.getUser().getPreferredGui().id);
	}

	@Test
	public void projectListOpensGuisAndGuiSelection() {
		ProjectSelectionActivity projects = logIn("anna", "anna-secret");
		ListView list = (ListView) projects.findViewById(R.id.lvw_projectList);

		// Row 2 is a project without a GUI: a click and a long click both give the same toast and
		// open nothing.
		assertEquals("No GUI found for this project.", toastAfter(() -> list.performItemClick(null, 2, 2)));
		assertEquals("No GUI found for this project.", toastAfter(() -> list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2)));

		list.performItemClick(null, 1, 1);
		host.until(LegacyGuiActivity.class, 5000);
		host.back();
		host.until(ProjectSelectionActivity.class, 5000);

		// A long click on row 0 starts GuiSelectionActivity. host.step lets the start go through
		// so that last() can see its intent.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		host.step();
		assertEquals(GuiSelectionActivity.class.getName(), last().getComponent().getClassName());
	}

	@Test
	public void orientationButtonsLockTheOrientationAndBackEnds() {
		ProjectSelectionActivity projects = logIn("anna", "anna-secret");
		host.click("Landscape");
		// The Landscape button locks the sensor landscape orientation. Back from the project list
		// then ends the app, leaving no top activity.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, projects.getRequestedOrientation());

		host.back();
		host.until("the app to end", 5000, () -> host.top() == null);
	}

	@Test
	public void guiSelectionDownloadsThePickedGroup() {
		ProjectSelectionActivity projects = logIn("anna", "anna-secret");
		ListView list = (ListView) projects.findViewById(R.id.lvw_projectList);
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		GuiSelectionActivity selection = host.until(GuiSelectionActivity.class, 5000);
		ListView guis = (ListView) selection.findViewById(R.id.lvw_guiList);
		// Project p1 offers three GUIs, and the first is checked at the start.
		assertEquals(3, guis.getAdapter().getCount());
		assertTrue(guis.isItemChecked(0));
		assertFalse(guis.isItemChecked(2));

		// The picked GUI "Plain" has no image to download: it is drawn all the same.
		guis.performItemClick(null, 2, 2);
		assertTrue(guis.isItemChecked(2));
		host.click("Download and open");
		Intent gui = last();
		assertEquals(Gui2Activity.class.getName(), gui.getComponent().getClassName());
		// The start intent asks Gui2Activity to download the images again, and the picked group is
		// stored as p1's startupGroupId.
		assertTrue(gui.getBooleanExtra("key_forceimagedownload", false));
		assertEquals(3, Global.getUser().getProject("p1").startupGroupId);
		host.until(Gui2Activity.class, 5000);
		host.untilShown("Plain panel");
	}

	@Test
	public void userInfoShowsTheUserAndLogsOut() {
		logIn("anna", "anna-secret");
		String token = token();
		String secret = Global.getUser().secret;
		host.top().findViewById(R.id.infoButton).performClick();
		UserInfoActivity info = host.until(UserInfoActivity.class, 5000);
		// User info loads on its own, so the test waits for the server version before reading the
		// other fields.
		host.until("the server version", 5000, () -> host.texts().contains("2026.12.1"));
		assertEquals("Anna Berg", text(info, R.id.currentuser_name));
		assertEquals("anna@example.com", text(info, R.id.currentuser_email));
		assertEquals("+47 400 00 001", text(info, R.id.currentuser_phone));
		assertEquals("5.4.201506251000", text(info, R.id.ttv_version));

		host.click("Log out");
		host.until(TorsadexLoginActivity.class, 5000);
		// The token is destroyed on the portal some time after the screen changes, so the lookup
		// is polled.
		host.until("the token to be destroyed", 5000, () -> standIns.portal.userOf(token, secret) == null);
	}

	@Test
	public void logOutForgetsTheUser() throws Exception {
		ListView list = (ListView) logIn("anna", "anna-secret").findViewById(R.id.lvw_projectList);
		list.performItemClick(null, 1, 1);
		host.until(LegacyGuiActivity.class, 5000);
		// The list's own refresh, told by the portal's problem flag, is in before the user logs out.
		standIns.append("portal/server.properties", "stateFlags=1");
		ShadowToast.reset();
		host.back();
		host.until("the list's refresh", 10000, () -> ShadowToast.shownToastCount() == 1);
		String token = token();
		String secret = Global.getUser().secret;
		host.click("Log out");
		TorsadexLoginActivity login = host.until(TorsadexLoginActivity.class, 5000);
		host.until("the token to be destroyed", 5000, () -> standIns.portal.userOf(token, secret) == null);
		// Logging out clears the token, projects, current project and preferred GUI. The login
		// fields are blanked, and the server field goes back to Global.DEFAULT_SERVER.
		assertNull(token());
		assertTrue(Global.getUser().listProjects.isEmpty());
		assertNull(Global.getUser().getCurrentProject());
		assertNull(Global.getUser().getPreferredGui());
		assertEquals("", text(login, R.id.edt_username));
		assertEquals("", text(login, R.id.edt_password));
		assertEquals(Global.DEFAULT_SERVER, text(login, R.id.edt_server));
	}

	/**
	 * host.started holds the started intents in order; this returns the newest one and throws when
	 * there is none.
	 */
	private Intent last() {
		List<Intent> started = host.started;
		return started.get(started.size() - 1);
	}

	private static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
