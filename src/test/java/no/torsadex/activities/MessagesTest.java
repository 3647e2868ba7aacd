/*
 * Checks how messages and schedule items pushed through the traffic server reach the user: each
 * new message opens a MessageActivity, repeated and expired ones do not, seen messages stay seen
 * across a relaunch, the spoken text reaches the voice service whole, and scheduled events remind
 * ahead of their start unless removed. setUp logs in and waits for the GUI and its traffic login,
 * so every test starts connected. Times in the pushed JSON come from the current clock, formatted
 * in UTC.
 */
package no.torsadex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import no.torsadex.stubs.AndroidHost;
import no.torsadex.stubs.StandIns;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

	private StandIns standIns;
	private AndroidHost host;

	@Before
	public void setUp() throws Exception {
		standIns = new StandIns();
		host = AndroidHost.launch();
		StandIns.logIn(host, "ben", "ben-secret");
		connected();
	}

	@After
	public void tearDown() throws Exception {
		host.close();
		standIns.close();
	}

	private void connected() {
		host.until(Gui2Activity.class, 10000);
		host.until("a login at the traffic server", 10000, () -> standIns.traffic.loggedIn() == 1);
	}

	/**
	 * A negative offset gives a past time, as used for the already expired message.
	 */
	private static String utc(long millisFromNow) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(System.currentTimeMillis() + millisFromNow));
	}

	private static String message(String id, String subject, long expiresIn) {
		// The body is "Body of " plus the subject, created now and expiring expiresIn milliseconds
		// from now.
		return "WFM {\"messageId\":\"" + id + "\",\"subject\":\"" + subject + "\",\"body\":\"Body of " + subject
				+ "\",\"sender\":\"Alarm central\",\"creationTimeUtc\":\"" + utc(0) + "\",\"expiryTimeUtc\":\"" + utc(expiresIn) + "\"}";
	}

	private int messageScreens() {
		int count = 0;
		// Counts every start of MessageActivity on this host, including screens already closed; a
		// relaunched host starts counting from zero.
		for (android.content.Intent intent : host.started) {
			count += intent.getComponent() != null && intent.getComponent().getClassName().equals(MessageActivity.class.getName()) ? 1 : 0;
		}
		return count;
	}

	@Test
	public void messagesShowAreMarkedReadAndAreKeptAcrossARestart() {
		standIns.traffic.push(message("m1", "Front door", 3600000));
		host.until(MessageActivity.class, 10000);
		host.untilShown("Front door");
		assertTrue(host.texts().contains("Body of Front door"));
		assertTrue(host.texts().toString().contains("From Alarm central"));

		standIns.traffic.push(message("m2", "Smoke", 3600000));
		// A second message opens a second screen on top of the first; OK closes it and shows the
		// first again.
		host.until("the second message", 10000, () -> messageScreens() == 2);
		host.untilShown("Smoke");
		host.click("OK");
		host.untilShown("Front door");

		// m2 again and an already expired m3 must open no new screen within two seconds.
		standIns.traffic.push(message("m2", "Smoke", 3600000));
		standIns.traffic.push(message("m3", "Old news", -60000));
		host.run(2000);
		assertEquals(2, messageScreens());

		host.close();
		host = AndroidHost.launch();
		connected();
		// After the relaunch m2 is still known, so only m4 opens a screen.
		standIns.traffic.push(message("m2", "Smoke", 3600000));
		standIns.traffic.push(message("m4", "Window", 3600000));
		host.until(MessageActivity.class, 10000);
		host.untilShown("Window");
		assertEquals(1, messageScreens());
	}

	@Test
	public void aMessageWithAnIsoDateShowsAndItsTextReachesTheVoiceServiceWhole() {
		List<MediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// Each player gets a one-second length so it can play.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		iso.setTimeZone(TimeZone.getTimeZone("UTC"));
		String expires = iso.format(new Date(System.currentTimeMillis() + 3600000));
		// Swaps the expiry for the ISO 8601 form with T and Z.
		standIns.traffic.push(message("m5", "Wind > 20 m/s", 3600000).replaceFirst("\"expiryTimeUtc\":\"[^\"]*\"", "\"expiryTimeUtc\":\"" + expires + "\""));
		host.until(MessageActivity.class, 10000);
		host.untilShown("Wind > 20 m/s");
		host.until("the spoken text", 5000, () -> players.size() == 1);
		Uri voice = shadowOf(players.get(0)).getSourceUri();
		// The voice URI's text parameter holds subject, a colon and body in Base64, and decoding
		// it must give the whole string with its ">" and "/".
		assertEquals("Wind > 20 m/s: Body of Wind > 20 m/s", new String(Base64.decode(voice.getQueryParameter("text"), Base64.DEFAULT)));
	}

	private static String event(String id, String title, long beginsIn) {
		// Ends ten minutes after it begins, reminds five minutes ahead and recurs weekly on every
		// day.
		return "WFSI ADD {\"scheduleItemId\":\"" + id + "\",\"title\":\"" + title + "\",\"description\":\"Bins out\",\"beginTimeUtc\":\""
				+ utc(beginsIn) + "\",\"endTimeUtc\":\"" + utc(beginsIn + 600000) + "\",\"reminderOffsetMins\":5,"
				+ "\"recurrenceSpec\":\"{\\\"Weekly\\\":{\\\"DaysOfWeek\\\":[0,1,2,3,4,5,6],\\\"RecurrenceEvery\\\":1}}\"}";
	}

	@Test
	public void aScheduledEventRemindsAtItsTimeUnlessRemoved() {
		// Items are sent between BEGIN and END, then e2 is removed with REM, so it must never
		// remind.
		standIns.traffic.push("WFSI BEGIN");
		standIns.traffic.push(event("e1", "Rubbish day", 303000));
		standIns.traffic.push(event("e2", "Cancelled", 304000));
		standIns.traffic.push(event("e3", "Recycling", 309000).replaceFirst(",\"endTimeUtc\":\"[^\"]*\"", ""));
		standIns.traffic.push("WFSI END");
		standIns.traffic.push("WFSI REM e2");

		host.until(MessageActivity.class, 15000);
		host.untilShown("Reminder");
		// e1 begins 303 seconds after its push and reminds five minutes ahead, about three seconds
		// later, when its start is just under five minutes away and shows as 4 minutes.
		assertTrue(host.texts().contains("Rubbish day\nBins out starts in 4 minutes"));
		// e2, due one second after e1, must show no screen in the following three seconds.
		host.run(3000);
		assertEquals(1, messageScreens());

		// An event without an end time reminds too.
		host.until("the reminder of an event without an end", 10000, () -> messageScreens() == 2);
		host.until("its title", 5000, () -> host.texts().toString().contains("Recycling"));
	}
}
