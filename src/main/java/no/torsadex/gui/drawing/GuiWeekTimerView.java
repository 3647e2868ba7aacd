/*
 * Draws a seven-row week timeline and the timer slots on it, and lets the user edit those slots.
 * Each slot is a KnobGroup: one time, one scene, and one knob per selected day. processCmd parses
 * a controller status reply into groups. A horizontal drag moves a group to a new time. A tap or
 * long press opens the dialog panel, and its key commands edit the
 * groupIndex/scene/daysBits/minute fields through doGuiCommand. Save or delete sends a
 * "set_mtimer" command, and the view waits for the next status reply to redraw the groups.
 */
package no.torsadex.gui.drawing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.TextView;

import java.util.ArrayList;

import no.torsadex.Debugger;
import no.torsadex.Global;
import no.torsadex.Utils;
import no.torsadex.com.ControllerCommand;
import no.torsadex.gui.GuiElement;
import no.torsadex.gui.GuiElement.EnumGuiCommand;
import no.torsadex.gui.GuiPanel;
import no.torsadex.gui.GuiState;
import no.torsadex.smartly.R;
import no.torsadex.smartly.utils.ResourceCache;

public class GuiWeekTimerView extends GuiBaseView {

    /**
     * The order of this list sets which group is on top. Index 0 is the front group: touch
     * hit-testing searches from index 0, and onDraw paints from the end back to index 0, so the
     * front group is painted last.
     */
    private final ArrayList<KnobGroup> knobGroups = new ArrayList<KnobGroup>();

    /**
     * Sunday uses bit 0 and Monday to Saturday use bits 1 to 6. KnobGroup.knobs is indexed by the
     * same bit number, so knobs[0] is Sunday. An all-days mask is 0x7F (127).
     */
    public static final int kFlagDay_Monday = (1 << 1);
    public static final int kFlagDay_Tuesday = (1 << 2);
    public static final int kFlagDay_Wednesday = (1 << 3);
    public static final int kFlagDay_Thursday = (1 << 4);
    public static final int kFlagDay_Friday = (1 << 5);
    public static final int kFlagDay_Saturday = (1 << 6);
    public static final int kFlagDay_Sunday = (1 << 0);

