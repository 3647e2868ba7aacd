package no.torsadex.gui.drawing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import no.torsadex.Debugger;
import no.torsadex.Global;
import no.torsadex.Utils;
import no.torsadex.gui.GuiElement;
import no.torsadex.gui.GuiState;
import no.torsadex.smartly.utils.ResourceCache;

/**
 * A dial with a needle. The dial is the Bck state image, or the element's bckImg when there is
 * none, stretched over the view. The needle is the Knob state image, drawn pointing right from
 * its left end, which sits at the view centre.
 *
 * The needle sweeps 270 degrees clockwise, from -135 degrees (down-left, the minimum) through
 * straight up (the middle value) to +135 degrees (down-right, the maximum).
 */
public class Gauge extends GuiBaseView {

	private static final float START_ANGLE = -135;
	private static final float SWEEP_ANGLE = 270;

	private GuiElement element;
	private float minValue = 0;
	private float maxValue = 100;
	/**
	 * Written by processCmd off the UI thread, read by onDraw.
	 */
	private volatile float value = 0;

	private BitmapDrawable dialDrawable;
	private BitmapDrawable needleDrawable;

	private GaugeView gaugeView;

	public Gauge(GuiElement element) {
		this.element = element;
		this.guiBase = element;

		minValue = GuiSliderView.rangeBound(element, "min", minValue);
		maxValue = GuiSliderView.rangeBound(element, "max", maxValue);
		value = minValue;
		Debugger.d("gauge", "Gauge " + element.id + " range " + minValue + ".." + maxValue + ", needle " + needleLength(element.w));

		loadImages();

		gaugeView = new GaugeView(Global.getContext());
		contentView = gaugeView;
	}

	/**
	 * The needle reaches 90% of the way from the centre to the side. Example: w=200 gives 90.
	 */
	public static int needleLength(int w) {
		return w * 9 / 20;
	}

	/**
	 * Fetches the images at the sizes GuiElement lists them for download. A missing image stays
	 * null and is not drawn; the cache calls updateImages once it arrives.
	 */
	private void loadImages() {
		GuiState bckState = element.getGuiStateForStateType(GuiState.EnumGuiStateType.Bck);
		String dialName = (bckState != null && bckState.backgroundImageName != null) ? bckState.backgroundImageName : element.backgroundImageName;
		dialDrawable = dialName == null ? null : ResourceCache.getInstance().getBitmapDrawable(dialName, element.w, element.h, this);

		GuiState knobState = element.getGuiStateForStateType(GuiState.EnumGuiStateType.Knob);
		needleDrawable = (knobState == null || knobState.backgroundImageName == null) ? null : ResourceCache.getInstance().getBitmapDrawable(knobState.backgroundImageName, needleLength(element.w), -1, this);
	}

	/**
	 * The images are drawn by GaugeView itself, so the base formatting, which expects a
	 * RelativeLayout, is not used.
	 */
	@Override
	public void doFormattingForGuiState(GuiState guiState) {
	}

	@Override
	public void updateImages() {
		loadImages();
		gaugeView.postInvalidate();
	}

	@Override
	public void freeImages() {
		// Only the references are dropped. The next updateImages reloads them.
		dialDrawable = null;
		needleDrawable = null;
	}

	public void processCmd(String[] cmdArray) {
		Debugger.d("gauge", "Received command array " + Utils.arrayToString(cmdArray));
		if (cmdArray.length <= 6) {
			Debugger.e("gauge", "Unexpected command length " + cmdArray.length);
			return;
		}
		try {
			value = Float.parseFloat(cmdArray[6]);
			Debugger.d("gauge", "Set gauge " + element.id + " to " + value);
			gaugeView.postInvalidate();
		} catch (NumberFormatException e) {
			Debugger.e(e, "Gauge received invalid number value in command: " + Utils.arrayToString(cmdArray));
		}
	}

	final class GaugeView extends View {

		GaugeView(Context context) {
			super(context);
		}

		@Override
		protected final void onDraw(Canvas canvas) {
			if (dialDrawable != null) {
				dialDrawable.setBounds(0, 0, element.w, element.h);
				dialDrawable.draw(canvas);
			}

			BitmapDrawable needle = needleDrawable;
			if (needle != null && needle.getIntrinsicWidth() > 0) {
				// Values outside the range pin the needle to the nearer end. Example: 75 on 0..100
				// gives -135+0.75*270=67.5 degrees from straight up.
				float fraction = maxValue == minValue ? 0 : Utils.clamp((value - minValue) / (maxValue - minValue), 0f, 1f);
				float angle = START_ANGLE + fraction * SWEEP_ANGLE;

				int length = needleLength(element.w);
				// The height keeps the image's aspect. Example: length 90 and a 180x20 image give 10.
				int thickness = Math.max(1, length * needle.getIntrinsicHeight() / needle.getIntrinsicWidth());

				// The image points right, which is 90 degrees from straight up, so the canvas turns
				// by angle-90. Example: the middle value turns it -90, pointing up.
				canvas.save();
				canvas.translate(element.w / 2f, element.h / 2f);
				canvas.rotate(angle - 90);
				needle.setBounds(0, -thickness / 2, length, thickness - thickness / 2);
				needle.draw(canvas);
				canvas.restore();
			}
		}
	}
}
