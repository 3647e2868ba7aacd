/*
 * Draws a horizontal temperature slider with one knob per Scene state of the element, and lets the
 * user drag a knob to a whole-degree value. The constructor works out the knob, margin, inset and
 * track geometry once. SliderKnob turns values into x positions, and SliderView draws the track,
 * ticks and knobs from those same fields. Touch events pick and move a knob, and releasing it
 * sends set_value. processCmd applies values and the selection that arrive as command arrays.
 * drawOrder holds the same knobs as knobs, front-most first.
 */
package no.torsadex.gui.drawing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import no.torsadex.Debugger;
import no.torsadex.Global;
import no.torsadex.Utils;
import no.torsadex.com.ControllerCommand;
import no.torsadex.gui.GuiElement;
import no.torsadex.gui.GuiState;
import no.torsadex.smartly.R;
import no.torsadex.smartly.utils.ResourceCache;

public class GuiHeatSceneView extends GuiBaseView {

	private GuiElement element;
	private float minValue = 5;
	private float maxValue = 35;

	private BitmapDrawable selectedKnobDrawable;
	private BitmapDrawable unselectedKnobDrawable;

	private SliderKnob activeKnob;
	
	/**
	 * The index of a knob in knobs is its state's matchValue, and set_value and incoming commands
	 * use that index.
	 */
	private List<SliderKnob> knobs;
	private List<SliderKnob> drawOrder;
	private SliderView sliderView;

	
	/**
	 * Pixel geometry shared by touch handling, SliderKnob and SliderView: the track background
	 * starts at trackLeft and is scaleWidth wide, and the value range begins inset pixels further
	 * in and spans trackLength.
	 */
	int knobWidth;
	int knobHeight;
	int scaleWidth;
	int margin;
	int inset;
	int trackLeft;
	int trackLength;

	private Paint paint;

	public GuiHeatSceneView(GuiElement element) {
		this.element = element;
		this.guiBase = element;

		knobs = new ArrayList<SliderKnob>();
		drawOrder = new ArrayList<SliderKnob>();

		knobWidth = getKnobWidth(element);
		selectedKnobDrawable = ResourceCache.getInstance().getBitmapDrawable(R.drawable.heatscene_knob_selected);
		unselectedKnobDrawable = ResourceCache.getInstance().getBitmapDrawable(R.drawable.heatscene_knob_unselected);
		// Height follows the drawable's aspect ratio, capped at half the element height, and width
		// is recomputed when capped. Example: w=400 and h=100 give width 50; a 100x120 drawable
		// gives height 60, which is over 50, so height becomes 50 and width 50*100/120=41.
		knobHeight = knobWidth * selectedKnobDrawable.getIntrinsicHeight() / selectedKnobDrawable.getIntrinsicWidth();
		if (knobHeight > element.h / 2) {
			knobHeight = element.h / 2;
			knobWidth = knobHeight * selectedKnobDrawable.getIntrinsicWidth() / selectedKnobDrawable.getIntrinsicHeight();
		}
		Debugger.d("heatscene", "Original knob " + selectedKnobDrawable.getIntrinsicWidth() + "x" + selectedKnobDrawable.getIntrinsicHeight() + ", scaled " + knobWidth + "x" + knobHeight);

		scaleWidth = getScaleWidth(element);
		// Continuing: margin = min((100-50)/3, 400*0.05) = min(16, 20.0) = 16, and inset = max(1,
		// 96/17) = 5, so inset is never zero.
		margin = (int)Math.min((element.h - knobHeight) / 3, element.w * 0.05);
		inset = Math.max(1, (margin * 5 + 16) / 17);
		
		// Continuing: trackLeft = 41/2-5 = 15, scaleWidth = 400-30 = 370 and trackLength = 370-10
		// = 360.
		trackLeft = knobWidth / 2 - inset;
		scaleWidth = element.w - trackLeft * 2;
		trackLength = scaleWidth - inset * 2;

		paint = new Paint();
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setStyle(Paint.Style.FILL);
		paint.setTypeface(ResourceCache.getInstance().getFont(ResourceCache.FontWeight.BOLD));
		paint.setAntiAlias(true);

		// Each matchValue must parse as an int no larger than the number of knobs already added,
		// or List.add throws.
		for (GuiState state: element.stateList) {
			if (state.stateType == GuiState.EnumGuiStateType.Scene) {
				SliderKnob knob = new SliderKnob(state.text);
				knobs.add(Integer.parseInt(state.matchValue), knob);
				drawOrder.add(knob);
			}
		}

		// A malformed min= or max= entry is logged and the default kept; other entries are
		// ignored.
		if (!TextUtils.isEmpty(element.properties)) {
			for (String prop: element.properties.split(";")) {
				if (prop.startsWith("min=")) {
					try {
						minValue = Float.parseFloat(prop.substring(4));
					} catch (NumberFormatException e) {
						Debugger.e("slider", "Malformed min value " + prop);
					}
				} else if (prop.startsWith("max=")) {					
					try {
						maxValue = Float.parseFloat(prop.substring(4));
					} catch (NumberFormatException e) {
						Debugger.e("slider", "Malformed max value " + prop);
					}
				}	
			}
		}

		sliderView = new SliderView(Global.getContext());
		sliderView.setOnTouchListener(this);
		
		contentView = sliderView;
	}