    /**
     * This is the knob hit by the last ACTION_DOWN. It is cleared once a tap, long press, drag end
     * or cancel has used it, so the dialog opens only once for each gesture.
     */
    private GuiWeekTimerKnobView touchedKnob;
    /**
     * Posted from the gesture detector's long press. Clearing touchedKnob here stops the ACTION_UP
     * that follows from opening the dialog a second time.
     */
    private Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            if (touchedKnob != null) {
                openDialogForKnob(touchedKnob);
                touchedKnob = null;
            }
        }
    };
    private int touchSlop;
    private int touchStartX;
    private boolean isDragging;
    private KnobGroup draggedGroup;
    private TimelineView timelineView;
    private Point knobSize;
    private GestureDetector gestureDetector;
    /**
     * Index of the first slot the controller reports as inactive (active digit 0). It is reset to
     * -1 at the start of each processCmd, and addNewTimer refuses while it is -1.
     */
    private int nextAvailableGroupIndex;
    private boolean enabled;
    public int timeLineStartOffset;      // Left edge of timeline
    public int timeLineWidth;            // Width of timeline
    public float tickHeight;             // Height above & below timeline
    public int timeLineHeight;           // Height of each day's timeline row
    private GuiElement element;

    private GuiPanel dialog;

    /**
     * Working copy of the timer being edited in the dialog. openDialog loads it, the dialog
     * commands change it, and save sends it.
     */
    private int groupIndex;
    private int scene;
    private int daysBits;
    private int minute;

    public GuiWeekTimerView(GuiElement guiElement) {
        element = guiElement;
        guiBase = element;

        nextAvailableGroupIndex = -1;

        knobSize = getKnobSize(element.h);
        enabled = false;

        dialog = element.root.baseFindPanelDialogWithControlId(element.id, GuiPanel.EnumGuiPanelType.DIALOG);

        tickHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, element.root.guiActivity.getDisplayMetrics());
        timeLineStartOffset = (int) (element.ratioW * 60);
        // The height left after one tick is shared between seven day rows, and each row's timeline
        // sits on its bottom edge. For example, h = 700 with tickHeight 8 gives 692 / 7 = 98 px
        // per row.
        timeLineHeight = (int) ((element.h - tickHeight) * 1.0 / 7);
        timeLineWidth = element.w - timeLineStartOffset - (int) (element.ratioW * 40);

        setBackgroundColor();

        timelineView = new TimelineView(Global.getContext());
        timelineView.setOnTouchListener(this);
        contentView = timelineView;

        if (Debugger.scopeEnabled("guiinfo")) {
            contentView.setBackgroundColor(0x55aa0000);
        }

        touchSlop = ViewConfiguration.get(Global.getContext()).getScaledTouchSlop();
        // The detector is only used to spot a long press. A long press during a drag is ignored,
        // so moving a group never opens the dialog.
        gestureDetector = new GestureDetector(Global.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                if (!isDragging) {
                    timelineView.post(longPressRunnable);
                }
            }
        });
    }

    /**
     * The knob height is 10% of the parent height and the width is 1.54 times that. For example, a
     * parent height of 700 gives 70, so the size is Point(107, 70).
     */
    public static Point getKnobSize(int parentHeight) {
        double value = parentHeight * 0.1;

        return new Point((int) (value * 1.54), (int) value);
    }

    /**
     * Formats minutes since midnight as hours and minutes. For example, 605 becomes "10:05" and
     * 1430 becomes "23:50".
     */
    public static String getTimeAsText(int minute) {
        return String.format("%02d:%02d", (minute / 60), (minute % 60));
    }

    /**
     * Stores the timer in the working fields, then pushes each value to the dialog when one was
     * found for this element's id. Nothing is shown when the dialog is null, but the fields are
     * still set.
     */
    public void openDialog(int timerIdx, int scene, int days, int time) {
        groupIndex = timerIdx;
        this.scene = scene;
        this.daysBits = days;
        this.minute = time;

        if (dialog != null) {
            dialog.show();
            dialog.processGuiCommand(guiBase.id, GuiElement.EnumGuiCommand.setScene, this.scene, null);
            // Each day key gets the masked bit, not 0 or 1. For example, Tuesday gets 4 when set,
            // so a nonzero value means the day is on.
            dialog.processGuiCommand(guiBase.id, GuiElement.EnumGuiCommand.keyMon, this.daysBits & kFlagDay_Monday, null);
            dialog.processGuiCommand(guiBase.id, GuiElement.EnumGuiCommand.keyTues, this.daysBits & kFlagDay_Tuesday, null);
            dialog.processGuiCommand(guiBase.id, GuiElement.EnumGuiCommand.keyWed, this.daysBits & kFlagDay_Wednesday, null);
            dialog.processGuiCommand(guiBase.id, GuiElement.EnumGuiCommand.keyThur, this.daysBits & kFlagDay_Thursday, null);
            dialog.processGuiCommand(guiBase.id, GuiElement.EnumGuiCommand.keyFri, this.daysBits & kFlagDay_Friday, null);
            dialog.processGuiCommand(guiBase.id, GuiElement.EnumGuiCommand.keySat, this.daysBits & kFlagDay_Saturday, null);
            dialog.processGuiCommand(guiBase.id, GuiElement.EnumGuiCommand.keySun, this.daysBits & kFlagDay_Sunday, null);
            dialog.processGuiCommand(guiBase.id, GuiElement.EnumGuiCommand.textStatus, 0, getTimeAsText(this.minute));
        }
    }

    public void openDialogForKnob(GuiWeekTimerKnobView knob) {
        KnobGroup group = knob.getGroup();
        openDialog(group.getGroupIndex(), group.getScene(), group.getDaysBits(), group.getMinute());
    }

    @Override
    public void updateGuiControl() {
        if (element.matchId != null) {
            ControllerCommand command = new ControllerCommand("status", element.matchId);
            element.sendCommand(command);
        }
    }

    @Override
    public void updateImages() {
        for (KnobGroup group : knobGroups) {
            if (group != null) {
                group.refreshKnobs();
            }
        }
        postInvalidate();
    }

    @Override
    public void freeImages() {
        for (KnobGroup group : knobGroups) {
            if (group != null) {
                group.freeImages();
            }
        }
    }

    public void addNewTimer() {
        // Only a free slot index (0 or more) opens the dialog; the new timer defaults to every day
        // at 10:00 with scene 0.
        if (nextAvailableGroupIndex >= 0) {
            openDialog(nextAvailableGroupIndex, 0, kFlagDay_Monday | kFlagDay_Tuesday | kFlagDay_Wednesday | kFlagDay_Thursday | kFlagDay_Friday
                | kFlagDay_Saturday | kFlagDay_Sunday, 10 * 60);
        } else {
            Debugger.e("weektimer", "Tried to add new timer with group index " + nextAvailableGroupIndex);
        }
    }

    /**
     * Returns the stateIdx-th state of type Scene, counting only Scene states in element.stateList
     * order. It returns null when there are fewer Scene states than that.
     */
    public GuiState getGuiStateScene(int stateIdx) {
        int counter = 0;
        GuiState result = null;

        for (GuiState state : element.stateList) {
            if (state.stateType != GuiState.EnumGuiStateType.Scene) {
                continue;
            }

            if (counter == stateIdx) {
                result = state;
                break;
            }

            counter++;
        }

        return result;
    }

    /**
     * XOR flips only this day's bit in daysBits, and the dialog key is then told the new masked
     * value (0 means off).
     */
    private void toggleDay(EnumGuiCommand cmd, int dayMask) {
        daysBits ^= dayMask;
        dialog.processGuiCommand(guiBase.id, cmd, (daysBits & dayMask), null);
    }

    @Override
    public void doGuiCommand(EnumGuiCommand cmd, String value) {
        switch (cmd) {
            case keyMon: {
                toggleDay(cmd, kFlagDay_Monday);
                break;
            }

            case keyTues: {
                toggleDay(cmd, kFlagDay_Tuesday);
                break;
            }

            case keyWed: {
                toggleDay(cmd, kFlagDay_Wednesday);
                break;
            }

            case keyThur: {
                toggleDay(cmd, kFlagDay_Thursday);
                break;
            }

            case keyFri: {
                toggleDay(cmd, kFlagDay_Friday);
                break;
            }

            case keySat: {
                toggleDay(cmd, kFlagDay_Saturday);
                break;
            }

            case keySun: {
                toggleDay(cmd, kFlagDay_Sunday);
                break;
            }

            case inc: {
                // First rounds down to a 10-minute step, then steps forward, wrapping from 23:50
                // to 00:00. For example, 605 becomes 600 and then 610, while 1430 wraps to 0.
                minute = (minute / 10) * 10;

                if ((minute + 10) <= (23 * 60 + 50)) {
                    minute += 10;
                } else {
                    minute = 0;
                }

                dialog.processGuiCommand(guiBase.id, EnumGuiCommand.textStatus, 0, getTimeAsText(minute));
                break;
            }

            case dec: {
                // A time that is not on a 10-minute step is only rounded down. Otherwise it steps
                // back by 10, wrapping from 0 to 1430. For example, 605 becomes 600, 600 becomes
                // 590, and 0 becomes 1430.
                int previousMinute = minute;

                minute = (minute / 10) * 10;

                if (previousMinute == minute) {
                    if ((minute - 10) >= 0) {
                        minute -= 10;
                    } else {
                        minute = 23 * 60 + 50;
                    }
                }

                dialog.processGuiCommand(guiBase.id, EnumGuiCommand.textStatus, 0, getTimeAsText(minute));
                break;
            }

            case delete: {
                // Deleting sends scene, days and minute as 0 for this slot. A slot with no days is
                // not shown by processCmd.
                sendSetMTimerCommand(groupIndex, 0, 0, 0);
                dialog.hide();
                break;
            }

            case save: {
                sendSetMTimerCommand(groupIndex, scene, daysBits, minute);
                dialog.hide();
                break;
            }

            case cancel: {
                dialog.hide();
                break;
            }

            case add: {
                addNewTimer();
                break;
            }

            case setScene: {
                // The value must be a decimal integer string, or parseInt throws
                // NumberFormatException.
                scene = Integer.parseInt(value);
                dialog.processGuiCommand(guiBase.id, cmd, scene, null);
                break;
            }

            case enable: {
                // The local flag flips at once and "1.0" or "0.0" is sent. The next processCmd
                // then overwrites enabled with the controller's input[4].
                enabled = (!enabled);

                String state = (enabled ? "1.0" : "0.0");
                ControllerCommand command = new ControllerCommand("set_enable", element.matchId, state);

                element.sendCommand(command);
                break;
            }

            default: {
                break;
            }
        }
    }

    public void sendSetMTimerCommandForGroup(KnobGroup group) {
        sendSetMTimerCommand(group.getGroupIndex(), group.getScene(), group.getDaysBits(), group.getMinute());
    }

    /**
     * Nothing is sent when the element has no matchId. The fixed 3 in the argument list is the
     * same number processCmd requires in a slot's active digit before it shows that slot.
     */
    public void sendSetMTimerCommand(int groupIndex, int scene, int daysBits, int minute) {
        if (Utils.StringNotNullOrEmpty(element.matchId)) {
            ControllerCommand command = new ControllerCommand(
                    "set_mtimer",
                    element.matchId,
                    groupIndex,
                    3,
                    scene,
                    daysBits,
                    minute);

            element.sendCommand(command);
        }
    }

    /**
     * Expects a 27-element reply: 7 leading fields, then 20 slot entries for group indices 0 to
     * 19. input[4] is the enable flag and input[6] must be "7". Groups are updated in place,
     * created at the front of knobGroups, or removed, so any slot missing from a reply is treated
     * as inactive.
     */
    public void processCmd(String[] input) {
        final int kOffset = 7;
        final int kGroupsPerWeek = 4;

        nextAvailableGroupIndex = -1;
        int enable = Integer.parseInt(input[4]);
        enabled = (enable == 1);
        guiBase.root.processGuiCommand(guiBase.id, EnumGuiCommand.enable, enable, null);

        if (!input[6].equals("7")) {
            Debugger.e("weektimer", "Unsupported timer type " + input[6]);
        } else {
            // Any other count is only logged, and the existing groups stay unchanged.
            if (input.length != (kOffset + kGroupsPerWeek * 5)) {
                Debugger.e("weektimer", "Value count should be " + (kOffset + kGroupsPerWeek * 5) + ", received [" + input.length
                    + "]");
            } else {
                int groupCount = kGroupsPerWeek * 5 + kOffset;

                for (int idx = kOffset; idx < groupCount; idx++) {
                    // Each entry needs at least seven hex characters: 2 for days, 3 for the
                    // minute, 1 for the scene and 1 for the active digit. For example, "7F25803"
                    // gives days 127 (all), minute 0x258 = 600 (10:00), scene 0 and active 3.
                    String timerDays = input[idx].substring(0, 2);
                    String timerMin = input[idx].substring(2, 5);
                    String scene = input[idx].substring(5, 6);
                    String active = input[idx].substring(6, 7);

                    int days = Integer.parseInt(timerDays, 16);
                    int minute = Integer.parseInt(timerMin, 16);
                    int scene_idx = Integer.parseInt(scene, 16);
                    int enable_timer = Integer.parseInt(active, 16);

                    // The three hex digits allow up to 4095, so the minute is clamped to 0 to
                    // 1430, the last 10-minute step of the day.
                    minute = Utils.clamp(minute, 0, 23 * 60 + 50);

                    KnobGroup group = findGroup(idx - kOffset);

                    // A slot is drawn only when its active digit is 3 and at least one day bit is
                    // set. Any other slot removes its group.
                    if ((enable_timer == 3) && (days != 0)) {
                        if (group == null) {
                            group = new KnobGroup(idx - kOffset);
                            knobGroups.add(0, group);
                        }

                        group.updateKnobGroup(days, minute, scene_idx);
                    } else {
                        if (group != null) {
                            knobGroups.remove(group);
                        }

                        // Only a slot whose active digit is 0 counts as free, and only the lowest
                        // such index is kept.
                        if ((nextAvailableGroupIndex == -1) && (enable_timer == 0)) {
                            nextAvailableGroupIndex = idx - kOffset;
                        }
                    }
                }
            }
        }
    }

    private KnobGroup findGroup(int groupIdx) {
        for (KnobGroup group : knobGroups) {
            if (group.getGroupIndex() == groupIdx) {
                return group;
            }
        }

        return null;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean handled = false;
        int x = (int) event.getX();
        int y = (int) event.getY();

        // Every event goes to the detector first, so it sees the whole gesture and can time the
        // long press.
        gestureDetector.onTouchEvent(event);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                touchStartX = x;
                isDragging = false;
                touchedKnob = null;
                draggedGroup = null;

                // Search for group that contains touched point (also searching all in group)
                for (int groupIdx = 0; groupIdx < knobGroups.size(); groupIdx++) {
                    KnobGroup group = knobGroups.get(groupIdx);

                    for (GuiWeekTimerKnobView knob : group.getKnobs()) {
                        if (knob != null && knob.containsPoint(x, y)) {
                            touchedKnob = knob;

                            // When group is picked, move group to front, to be rendered last
                            knobGroups.remove(group);
                            knobGroups.add(0, group);

                            ViewParent parent = v.getParent();

                            if (parent != null) {
                                // This stops an enclosing scroll view from taking over the drag
                                // once a knob has been grabbed.
                                parent.requestDisallowInterceptTouchEvent(true);
                            }

                            handled = true;
                            return handled;
                        }
                    }
                }

                // When no knob is hit, handled stays false and the down event is not claimed.
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                // A drag starts only after horizontal movement beyond the system touch slop, so a
                // slightly shaky tap still counts as a tap.
                if (!isDragging && (Math.abs(x - touchStartX) > touchSlop)) {
                    isDragging = true;
                }

                if ((touchedKnob != null) && isDragging) {
                    draggedGroup = touchedKnob.getGroup();
                    draggedGroup.moveToPosition(x + touchedKnob.getXDelta());
                }

                handled = true;
                break;
            }

            case MotionEvent.ACTION_UP: {
                if (draggedGroup != null) {
                    // If we were dragging a group, send new times to server
                    sendSetMTimerCommandForGroup(draggedGroup);
                    draggedGroup = null;
                    touchedKnob = null;
                } else {
                    if (touchedKnob != null) {
                        // If user pressed a knob, bring up dialog
                        openDialogForKnob(touchedKnob);
                        touchedKnob = null;
                    }
                }

                handled = true;
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                draggedGroup = null;
                touchedKnob = null;
                handled = true;
                break;
            }
        }

        return handled;
    }

    protected void postInvalidate() {
        timelineView.postInvalidate();
    }

    /**
     * Lists the set days from Sunday to Saturday, separated by commas. For example, mask 3 gives
     * "Sun,Mon" and mask 0 gives "None".
     */
    private static String describeDays(int daysBitMask) {
        String s = "";

        if ((daysBitMask & kFlagDay_Sunday) != 0) {
            s += "Sun,";
        }

        if ((daysBitMask & kFlagDay_Monday) != 0) {
            s += "Mon,";
        }

        if ((daysBitMask & kFlagDay_Tuesday) != 0) {
            s += "Tue,";
        }

        if ((daysBitMask & kFlagDay_Wednesday) != 0) {
            s += "Wed,";
        }

        if ((daysBitMask & kFlagDay_Thursday) != 0) {
            s += "Thu,";
        }

        if ((daysBitMask & kFlagDay_Friday) != 0) {
            s += "Fri,";
        }

        if ((daysBitMask & kFlagDay_Saturday) != 0) {
            s += "Sat,";
        }

        if (s.endsWith(",")) {
            s = s.substring(0, s.length() - 1);
        } else if (s.length() == 0) {
            s = "None";
        }

        return s;
    }

    /**
     * One timer slot. Its knobs array holds a knob for each selected day, and all knobs share one
     * x position and one minute value.
     */
    public class KnobGroup {

        private final GuiWeekTimerKnobView[] knobs = new GuiWeekTimerKnobView[7];

        private int groupIndex;
        private int minute;
        private int scene;

        KnobGroup(int groupIndex) {
            this.groupIndex = groupIndex;
        }

        public int getGroupIndex() {
            return groupIndex;
        }

        public int getMinute() {
            return minute;
        }

        public int getScene() {
            return scene;
        }

        public GuiWeekTimerKnobView[] getKnobs() {
            return knobs;
        }

        /**
         * The day mask is rebuilt from which knob slots are filled, using the kFlagDay bit layout.
         * For example, knobs at indices 0 and 1 give 3 (Sunday and Monday).
         */
        public int getDaysBits() {
            int dayBits = 0;

            for (int idx = 0; idx < knobs.length; idx++) {
                if (knobs[idx] != null) {
                    dayBits |= 1 << idx;
                }
            }

            return dayBits;
        }

        /**
         * Keeps x inside the timeline, maps it onto the minute range in proportion to the distance
         * from the timeline's left edge, and moves every knob in the group to that x.
         */
        public void moveToPosition(int x) {
            x = Utils.clamp(x, timeLineStartOffset, timeLineStartOffset
                + timeLineWidth);

            int minute = (int) ((GuiWeekTimerKnobView.MAX_MINUTE_VALUE / timeLineWidth) * (x - timeLineStartOffset));

            // Rounds up to the next 10-minute step. For example, 603 becomes 610 and 600 stays
            // 600. The knobs keep the raw x, not the rounded time.
            this.minute = ((minute + 9) / 10) * 10;

            for (GuiWeekTimerKnobView knob : knobs) {
                if (knob != null) {
                    knob.setXPosition(x);
                }
            }

            postInvalidate();
        }

        /**
         * Creates knobs for newly set days, refreshes the knobs that already exist, and drops
         * knobs for days that were cleared. This keeps getDaysBits equal to the days mask.
         */
        public void updateKnobGroup(int days, int minute, int scene) {
            this.minute = minute;
            this.scene = scene;

            for (int idx = 0; idx < knobs.length; idx++) {
                int dayBit = 1 << idx;

                if ((days & dayBit) != 0) {
                    if (knobs[idx] == null) {
                        int day;

                        if (dayBit == kFlagDay_Sunday) {
                            day = 7;
                        } else {
                            day = idx;
                        }

                        // Sunday is drawn in row 7 rather than row 0, to match the Monday-first
                        // labels in onDraw. The knob is placed so that its bottom edge sits on
                        // that row's line.
                        int y = day * timeLineHeight - knobSize.y;

                        knobs[idx] = new GuiWeekTimerKnobView(
                            GuiWeekTimerView.this,
                            this,
                            y,
                            knobSize);
                    } else {
                        knobs[idx].updateKnob();
                    }
                } else {
                    knobs[idx] = null;
                }
            }

            postInvalidate();
        }

        public void refreshKnobs() {
            for (GuiWeekTimerKnobView knob : knobs) {
                if (knob != null) {
                    knob.updateKnob();
                }
            }
        }

        public void freeImages() {
            for (GuiWeekTimerKnobView knob : knobs) {
                if (knob != null) {
                    knob.clearBackground();
                }
            }
        }
    }

    /**
     * Canvas for the day labels, the timelines and the knobs. It takes the outer view's layout
     * fields when it is built, so it must be created after they are set.
     */
    final class TimelineView extends View {

        private final String[] dayLabels = new String[] { Global.getContext().getString(R.string.mo),
                Global.getContext().getString(R.string.tu), Global.getContext().getString(R.string.we),
                Global.getContext().getString(R.string.th), Global.getContext().getString(R.string.fr),
                Global.getContext().getString(R.string.sa), Global.getContext().getString(R.string.su), };
        private float labelTextSize;
        private float strokeWidth;
        private float hourWidth;
        private Paint paint;
        private int textColor;
        private int lineColor;

        TimelineView(Context context) {
            super(context);

            // Starts the label size at a third of the row height and shrinks it to fit the left
            // column. For example, a row height of 98 starts at 32 px.
            labelTextSize = fitTextSize(timeLineHeight / 3, timeLineStartOffset, dayLabels);
            strokeWidth = Math.max(1, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
                    element.root.guiActivity.getDisplayMetrics()));
            // One of the 24 equal slices of the timeline width. Hour ticks are drawn at multiples
            // of this value.
            hourWidth = timeLineWidth * 1.0f / 24;
            paint = new Paint();
            paint.setTypeface(ResourceCache.getInstance().getFont(ResourceCache.FontWeight.REGULAR));
            paint.setAntiAlias(true);
            paint.setTextSize(labelTextSize);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setStrokeWidth(strokeWidth);
            lineColor = Color.WHITE;

            if (element.lineColors != null) {
                String[] lines = element.lineColors.split(" ");

                if (lines.length > 0) {
                    // Colours are parsed as a long and then cast to int, so that ARGB values
                    // written in decimal above Integer.MAX_VALUE keep their bits. For example,
                    // 4294967295 becomes -1, which is opaque white.
                    lineColor = (int) Long.parseLong(lines[0]);
                }
            }

            textColor = element.textInformation.textColor;
        }

        @Override
        public final void onDraw(Canvas canvas) {
            for (int day = 0; day < dayLabels.length; day++) {
                paint.setColor(textColor);
                canvas.drawText(dayLabels[day],
                    timeLineStartOffset / 2,
                    timeLineHeight * (day + 1),
                    paint);
                paint.setColor(lineColor);
                canvas.drawLine(
                    timeLineStartOffset,
                    timeLineHeight * (day + 1),
                    timeLineStartOffset + timeLineWidth,
                    timeLineHeight * (day + 1),
                    paint);

                // Draws 25 ticks, hours 0 to 24 inclusive, so both ends of the timeline get a
                // mark. Each tick reaches tickHeight above and below the line.
                for (int hour = 0; hour <= 24; hour++) {
                    canvas.drawLine(timeLineStartOffset + (hour * hourWidth),
                        timeLineHeight * (day + 1) - tickHeight,
                        timeLineStartOffset + hourWidth * hour,
                        timeLineHeight * (day + 1) + tickHeight,
                        paint);
                }
            }

            // Paints in reverse list order so that index 0, the group most recently touched or
            // added, ends up on top.
            for (int groupIdx = knobGroups.size() - 1; groupIdx >= 0; groupIdx--) {
                KnobGroup group = knobGroups.get(groupIdx);

                if (group != null) {
                    for (GuiWeekTimerKnobView knob : group.getKnobs()) {
                        if (knob != null) {
                            knob.draw(canvas);
                        }
                    }
                }
            }
        }

        /**
         * Shrinks the size one pixel at a time until the widest label fits the width. It stops at
         * 10 px even if the label still does not fit.
         */
        private int fitTextSize(int size, int width, String[] labels) {
            int idx = 0;
            int longestText = 0;
            TextView tv = new TextView(guiBase.root.getGuiActivity());
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            Paint paint = tv.getPaint();

            // First find the longest text we are going to draw.
            for (int i = 0; i < labels.length; i++) {
                if (paint.measureText(labels[i]) > longestText) {
                    longestText = (int) paint.measureText(labels[i]);
                    idx = i;
                }
            }

            // Then adjust font size if needed
            while (paint.measureText(labels[idx]) > width) {
                if (size <= 10) {
                    break;
                }

                size--;
                paint.setTextSize(size);
            }

            return size;
        }
    }
}
