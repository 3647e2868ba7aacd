/*
 * Drives the app through Robolectric to the media page of one user's GUI and checks what its
 * elements show: a text fetched from a URL, a weather symbol, camera stream and still images, an
 * embedded web page, a sound action and a full-screen web view. Each test creates a StandIns and
 * launches an AndroidHost in setUp, then closes both in tearDown. Tests change files under the
 * StandIns data folder and then call leaveAndReturn so the page takes up the change on its next
 * update. Pixel checks sample the middle of an element and compare colours with a tolerance.
 */
package no.torsadex.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import no.torsadex.Global;
import no.torsadex.data.User;
import no.torsadex.gui.GuiBase;
import no.torsadex.stubs.AndroidHost;
import no.torsadex.stubs.StandIns;

/** The media page of ben's GUI (stubs/data/portal/users/ben/p4/g6), on the stand-ins' media folder. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GuiMediaTest {

	/** The colours of wx_cloud.png, media/still.jpg and the frames of media/cam. */
	private static final int CLOUD = 0xff90a4ae;
	private static final int STILL = 0xffef6c00;
	/**
	 * shows is tried against each of these in turn, and untilTheStreamsFramesShow returns only
	 * once all three have been seen.
	 */
	private static final int[] FRAMES = {0xffc62828, 0xff2e7d32, 0xff1565c0};

	private StandIns standIns;
	private AndroidHost host;

	@Before
	public void setUp() throws Exception {
		standIns = new StandIns();
		host = AndroidHost.launch();
	}

	@After
	public void tearDown() throws Exception {
		// Closed in the reverse order of setUp: the host first, then the StandIns.
		host.close();
		standIns.close();
	}

	/** Logs in as ben, whose one GUI opens by itself, and goes to its media page. */
	private void openMediaPage() {
		StandIns.logIn(host, "ben", "ben-secret");
		host.until(Gui2Activity.class, 10000);
		// Waiting for a text of the start page makes sure the GUI tree is built before element
		// looks up btnMedia in it.
		host.untilShown("Flat");
		host.tap(element("btnMedia"));
		// btnBack being shown marks the media page as up.
		host.until("the media page", 5000, () -> element("btnBack").isShown());
	}

	private GuiBase gui(String id) {
		// Looks the id up in the GUI root of the activity on top, so it only works while a
		// Gui2Activity is on top; the cast fails otherwise.
		return ((Gui2Activity) host.top()).getRoot().findGuiBaseWithId(id);
	}

	private View element(String id) {
		return gui(id).guiBaseView.getContentView();
	}

	/** The colour the element draws in its middle. */
	private int colorOf(String id) {
		View view = element(id);
		// Samples a single pixel at the centre; for a 200 by 100 view that is (100, 50).
		return AndroidHost.pixel(view, view.getWidth() / 2, view.getHeight() / 2);
	}

	/** Whether the element shows the colour, give or take what JPEG and scaling change. */
	private boolean shows(String id, int color) {
		int c = colorOf(id);
		// Sums the absolute red, green and blue differences and accepts a total under 40: a pixel
		// off by 10 in each channel sums to 30 and passes, while one off by 20 in two channels
		// sums to 40 and fails.
		return Math.abs(Color.red(c) - Color.red(color)) + Math.abs(Color.green(c) - Color.green(color)) + Math.abs(Color.blue(c) - Color.blue(color)) < 40;
	}

	@Test
	public void aUrlTextShowsWhatItsUrlReturnsAndANewTextAfterTheNextUpdate() throws Exception {
		openMediaPage();
		host.untilShown("Waste collection on Friday");
		// Overwrites what the text's URL returns; after leaveAndReturn the page's next update must
		// show the new text.
		Files.write(new File(standIns.data, "portal/media/notice.txt").toPath(), "Glass collection on Monday".getBytes(StandardCharsets.UTF_8));
		host.leaveAndReturn();
		host.untilShown("Glass collection on Monday");
	}

	@Test
	public void theWeatherShowsTheSymbolOfThePeriodValidNow() {
		openMediaPage();
		// forecast.periods: cloud (4) for the current hour, then sun (1).
		host.until("the cloud symbol", 10000, () -> shows("wxNow", CLOUD));
	}

	private void untilTheStreamsFramesShow(String what) {
		// The set keeps the frames seen across polls, so the three frames need not be on screen at
		// once, only each at some point within the 10 seconds.
		Set<Integer> frames = new HashSet<>();
		host.until(what, 10000, () -> {
			for (int frame : FRAMES) {
				if (shows("camLive", frame)) {
					frames.add(frame);
				}
			}
			// Done once every frame colour has been seen at least once.
			return frames.size() == FRAMES.length;
		});
	}

	@Test
	public void camerasPlayTheStreamFrameAfterFrameAndRefreshTheStill() throws Exception {
		openMediaPage();
		untilTheStreamsFramesShow("the three frames");
		host.until("the still", 10000, () -> shows("camGate", STILL));

		File still = new File(standIns.data, "portal/media/still.jpg");
		// Puts the second frame in place of the still, so the refreshed still must show FRAMES[1]
		// instead of STILL.
		Files.copy(new File(standIns.data, "portal/media/cam/frame2.jpg").toPath(), still.toPath(), StandardCopyOption.REPLACE_EXISTING);
		host.leaveAndReturn();
		host.until("the new still", 10000, () -> shows("camGate", FRAMES[1]));

		// Exactly one stream is open while the page shows, and leaving with btnBack must close it.
		assertEquals(1, standIns.portal.openStreams());
		host.tap(element("btnBack"));
		host.until("the stream to close", 5000, () -> standIns.portal.openStreams() == 0);

		// The stream comes back without the parts' lengths: each frame is found by its end marker.
		assertTrue(new File(standIns.data, "portal/media/cam/no-length").createNewFile());
		// Coming back to the media page opens the stream again, now served without part lengths.
		host.tap(element("btnMedia"));
		untilTheStreamsFramesShow("the three frames again");
	}

	@Test
	public void aCameraShowsItsFirstStreamOnly() throws Exception {
		String still = "<State adr=\"http://127.0.0.1/media/still.jpg\"";
		// Inserts an rtsp State ahead of the existing still State of the camera element, which
		// must still end up with a single child view.
		standIns.replace("portal/users/ben/p4/g6/init.xml", still, "<State adr=\"rtsp://127.0.0.1/gate\" prop=\"rtsp\"/>" + still);
		openMediaPage();
		assertEquals(1, ((ViewGroup) element("camGate")).getChildCount());
	}

	@Test
	public void theWebPageElementLoadsItsUrlWithTokenSecretAndSize() {
		openMediaPage();
		GuiBase web = gui("webEnergy");
		User user = Global.getUser();
		// The width in the URL is the element's w minus 15, while the height is h unchanged: w 400
		// and h 300 give w=385&h=300.
		assertEquals("http://127.0.0.1/media/page.html?token=" + user.token + "&secret=" + user.secret + "&w=" + (web.w - 15) + "&h=" + web.h,
				shadowOf((WebView) element("webEnergy")).getLastLoadedUrl());
	}

	@Test
	public void aPlaySoundActionPlaysItsFileDownloadedWithTheGui() throws Exception {
		List<MediaPlayer> players = new ArrayList<>();
		// Records each MediaPlayer as it is created and gives every source a 60-second length, so
		// the shadow players can be prepared and started.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		openMediaPage();
		File sound = new File(Global.getUser().getPreferredGui().getGuiDir(), "chime.wav");
		// The sound must arrive in the GUI's own folder byte for byte as the portal holds it.
		assertArrayEquals(Files.readAllBytes(new File(standIns.data, "portal/users/ben/p4/g6/chime.wav").toPath()), Files.readAllBytes(sound.toPath()));

		host.tap(element("btnChime"));
		// One player must exist and be in the STARTED state, and its data source must be the
		// downloaded file's URI.
		host.until("the sound to play", 5000, () -> players.size() == 1 && shadowOf(players.get(0)).getState() == ShadowMediaPlayer.State.STARTED);
		assertEquals(DataSource.toDataSource(Global.getContext(), Uri.parse(sound.toURI().toString())), shadowOf(players.get(0)).getDataSource());
	}

	@Test
	public void theOpenWebViewActionOpensTheUrlWithTheTokensFilledIn() {
		openMediaPage();
		host.tap(element("btnPortal"));
		FullScreenWebActivity page = host.until(FullScreenWebActivity.class, 5000);
		// The WebView is the first child of the activity's content view.
		WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("http://127.0.0.1/media/page.html?tokenId=" + Global.getUser().token + "&secret=" + Global.getUser().secret,
				shadowOf(web).getLastLoadedUrl());

		// The page's server asks for the tokens again: the view loads its return URL with them instead.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "invalidtoken://login?ReturnUrl=/media/page.html"));
		// Here the secret goes in a tokenSecret parameter, where the first load used secret.
		assertEquals("http://127.0.0.1/media/page.html?tokenId=" + Global.getUser().token + "&tokenSecret=" + Global.getUser().secret,
				shadowOf(web).getLastLoadedUrl());
	}
}
