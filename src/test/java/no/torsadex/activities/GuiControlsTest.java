package no.torsadex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TimePicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.List;

import no.torsadex.gui.GuiBase;
import no.torsadex.gui.drawing.GuiWeekTimerView;
import no.torsadex.smartly.R;
import no.torsadex.stubs.AndroidHost;
import no.torsadex.stubs.StandIns;

/** The controls on the pages behind "Controls" of anna's GUI g1, against the controller stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GuiControlsTest {

	// Colours of the images in stubs/data/portal/users/anna/p1/g1 and the app's heat scene knob.
	private static final int KNOB = 0xffffffff;
	private static final int NEEDLE = 0xfff44336;
	private static final int SUN = 0xffffeb3b;
	private static final int RAIN = 0xff2196f3;
	private static final int SELECTED_KNOB = 0xfff57c00;
	private static final int DAY_SCENE = 0xffffa000;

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

	/** Logs anna in, opens her GUI and goes to Settings, then Controls. */
	private void openControls() {
		StandIns.logIn(host, "anna", "anna-secret");
		ProjectSelectionActivity projects = host.until(ProjectSelectionActivity.class, 10000);
		((ListView) projects.findViewById(R.id.lvw_projectList)).performItemClick(null, 0, 0);
		host.until(Gui2Activity.class, 5000);
		// Connected: the controller's value shows.
		host.until("the temperature", 30000, () -> host.texts().contains("Temperature 21.5 C"));
		host.tap(element("btnSettings"));
		host.tap(element("btnControls"));
		host.untilShown("Volume");
	}

	private void sent(String line) {
		host.until(line, 10000, () -> received().contains(line));
	}

	private List<String> received() {
		return standIns.traffic.received();
	}

	private GuiBase base(String id) {
		return ((Gui2Activity) host.top()).getRoot().findGuiBaseWithId(id);
	}

	private View element(String id) {
		return base(id).guiBaseView.getContentView();
	}

	/** Whether the element's view draws the colour at x, y (within a few steps per channel). */
	private boolean draws(View view, int x, int y, int color) {
		int pixel = AndroidHost.pixel(view, x, y);
		return Math.abs(Color.red(pixel) - Color.red(color)) + Math.abs(Color.green(pixel) - Color.green(color))
				+ Math.abs(Color.blue(pixel) - Color.blue(color)) < 24;
	}

	/** A finger put down at the first x, moved through the others and lifted at the last. */
	private void drag(View view, int y, int... xs) {
		long now = SystemClock.uptimeMillis();
		for (int i = 0; i <= xs.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent event = MotionEvent.obtain(now, now + i * 50, action, xs[Math.min(i, xs.length - 1)], y, 0);
			view.dispatchTouchEvent(event);
			event.recycle();
		}
		host.step();
	}

	@Test
	public void aSliderShowsTheControllersValueAndSendsWhereItIsLetGo() {
		openControls();
		View slider = element("sldDim");
		int y = slider.getHeight() / 2;
		// The square knob is as big as the slider is thick; its middle runs from half a knob in.
		int knob = slider.getHeight();
		int travel = slider.getWidth() - knob;
		// dim1 is 40 on 0..100
		host.until("the knob at 40", 10000, () -> draws(slider, knob / 2 + travel * 40 / 100, y, KNOB));
		drag(slider, y, knob / 2 + travel * 40 / 100, knob / 2 + travel * 60 / 100, knob / 2 + travel * 75 / 100);
		sent("set_value dim1 75 ");
		host.untilShown("Dimmer 75 %");
		assertTrue(draws(slider, knob / 2 + travel * 75 / 100, y, KNOB));

		// A setting: slider changes the setting on the device, not at the controller.
		View volume = element("sldVolume");
		AudioManager audio = (AudioManager) host.top().getSystemService(Context.AUDIO_SERVICE);
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		drag(volume, y, knob / 2, knob / 2 + travel * 60 / 100);
		assertEquals(Math.round(max * 0.6f), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		for (String line : received()) {
			assertFalse(line, line.contains("setting:"));
		}
	}

	@Test
	public void aGaugesNeedleShowsTheControllersValue() {
		openControls();
		View gauge = element("gauPower");
		int x = gauge.getWidth() / 2;
		int y = gauge.getHeight() / 2;
		int r = gauge.getWidth() / 4;
		// power1 is 50 on 0..100: the needle points straight up from the middle.
		host.until("the needle up", 10000, () -> draws(gauge, x, y - r, NEEDLE));
		// The top of the range is 135 degrees clockwise from there: down and to the right.
		standIns.traffic.set("power1", "100");
		host.until("the needle down right", 10000, () -> draws(gauge, x + r * 7 / 10, y + r * 7 / 10, NEEDLE));
		assertFalse(draws(gauge, x, y - r, NEEDLE));
	}

	@Test
	public void aSymbolTableShowsTheTextAndImageOfTheControllersNumber() {
		openControls();
		View icon = element("btnWx");
		int x = icon.getWidth() * 3 / 10;
		int y = icon.getHeight() * 3 / 10;
		host.untilShown("Sun");
		host.until("the sun", 10000, () -> draws(icon, x, y, SUN));
		standIns.traffic.set("wx1", "2");
		host.untilShown("Rain");
		host.until("the rain", 10000, () -> draws(icon, x, y, RAIN));
	}

	/** Where the middle of a heat scene knob is for a value on its 10..30: half a knob in at 10. */
	private static int knobX(View scene, int value) {
		int knob = scene.getWidth() / 8;
		return knob / 2 + (value - 10) * (scene.getWidth() - knob / 2 * 2) / 20;
	}

	@Test
	public void aHeatScenesKnobsFollowTheControllerAndSendWhereTheyAreDropped() {
		openControls();
		View scene = element("hsHeat");
		int y = scene.getHeight() / 2;
		int edge = scene.getWidth() / 16 - 4;
		// SSN scene1: Night 16, Day 21 (selected), Away 12
		sent("d_obj scene1 ");
		host.until("the selected Day knob at 21", 10000, () -> draws(scene, knobX(scene, 21) - edge, y, SELECTED_KNOB));
		drag(scene, y, knobX(scene, 16), knobX(scene, 15), knobX(scene, 14));
		sent("set_value scene1 0 14 ");
		// The controller's RSN for knob 0 selects it where it was dropped.
		host.until("the selected Night knob at 14", 10000, () -> draws(scene, knobX(scene, 14) - edge, y, SELECTED_KNOB));
		assertFalse(draws(scene, knobX(scene, 21) - edge, y, SELECTED_KNOB));
	}

	/** Where the middle of a week timer knob is: day 1 Monday .. 7 Sunday, minute of the day. */
	private int[] slot(int day, int minute) {
		GuiWeekTimerView timer = (GuiWeekTimerView) base("wtWeek").guiBaseView;
		Point knob = GuiWeekTimerView.getKnobSize(element("wtWeek").getHeight());
		return new int[] {(int) (timer.timeLineWidth / 1430.0 * minute + timer.timeLineStartOffset), day * timer.timeLineHeight - knob.y / 2};
	}

	private void tapSlot(int day, int minute) {
		int[] at = slot(day, minute);
		drag(element("wtWeek"), at[1], at[0]);
	}

	private boolean slotShows(int day, int minute, int color) {
		int[] at = slot(day, minute);
		Point knob = GuiWeekTimerView.getKnobSize(element("wtWeek").getHeight());
		return draws(element("wtWeek"), at[0] - knob.x / 2 + 2, at[1] + knob.y / 2 - 2, color);
	}

	@Test
	public void aWeekTimersSlotsShowAndChangeThroughItsDialog() {
		openControls();
		host.tap(element("btnWeek"));
		// Slot 0 of wtimer1: Monday to Friday 06:30, day scene.
		host.until("the Monday 06:30 slot", 10000, () -> slotShows(1, 390, DAY_SCENE));
		assertTrue(slotShows(5, 390, DAY_SCENE));

		host.tap(element("btnWtEnable"));
		sent("set_enable wtimer1 0.0 ");

		// A new slot: every day at 10:00 at first; not on the weekend, ten minutes later, at night.
		host.tap(element("btnWtAdd"));
		host.untilShown("10:00");
		host.tap(element("btnWtSa"));
		host.tap(element("btnWtSu"));
		host.tap(element("btnWtInc"));
		host.untilShown("10:10");
		host.tap(element("btnWtNight"));
		host.tap(element("btnWtSave"));
		sent("set_mtimer wtimer1 2 3 1 62 610 ");

		// Slot 1 (Saturday and Sunday 08:00, night) dragged to 10:30.
		int[] saturday = slot(6, 480);
		drag(element("wtWeek"), saturday[1], saturday[0], slot(6, 630)[0]);
		sent("set_mtimer wtimer1 1 3 1 65 630 ");

		tapSlot(1, 390);
		host.untilShown("06:30");
		host.tap(element("btnWtDelete"));
		sent("set_mtimer wtimer1 0 3 0 0 0 ");
		host.until("slot 0 to go", 10000, () -> !slotShows(1, 390, DAY_SCENE));

		// Slot 0 free again, and slot 1 in the day scene: a new slot goes to slot 0.
		standIns.traffic.set("wtimer1", "7", "0000000", "4127603");
		host.until("slot 1 in the day scene", 10000, () -> slotShows(6, 630, DAY_SCENE));
		host.tap(element("btnWtAdd"));
		host.untilShown("10:00");
	}

	@Test
	public void aOneShotTimerSendsThePickedTimeAndShowsTheControllersTime() {
		openControls();
		host.tap(element("btnTimer"));
		host.untilShown("2027-01-01 07:00");
		View pickers = element("dtOnce");
		((DatePicker) pickers.findViewById(R.id.datePicker)).updateDate(2027, 1, 14);
		((TimePicker) pickers.findViewById(R.id.timePicker)).setHour(18);
		((TimePicker) pickers.findViewById(R.id.timePicker)).setMinute(45);
		host.tap(element("btnTimerSave"));
		// Seconds since 1980-01-01
		long picked = LocalDateTime.of(2027, 2, 14, 18, 45).toEpochSecond(ZoneOffset.UTC) - 315532800L;
		sent("set_timer timer1 0 0 " + picked + " ");
		host.untilShown("2027-02-14 18:45");
	}

	@Test
	public void theAlarmAndTheDoorFollowTheServerChannelAndTheAlarmAsksForThePin() {
		openControls();
		host.tap(element("btnAlarm"));
		sent("get_alarmstatus alarm1 ");
		sent("door_status door1 ");
		host.untilShown("off");
		host.untilShown("Door 0");

		host.tap(element("btnArm"));
		for (String key : new String[] {"1", "2", "3", "4", "OK"}) {
			host.click(key);
		}
		sent("set_alarmstatus alarm1 on 1234");
		host.untilShown("on");

		host.tap(element("btnDisarm"));
		for (String key : new String[] {"4", "3", "2", "1", "OK"}) {
			host.click(key);
		}
		sent("set_alarmstatus alarm1 off 4321");
		host.until("the invalid PIN toast", 10000, () -> "Invalid PIN".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(host.texts().contains("on"));

		standIns.traffic.set("door1", "1");
		host.untilShown("Door 1");

		// The armed alarm's line came on the connection's thread; later pages are still laid out.
		host.tap(element("btnAlarmBack"));
		host.tap(element("btnLock"));
		host.untilShown("Enter the PIN");
		for (char key : "13572468".toCharArray()) {
			host.tap(element("btnKey" + key));
			if (key == '7') {
				host.untilShown("Invalid PIN");
			}
		}
		sent("new_state lock1 0 ");
	}

	@Test
	public void theKeypadRunsTheAuthenticatedActionsForTheRightPinOnly() {
		openControls();
		host.tap(element("btnLock"));
		host.tap(element("btnKey1"));
		host.tap(element("btnKey3"));
		host.untilShown("**");
		host.tap(element("btnKey5"));
		host.tap(element("btnKey7"));
		host.untilShown("Invalid PIN");

		for (char key : "2468".toCharArray()) {
			host.tap(element("btnKey" + key));
		}
		sent("new_state lock1 0 ");
		assertFalse(host.texts().contains("Invalid PIN"));
		assertEquals(1, received().stream().filter(line -> line.startsWith("new_state lock1")).count());
	}
}
