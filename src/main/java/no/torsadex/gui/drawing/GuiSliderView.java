package no.torsadex.gui.drawing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import no.torsadex.Debugger;
import no.torsadex.Global;
import no.torsadex.Utils;
import no.torsadex.gui.GuiElement;
import no.torsadex.gui.GuiState;
import no.torsadex.smartly.utils.ResourceCache;

/**
 * A slider drawn from the element's state images: Bck is the track, Fill covers the track from
 * the minimum end up to the knob, and Knob (KnobPressed while touched) is the square knob.
 *
 * The geometry is worked out in a horizontal frame, "length" along the slider and "thickness"
 * across it. A vertical slider uses the same frame turned a quarter counter-clockwise, so its
 * minimum is at the bottom and its images are drawn turned as well. That matches the download
 * sizes GuiElement asks for, which give the track images their height as the track thickness
 * whatever the orientation.
 */
public class GuiSliderView extends GuiBaseView {

	private GuiElement element;
	private float minValue = 0;
	private float maxValue = 100;
	/**
	 * Written by processCmd and setValue off the UI thread, read by onDraw.
	 */
	private volatile float value = 0;
	private boolean pressed;

	private BitmapDrawable bckDrawable;
	private BitmapDrawable fillDrawable;
	private BitmapDrawable knobDrawable;
	private BitmapDrawable knobPressedDrawable;

	int length;
	int thickness;
	int knobSize;
	int fillHeight;
	int travel;

	private SliderView sliderView;

	public GuiSliderView(GuiElement element) {
		this.element = element;
		this.guiBase = element;

		length = element.vertical ? element.h : element.w;
		thickness = element.vertical ? element.w : element.h;
		knobSize = sliderKnobHeight(element);
		fillHeight = sliderFillHeight(element);
		// The knob centre travels from knobSize/2 to length-knobSize/2, so the knob stays inside
		// the view at both ends. Example: length 300 and knob 40 give a travel of 260, from 20 to
		// 280. Kept at least 1 so short sliders do not divide by zero.
		travel = Math.max(1, length - knobSize);

		minValue = rangeBound(element, "min", minValue);
		maxValue = rangeBound(element, "max", maxValue);
		value = minValue;
		Debugger.d("slider", "Slider " + element.id + " range " + minValue + ".." + maxValue + ", " + (element.vertical ? "vertical" : "horizontal") + ", length " + length + ", knob " + knobSize + ", track " + fillHeight);

		loadImages();

		sliderView = new SliderView(Global.getContext());
		sliderView.setOnTouchListener(this);

		contentView = sliderView;
	}

	/**
	 * The knob is a square as big as the slider is thick. Example: a horizontal 300x40 slider
	 * gives 40, a vertical 40x300 one also 40.
	 */
	public static int sliderKnobHeight(GuiElement element) {
		return element.vertical ? element.w : element.h;
	}

	/**
	 * The track is a third of the knob, never below 1. Example: knob 40 gives 13.
	 */
	public static int sliderFillHeight(GuiElement element) {
		return Math.max(1, sliderKnobHeight(element) / 3);
	}

	/**
	 * A bound from the element's properties, which look like "min=0;max=100". A missing bound
	 * gives the fallback, and so does a malformed number, which is logged.
	 */
	static float rangeBound(GuiElement element, String name, float fallback) {
		if (!TextUtils.isEmpty(element.properties)) {
			for (String prop: element.properties.split(";")) {
				prop = prop.trim();
				if (prop.startsWith(name + "=")) {
					try {
						return Float.parseFloat(prop.substring(name.length() + 1));
					} catch (NumberFormatException e) {
						Debugger.e("slider", "Malformed " + name + " value " + prop);
					}
				}
			}
		}
		return fallback;
	}

	public float getValue() {
		return value;
	}

	/**
	 * May be called off the UI thread.
	 */
	public void setValue(float newValue) {
		value = newValue;
		Debugger.d("slider", "Set slider " + element.id + " to " + newValue);
		sliderView.postInvalidate();
	}

	/**
	 * Fetches each state's image at the size GuiElement lists it for download. An image that is
	 * missing stays null and is not drawn; the cache calls updateImages once it arrives.
	 */
	private void loadImages() {
		bckDrawable = getStateImage(GuiState.EnumGuiStateType.Bck, -1, fillHeight);
		fillDrawable = getStateImage(GuiState.EnumGuiStateType.Fill, -1, fillHeight);
		knobDrawable = getStateImage(GuiState.EnumGuiStateType.Knob, knobSize, knobSize);
		knobPressedDrawable = getStateImage(GuiState.EnumGuiStateType.KnobPressed, knobSize, knobSize);
	}

