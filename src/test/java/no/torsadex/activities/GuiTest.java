/*
 * Covers the tablet GUI of one user's project: downloading and drawing its start page, failing or
 * unreadable GUIs, the live connection to the controller through the traffic server, buttons and
 * page changes, a pushed logout, hosting expiry and reloading when the GUI changes on the portal.
 * Each test gets a new StandIns and AndroidHost; projectList logs in and waits for the project
 * list, and openHome opens the first project and waits for its start page. Checks count the
 * requests the portal has seen, read shown texts, sample pixels and read what the traffic server
 * received.
 */
package no.torsadex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.List;

import no.torsadex.Global;
import no.torsadex.stubs.AndroidHost;
import no.torsadex.stubs.StandIns;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GuiTest {

	private static final int LAMP_OFF = 0xff424242;
	private static final int LAMP_ON = 0xffffd54f;
	private static final int BUTTON_UP = 0xff708090;
	/**
	 * Counted to tell how often the GUI's files are fetched: once per opening, and five times in
	 * all when the file is refused.
	 */
	private static final String INIT_XML = "/ws/torsadex.asmx/DownloadBinaryFile";

	private StandIns standIns;
	private AndroidHost host;

	@Before
	public void setUp() throws Exception {
		standIns = new StandIns();
		host = AndroidHost.launch();
	}

	@After
	public void tearDown() throws Exception {
		host.close();
		standIns.close();
	}

	private ProjectSelectionActivity projectList() {
		StandIns.logIn(host, "anna", "anna-secret");
		return host.until(ProjectSelectionActivity.class, 10000);
	}

	private Gui2Activity openHome(ProjectSelectionActivity projects) {
		((ListView) projects.findViewById(no.torsadex.smartly.R.id.lvw_projectList)).performItemClick(null, 0, 0);
		// Waiting for the start page's text makes sure the GUI is drawn before tests look up
		// elements in it.
		Gui2Activity gui = host.until(Gui2Activity.class, 5000);
		host.untilShown("Living room");
		return gui;
	}

	private int count(String path) {
		int count = 0;
		// Counts only requests equal to the path; any other string, even one that merely contains
		// it, is not counted.
		for (String request : standIns.portal.requests()) {
			count += request.equals(path) ? 1 : 0;
		}
		return count;
	}

	private void setGui(String key, String value) throws IOException {
		// Appends a key=value line to the GUI's properties; callers then use leaveAndReturn so the
		// app asks the portal again.
		standIns.append("portal/users/anna/p1/g1/gui.properties", key + "=" + value);
	}

	private void setProject(String key, String value) throws IOException {
		standIns.append("portal/users/anna/p1/project.properties", key + "=" + value);
	}

	/** The shown view of the GUI element with the given id. */
	private View element(String id) {
		return ((Gui2Activity) host.top()).getRoot().findGuiBaseWithId(id).guiBaseView.getContentView();
	}

	private boolean shown(String id) {
		View view = element(id);
		// A view can report isShown while still having zero width, so both are required.
		return view.isShown() && view.getWidth() > 0;
	}

	/** The colour the element is drawn in, a few pixels in from its left edge, halfway down. */
	private int colorOf(String id) {
		View view = element(id);
		// Samples six pixels in from the left edge: on a 40-pixel-high button that is (6, 20).
		return AndroidHost.pixel(view, 6, view.getHeight() / 2);
	}

	@Test
	public void openingAGuiDownloadsAndDrawsItsStartPage() throws Exception {
		ProjectSelectionActivity projects = projectList();
		openHome(projects);
		assertEquals(1, count(INIT_XML));
		assertTrue(count("/ws/torsadex.asmx/DownloadBinaryImage") > 0);
		assertTrue(host.texts().contains("Living room"));
		assertTrue(shown("btnLampOn"));

		host.back();
		host.until(ProjectSelectionActivity.class, 5000);
		setGui("uploadtime", "2026-12-17 08:00:00");
		host.leaveAndReturn();
		// Waits until the project's first GUI entry carries the appended upload time, so openHome
		// does not run on the old list and the second open downloads init.xml again.
		host.until("the project list to get the new GUI time", 5000, () -> "2026-12-17 08:00:00".equals(Global.getUser().getProject("p1").listGuis.get(0).uploadTimeServer));
		openHome(projects);
		assertEquals(2, count(INIT_XML));
	}

	@Test
	public void aGuiThatCannotBeReadClosesInsteadOfShowingPartOfIt() throws Exception {
		// Inserts an element whose Idle state has matchValue "soon"; with it the GUI must open and
		// then close back to the project list.
		standIns.replace("portal/users/anna/p1/g1/init.xml", "<Page id=\"pgHome\">", "<Page id=\"pgHome\"><Element id=\"lblIdle\" type=\"Text\" x=\"0\" y=\"0\" w=\"10\" h=\"10\">"
				+ "<State type=\"Idle\" matchValue=\"soon\"><Action action=\"GotoPage\" id=\"pgHome\"/></State></Element>");
		ProjectSelectionActivity projects = projectList();
		((ListView) projects.findViewById(no.torsadex.smartly.R.id.lvw_projectList)).performItemClick(null, 0, 0);
		// Requires both the project list on top and a recorded start of Gui2Activity, so a GUI
		// that never opened does not pass.
		host.until("the GUI to open and close", 30000, () -> host.top() instanceof ProjectSelectionActivity
				&& host.started.stream().anyMatch(intent -> intent.getComponent() != null && Gui2Activity.class.getName().equals(intent.getComponent().getClassName())));
	}

	@Test
	public void aGuiWhoseFilesAreRefusedClosesWithTheDownloadFailedDialog() {
		// Without init.xml the portal refuses the GUI's files.
		assertTrue(new File(standIns.data, "portal/users/anna/p1/g1/init.xml").delete());
		ProjectSelectionActivity projects = projectList();
		((ListView) projects.findViewById(no.torsadex.smartly.R.id.lvw_projectList)).performItemClick(null, 0, 0);
		host.until(Gui2Activity.class, 5000);
		host.until(ProjectSelectionActivity.class, 30000);
		host.untilShown("The files of the project Home could not be downloaded.");
		assertEquals(5, count(INIT_XML));
	}

	@Test
	public void theGuiConnectsAndShowsTheControllersValues() {
		openHome(projectList());
		// The GUI logs in once, asks for the status of temp1 and lamp1 and sends its GUI id in a
		// TokenInfo line.
		host.until("a login at the traffic server", 10000, () -> standIns.traffic.loggedIn() == 1);
		host.until("the connected toast", 5000, () -> "Connected to the controller through the server".equals(ShadowToast.getTextOfLatestToast()));
		List<String> received = standIns.traffic.received();
		assertTrue(received.contains("status temp1 "));
		assertTrue(received.contains("status lamp1 "));
		host.until("the GUI id", 5000, () -> standIns.traffic.received().contains("TokenInfo 16 g1 "));
		host.untilShown("Temperature 21.5 C");
		// colorOf is compared exactly, so the wait lasts until the drawn colour equals LAMP_OFF;
		// btnLampOn keeps the plain BUTTON_UP colour.
		host.until("the lamp's state", 5000, () -> colorOf("btnLampOff") == LAMP_OFF);
		assertEquals(BUTTON_UP, colorOf("btnLampOn"));

		// Dropping the connections must bring the disconnected toast and the red icon, then a
		// fresh login within 30 seconds, after which the icon is gone.
		standIns.traffic.dropConnections();
		host.until("the disconnected toast", 10000, () -> "Disconnected from the controller".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(noConnectionIconShows());
		host.until("a new login at the traffic server", 30000, () -> standIns.traffic.loggedIn() == 1);
		host.until("the connected toast", 5000, () -> "Connected to the controller through the server".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(noConnectionIconShows());
	}

	/** The red icon in the top right corner. */
	private boolean noConnectionIconShows() {
		View content = ((Gui2Activity) host.top()).activityContentView;
		// Samples 20 pixels in from the right and top edges: on an 800-pixel-wide view that is
		// (780, 20).
		int color = AndroidHost.pixel(content, content.getWidth() - 20, 20);
		// Red above 200 with green and blue both under 100 counts as the red icon.
		return Color.red(color) > 200 && Color.green(color) < 100 && Color.blue(color) < 100;
	}

	@Test
	public void buttonsDriveTheControllerAndMoveBetweenPages() {
		openHome(projectList());
		host.until("a login at the traffic server", 10000, () -> standIns.traffic.loggedIn() == 1);

		host.tap(element("btnLampOn"));
		// Tapping btnLampOn sends new_state for lamp1 with 1, and the button then turns LAMP_ON.
		host.until("new_state", 5000, () -> standIns.traffic.received().contains("new_state lamp1 1 "));
		host.until("the lamp to show on", 5000, () -> colorOf("btnLampOn") == LAMP_ON);

		// imgHeat stays hidden on the home page until heating is switched on in the settings.
		assertFalse(shown("imgHeat"));
		host.tap(element("btnInfo"));
		host.untilShown("Tablet GUI of Home");
		host.tap(element("btnClose"));
		host.until("the panel to close", 5000, () -> !host.texts().contains("Tablet GUI of Home"));

		host.tap(element("btnSettings"));
		host.untilShown("Set point 22.0 C");
		host.tap(element("btnSet20"));
		// btnSet20 changes the shown set point from 22.0 to 20.0, and that value is still shown
		// when the settings page is opened again.
		host.untilShown("Set point 20.0 C");
		host.tap(element("btnHeatOn"));
		host.until("set_value", 5000, () -> standIns.traffic.received().contains("set_value heat1 1 "));

		host.tap(element("btnBack"));
		host.untilShown("Living room");
		assertTrue(shown("imgHeat"));

		host.tap(element("btnSettings"));
		host.untilShown("Set point 20.0 C");
		// The back key leaves the settings page for the home page just as btnBack does.
		host.back();
		host.untilShown("Living room");
	}

	@Test
	public void aLogoutFromTheControllerClosesTheGui() {
		openHome(projectList());
		host.until("a login at the traffic server", 10000, () -> standIns.traffic.loggedIn() == 1);
		// Token and secret are read before the logout, because afterwards the portal must no
		// longer know them.
		String token = Global.getUser().token;
		String secret = Global.getUser().secret;
		standIns.traffic.push("logout Signed in elsewhere");
		host.until(TorsadexLoginActivity.class, 10000);
		host.untilShown("Signed in elsewhere");
		host.until("the token to be destroyed", 5000, () -> standIns.portal.userOf(token, secret) == null);
	}

	@Test
	public void hostingDaysLeftWarnAndNoneLeftKeepsItFromConnecting() throws Exception {
		// Five days left shows a warning but still connects; zero days shows the expiry message
		// and blocks any login.
		setProject("hostingDaysLeft", "5");
		ProjectSelectionActivity projects = projectList();
		openHome(projects);
		host.untilShown("The hosting of this project expires in 5 days.");
		host.until("a login at the traffic server", 10000, () -> standIns.traffic.loggedIn() == 1);
		host.click("Cancel");

		host.back();
		host.until(ProjectSelectionActivity.class, 5000);
		setProject("hostingDaysLeft", "0");
		host.leaveAndReturn();
		host.until("the new hosting days", 5000, () -> Global.getUser().getProject("p1").hostingDaysLeft == 0);
		// The number of lines received so far, to prove that nothing at all is sent once the
		// expired project opens.
		int logins = standIns.traffic.received().size();
		openHome(projects);
		host.untilShown("The hosting of this project has expired.");
		// Runs three more seconds to give any connection the chance to appear.
		host.run(3000);
		assertEquals(0, standIns.traffic.loggedIn());
		assertEquals(logins, standIns.traffic.received().size());
	}

	@Test
	public void aShownGuiReportsToThePortalAndReloadsWhenItChanges() throws Exception {
		openHome(projectList());
		// The shown GUI reports its status to the portal once.
		host.until("the first report", 5000, () -> count("/ws/service.asmx/ReportDeviceStatus") == 1);
		assertEquals(1, count(INIT_XML));

		// A new upload time makes the open GUI fetch init.xml again after leaveAndReturn and draw
		// its start page again.
		setGui("uploadtime", "2026-12-17 08:00:00");
		host.leaveAndReturn();
		host.until("init.xml again", 10000, () -> count(INIT_XML) == 2);
		host.untilShown("Temperature 21.5 C");
	}
}