	@Override
	public void doFormattingForGuiState(GuiState guiState) {
	}
	
	@Override
	public void updateGuiControl() {
		Debugger.d("heatscene", "update HeatSceneView " + element.id + ", match=" + element.matchId);
		ControllerCommand cmd = new ControllerCommand("d_obj", element.matchId);
		element.sendCommand(cmd);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		final int x = (int)event.getX();
		final int y = (int)event.getY();
		
		Debugger.d("heatscene", "event " + event.getAction() + " at " + x + ":" + y);
		
		switch (event.getAction()) {
		// Knobs are checked front-most first, so where knobs overlap the top one wins. x must be
		// within knobWidth/2 of the knob centre, and y inside the bounds that onDraw set.
		// dragOffset keeps the finger's distance from the centre, so the knob does not jump on the
		// first move.
		case MotionEvent.ACTION_DOWN:
			activeKnob = null;
			for (SliderKnob knob: drawOrder) {
				knob.dragOffset = x - knob.xPos;
				if ((x + knobWidth / 2 >= knob.xPos) && (x+knobWidth/2 <= knob.xPos+knobWidth) && (y >= knob.yPos) && (y <= knob.yPos+knobHeight)) {
					Debugger.d("heatscene", "Clicked inside " + knob.label);
					activeKnob = knob;
					break;
				}
			}
			// Selection changes only if the element defines a Pressed state.
			if (activeKnob != null) {
				GuiState newState = element.getGuiStateForStateType(GuiState.EnumGuiStateType.Pressed);
				if (newState != null) {
					element.doActionsForState(newState);
					selectKnob(knobs.indexOf(activeKnob));
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (activeKnob != null) {
				// Example with range 5..35: a knob centre at 200 (clamped to 20..380) gives
				// round(5 + 180*30/360) = 20, so values are always whole degrees.
				int clippedX = Utils.clamp(x-activeKnob.dragOffset, trackLeft+inset,trackLeft+inset+trackLength);
				float temperature = Math.round(minValue + (clippedX - trackLeft - inset) * (maxValue - minValue)/trackLength);
				
				activeKnob.setValue(temperature);
				
				Debugger.d("heatscene", "Set slider " + activeKnob.label + " to x coord " + clippedX + ", temperature value " + temperature);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			activeKnob = null;
			break;
		case MotionEvent.ACTION_UP:
			if (activeKnob != null) {
				// Sends the knob's index in knobs and its value with no decimals, so 20.0 becomes
				// "20".
				ControllerCommand command = new ControllerCommand("set_value", element.matchId, knobs.indexOf(activeKnob), String.format("%1.0f", activeKnob.value));
				element.sendCommand(command);
				GuiState newState = element.getGuiStateForStateType(GuiState.EnumGuiStateType.Release);
				if (newState != null) {
					element.doActionsForState(newState);
					selectKnob(knobs.indexOf(activeKnob));
				}
			}
			activeKnob = null;
			break;
		}
		
		v.invalidate();
		return true;
	}

	/**
	 * Field 0 names the command, field 3 is a system id, field 4 is "1" when a knob is to be
	 * selected and field 5 is that knob's index. Only id 23 is handled; other ids are logged.
	 */
	public void processCmd(String[] cmdArray) {
		Debugger.d("heatscene", "Received command array " + Utils.arrayToString(cmdArray));
		int systemId = Integer.parseInt(cmdArray[3]);

		// SSN carries one value per knob from field 6 on. A shorter array is dropped, and an
		// unparseable value is logged while the other knobs are still set.
		if (cmdArray[0].equals("SSN")) {
			if (systemId == 23) {
				if (cmdArray.length-6 < knobs.size()) {
					Debugger.e("heatscene", "Unexpected command length " + cmdArray.length);
					return;
				}
				for (int idx=0; idx<knobs.size(); idx++) {
					try {
						knobs.get(idx).setValue(Float.parseFloat(cmdArray[6+idx]));
					} catch (NumberFormatException e) {
						Debugger.e(e, "HeatScene received invalid number value in command: " + Utils.arrayToString(cmdArray));
					}
				}
				if (cmdArray[4].equals("1")) {
					int idx = Integer.parseInt(cmdArray[5]);
					Debugger.d("heatscene", "Set active slider to " + idx + ", " + knobs.get(idx).label);
					selectKnob(idx);
					// postInvalidate, unlike invalidate, may be called from a non-UI thread.
					sliderView.postInvalidate();
				}
			} else {
				Debugger.e("heatscene", "Received unsupported command " + Utils.arrayToString(cmdArray));
			}
		} else if (cmdArray[0].equals("RSN")) {
			// RSN sets a single knob, with its index in field 5 and its value in field 6.
			if (systemId == 23) {
				int knobnum = Integer.parseInt(cmdArray[5]);
				float val = Float.parseFloat(cmdArray[6]);
				if (knobnum > knobs.size()-1) {
					Debugger.e("heatscene", "Invalid slider knob index " + knobnum);
					return;
				}
				knobs.get(knobnum).setValue(val);
				if (cmdArray[4].equals("1")) {
					Debugger.d("heatscene", "Set active slider to " + knobnum + ", " + knobs.get(knobnum).label);
					selectKnob(knobnum);
					sliderView.postInvalidate();
				}
			} else {
				Debugger.e("heatscene", "Received unsupported command " + Utils.arrayToString(cmdArray));
			}			
		}

	}
	
	/**
	 * Moving the knob to the front of drawOrder makes it drawn last and hit-tested first.
	 */
	private void selectKnob(int idx) {
		for (SliderKnob knob: knobs) {
			knob.setSelected(false);
		}
		SliderKnob newKnob = knobs.get(idx);
		newKnob.setSelected(true);
		if (drawOrder.indexOf(newKnob) > 0) {
			drawOrder.remove(newKnob);
			drawOrder.add(0,newKnob);
		}
	}

	public static int getScaleWidth(GuiElement element) {
		return element.w;
	}

	public static int getKnobWidth(GuiElement element) {
		return element.w / 8;
	}

	final class SliderKnob {
		String label;
		Paint paint;
		BitmapDrawable drawable;
		/**
		 * Float.MIN_VALUE marks a knob with no value yet, and onDraw skips such knobs.
		 */
		float value = Float.MIN_VALUE;
		float textSize;
		int color;
		int dragOffset;
		int xPos;
		int yPos;
		
		
		SliderKnob(String text) {
			Debugger.d("heatscene", "New slider knob '" + text + "'");
			
			label = text;
			drawable = unselectedKnobDrawable;
			paint = new Paint();
			paint.setAntiAlias(true);
			paint.setTypeface(ResourceCache.getInstance().getFont(ResourceCache.FontWeight.BOLD));
			// The text shrinks one pixel at a time until "000°" fits the knob width, stopping at a
			// tenth of the knob height.
			textSize = knobHeight/3.0f;
			while ((textSize > knobHeight/10.0f)) {
				paint.setTextSize(textSize);
				if (paint.measureText("000\u00B0") > knobWidth) {
					textSize -= 1;
				} else {
					break;
				}
			}
			Debugger.d("heatscene", "Knob height " + knobHeight);
		}

		final void setSelected(boolean selected) {
			drawable = selected ? selectedKnobDrawable : unselectedKnobDrawable;
			color = selected ? 0xff000000 : 0xff666666;
		}

		final void setValue(float val) {
			value = val;
			// The inverse of the touch mapping: 20 degrees gives 20 + (int)(15*360/30) = 200.
			xPos = trackLeft+inset+(int)((val - minValue)*trackLength/(maxValue-minValue));
			Debugger.d("heatscene", "Set slider " + label + " to " + val + ", x " + xPos + " of " + trackLength);
		}
	}

	final class SliderView extends View {

		private GradientDrawable trackBackground;
		private GradientDrawable fillGradient;
		private GradientDrawable highlightGradient;
		private float textSize;

		SliderView(Context context) {
			super(context);

			textSize = element.textInformation.getSuitableTextSize("00\u00B0C", element.w/2, margin);
			trackBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0xFF050505, 0xFF3B3B3B});
			fillGradient = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] { 0xFF67A3BC, 0xFFFFF843,0xFFC9330E});
			highlightGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0x7FFFFFFF, 0x00000000 });
		}

		@Override
		protected final void onDraw(Canvas canvas) {
			// Below the track it leaves one margin for ticks and textSize for the min and max
			// labels.
			int top = getHeight()-2*margin-(int)textSize;
			trackBackground.setBounds(trackLeft, top, trackLeft+scaleWidth, top+margin);
			trackBackground.setCornerRadius(margin/2);
			trackBackground.draw(canvas);
			
			fillGradient.setBounds(trackLeft+inset, top+inset, trackLeft+inset+trackLength, top+margin-inset);
			fillGradient.setCornerRadius(margin/4);
			fillGradient.draw(canvas);

			highlightGradient.setBounds(trackLeft+inset, top+inset, trackLeft+inset+trackLength, top+margin-inset);
			highlightGradient.setCornerRadius(margin/4);
			highlightGradient.draw(canvas);

			paint.setColor(0xFFFFFFFF);
			paint.setStrokeWidth(1);
			// There is one tick per whole degree, long every fifth degree from minValue, so 5..35
			// gives 31 ticks with long ones at 5, 10, …, 35.
			for (int val=0; val<=maxValue-minValue; val++) {
				int x = (int)(trackLeft+inset+trackLength*val/(maxValue-minValue));
				canvas.drawLine(x, top + margin, x, top + margin + (val % 5 == 0 ? margin : margin/2), paint);
			}

			paint.setTextSize(textSize);
			paint.setTextAlign(Paint.Align.LEFT);
			canvas.drawText(String.format("%1.0f\u00B0C", minValue), 0, getHeight(), paint);
			paint.setTextAlign(Paint.Align.RIGHT);
			canvas.drawText(String.format("%1.0f\u00B0C", maxValue), getWidth(), getHeight(), paint);

			// Drawing goes back to front, so drawOrder's first knob is painted on top.
			for (int idx=drawOrder.size()-1; idx >= 0; idx--) {
				SliderKnob knob = drawOrder.get(idx);
				
				if (knob != null) {
					// The knob's bottom edge sits at the track's vertical middle, and the
					// ACTION_DOWN hit test relies on this yPos.
					knob.yPos = margin/2 + top - knobHeight;
					if (knob.value != Float.MIN_VALUE) {
						knob.drawable.setBounds(knob.xPos - knobWidth/2, knob.yPos, knob.xPos + knobWidth/2, knob.yPos + knobHeight);
						knob.drawable.draw(canvas);
						
						knob.paint.setTextAlign(Paint.Align.CENTER);
						knob.paint.setColor(0xffffffff);
						knob.paint.setTextSize(Math.min(knob.yPos, knob.textSize/2));
						canvas.drawText(knob.label, knob.xPos, knob.yPos-knob.paint.descent(), knob.paint);

						knob.paint.setColor(knob.color);
						knob.paint.setTextSize(knob.textSize);
						canvas.drawText(String.format("%1.0f\u00B0", knob.value), knob.xPos, knob.yPos + knob.textSize/3 - knob.paint.ascent(), knob.paint);

					}
				}
			}
		}
	}	
}