	private BitmapDrawable getStateImage(GuiState.EnumGuiStateType stateType, int forWidth, int forHeight) {
		GuiState state = element.getGuiStateForStateType(stateType);
		if (state == null || state.backgroundImageName == null) {
			return null;
		}
		return ResourceCache.getInstance().getBitmapDrawable(state.backgroundImageName, forWidth, forHeight, this);
	}

	/**
	 * State images are drawn by SliderView itself, so the base formatting, which expects a
	 * RelativeLayout, is not used.
	 */
	@Override
	public void doFormattingForGuiState(GuiState guiState) {
	}

	@Override
	public void updateImages() {
		loadImages();
		sliderView.postInvalidate();
	}

	@Override
	public void freeImages() {
		// Only the references are dropped. The next updateImages reloads them.
		bckDrawable = null;
		fillDrawable = null;
		knobDrawable = null;
		knobPressedDrawable = null;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Distance from the minimum end, along the slider.
		final int pos = element.vertical ? element.h - (int)event.getY() : (int)event.getX();

		Debugger.d("slider", "event " + event.getAction() + " at " + pos);

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			pressed = true;
			GuiState pressedState = element.getGuiStateForStateType(GuiState.EnumGuiStateType.Pressed);
			if (pressedState != null) {
				element.doActionsForState(pressedState);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (pressed) {
				int clipped = Utils.clamp(pos, knobSize / 2, knobSize / 2 + travel);
				// Whole numbers only, the same as the NewValue action sends. Example: 130 px into a
				// 260 px travel over 0..100 gives 50.
				value = Math.round(minValue + (clipped - knobSize / 2) * (maxValue - minValue) / travel);
				Debugger.d("slider", "Set slider " + element.id + " to " + clipped + ", value " + value);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			pressed = false;
			break;
		case MotionEvent.ACTION_UP:
			if (pressed) {
				// The Release state's NewValue action reads getValue() and sends it, so nothing
				// else is sent here.
				GuiState releaseState = element.getGuiStateForStateType(GuiState.EnumGuiStateType.Release);
				if (releaseState != null) {
					element.doActionsForState(releaseState);
				}
			}
			pressed = false;
			break;
		}

		v.invalidate();
		// Consuming the event keeps MOVE and UP coming to this listener.
		return true;
	}

	public void processCmd(String[] cmdArray) {
		Debugger.d("slider", "Received command array " + Utils.arrayToString(cmdArray));
		if (cmdArray.length <= 6) {
			Debugger.e("slider", "Unexpected command length " + cmdArray.length);
			return;
		}
		try {
			setValue(Float.parseFloat(cmdArray[6]));
		} catch (NumberFormatException e) {
			Debugger.e(e, "Slider received invalid number value in command: " + Utils.arrayToString(cmdArray));
		}
	}

	final class SliderView extends View {

		SliderView(Context context) {
			super(context);
		}

		@Override
		protected final void onDraw(Canvas canvas) {
			if (element.vertical) {
				// Turns the horizontal frame a quarter counter-clockwise: a point "a" along and
				// "t" across lands at x=t, y=h-a, so the minimum end is at the bottom.
				canvas.translate(0, element.h);
				canvas.rotate(-90);
			}

			// Values outside the range pin the knob to the nearer end. Example: 50 on 0..100 with
			// knob 40 and travel 260 gives a knob centre at 20+130=150.
			float fraction = maxValue == minValue ? 0 : Utils.clamp((value - minValue) / (maxValue - minValue), 0f, 1f);
			int knobCentre = knobSize / 2 + (int)(fraction * travel);

			// The track runs the full length, centred across. Example: thickness 40 and track 13
			// give 13..26.
			int trackTop = (thickness - fillHeight) / 2;
			if (bckDrawable != null) {
				bckDrawable.setBounds(0, trackTop, length, trackTop + fillHeight);
				bckDrawable.draw(canvas);
			}

			// The fill is laid out like the track and cut at the knob centre, so it is uncovered
			// rather than squeezed.
			if (fillDrawable != null) {
				canvas.save();
				canvas.clipRect(0, trackTop, knobCentre, trackTop + fillHeight);
				fillDrawable.setBounds(0, trackTop, length, trackTop + fillHeight);
				fillDrawable.draw(canvas);
				canvas.restore();
			}

			// Without a KnobPressed image the plain knob is kept while touched.
			BitmapDrawable knob = (pressed && knobPressedDrawable != null) ? knobPressedDrawable : knobDrawable;
			if (knob != null) {
				int knobTop = (thickness - knobSize) / 2;
				knob.setBounds(knobCentre - knobSize / 2, knobTop, knobCentre - knobSize / 2 + knobSize, knobTop + knobSize);
				knob.draw(canvas);
			}
		}
	}
}
