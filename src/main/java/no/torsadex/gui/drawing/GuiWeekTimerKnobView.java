/*
 * Draws one draggable knob on a week timer: a scene background image, up to four characters of the
 * scene's text, and the knob's time. updateKnob maps the group's minute onto the timer's time line
 * to set the x position, then reloads the image and label from the scene's GUI state. draw paints
 * them centred on that x. containsPoint hit-tests touches and remembers the offset from the touch
 * to the centre for dragging.
 */
package no.torsadex.gui.drawing;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;

import no.torsadex.gui.GuiState;
import no.torsadex.smartly.utils.ResourceCache;

public class GuiWeekTimerKnobView {
	/**
	 * Minute value that maps to the right end of the time line; 1430 minutes is 23:50.
	 */
	protected static final float MAX_MINUTE_VALUE = 1430.0f;

	private GuiWeekTimerView.KnobGroup group;
	private BitmapDrawable background;
	private Paint paint;
	private Point size;
	private int halfWidth;
	public int xPosition;
	public int yPosition;
	private String text = "";
	private int xDelta;
	private GuiWeekTimerView timerView;

	public void setXPosition(int xPosition) {
		this.xPosition = xPosition;
	}

	public void updateKnob() {
		// Linear map from minute to pixels, e.g. a width of 1430 and an offset of 20 put minute
		// 715 at x 735.
		xPosition = (int) ((timerView.timeLineWidth * 1.0 / MAX_MINUTE_VALUE) * group.getMinute() + timerView.timeLineStartOffset);
		GuiState gs = timerView.getGuiStateScene(group.getScene());
		if (gs != null) {
			background = ResourceCache.getInstance().getBitmapDrawable(gs.backgroundImageName, size.x, size.y, timerView);
			if (gs.text != null) {
				// Labels are cut to four characters, e.g. Morning becomes Morn; a null text keeps
				// the previous label.
				if (gs.text.length() > 4) {
					text = gs.text.substring(0, 4);
				} else
					text = gs.text;
			}
		} else {
			// A scene with no GUI state shows no image and a dashed label.
			this.background = null;
			this.text = "----";
		}
	}
	
	public void clearBackground() {
		this.background = null;
	}

	public GuiWeekTimerKnobView(GuiWeekTimerView timerView, GuiWeekTimerView.KnobGroup group, int yPosition, Point size) {
		this.timerView = timerView;
		this.size = size;
		this.group = group;
		this.yPosition = yPosition;
		halfWidth = this.size.x / 2;
		paint = new Paint();
		paint.setTypeface(ResourceCache.getInstance().getFont(ResourceCache.FontWeight.REGULAR));
		paint.setAntiAlias(true);
		paint.setTextSize(size.y * 0.25f);
		paint.setColor(Color.WHITE);
		paint.setTextAlign(Paint.Align.CENTER);
		GuiState gs = timerView.getGuiStateScene(group.getScene());
		if (gs != null) {
			this.background = ResourceCache.getInstance().getBitmapDrawable(gs.backgroundImageName, size.x, size.y, timerView);
		}
		// Repeats the image lookup above and also sets the x position and the label.
		updateKnob();
	}

	protected GuiWeekTimerView.KnobGroup getGroup() {
		return group;
	}

	protected void draw(Canvas canvas) {
		if (background != null) {
			// The image is centred horizontally on xPosition, with its top edge at yPosition.
			background.setBounds(xPosition - halfWidth, yPosition, xPosition - halfWidth + size.x, yPosition + size.y);
			background.draw(canvas);
		}
		// Scene label at 33% of the knob height and time one text size (25%) below it, both
		// centred by the paint's alignment.
		canvas.drawText(text, xPosition, yPosition + size.y * 0.33f, paint);
		canvas.drawText(GuiWeekTimerView.getTimeAsText(group.getMinute()), xPosition, yPosition + (size.y * (0.33f + 0.25f)), paint);
	}

	protected boolean containsPoint(int x, int y) {
		// xDelta is recorded on every test, hit or not; getXDelta returns the value from the
		// latest call.
		xDelta = xPosition - x;
		return (x >= xPosition - halfWidth && x <= xPosition + halfWidth && y >= yPosition && y <= yPosition + size.y);
	}

	protected int getXDelta() {
		return xDelta;
	}
}
