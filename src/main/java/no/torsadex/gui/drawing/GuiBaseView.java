/*
 * Wraps one GUI element's Android view and turns raw touches into press, hold, cancel and release
 * callbacks on that element. The constructor builds child views by element type (a label for text,
 * a colour for lines, an icon for images), then registers this object as the view's touch
 * listener. onTouch forwards every event to the root's gesture detector. For elements with pointer
 * events it then runs a press state machine, and a hold fires 800 ms after a press on a shared
 * single-thread scheduler if the press is still active. doFormattingForGuiState creates the
 * background, icon and label views on first use and records the state, so updateImages (called
 * from showView) can reload bitmaps that freeImages cleared.
 */
package no.torsadex.gui.drawing;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.widget.RelativeLayout;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import no.torsadex.Debugger;
import no.torsadex.Global;
import no.torsadex.Utils;
import no.torsadex.gui.GuiBase;
import no.torsadex.gui.GuiElement;
import no.torsadex.gui.GuiRoot;
import no.torsadex.gui.GuiState;

/**
 * Wrapper class including both the Android view (ie. GuiBaseView) and all the
 * GUI information
 */
public class GuiBaseView implements View.OnTouchListener {
	public enum EnumGuiControlEvent {
		None, Began, Moved, Ended, Cancelled
	};

	/**
	 * Reference to the corresponding GUI base
	 */
	public GuiBase guiBase;

	/**
	 * Root Android view of the element; doFormattingForGuiState and createIconView cast it to
	 * RelativeLayout when adding children.
	 */
	protected View contentView;

	public GuiImageView iconView;
	public GuiImageView backgroundView;
	public GuiLabelView labelView;

	/**
	 * Last touch position in view-local pixels, set on down and on each move whose integer
	 * position differs.
	 */
	private int lastTouchX, lastTouchY;

	/**
	 * True from a down until the next up, cancel or move outside; the hold runnable checks it so a
	 * hold cannot fire after release.
	 */
	private boolean touchPressed;
	/**
	 * Set when the hold action ran, so the following up passes false to elementWasReleased.
	 */
	private boolean holdTriggered;

	protected boolean isTouchCanceled;

	/**
	 * View bounds in parent coordinates captured on down; null until the first down, in which case
	 * a move counts as outside.
	 */
	protected Rect elementTouchArea;

	public boolean isScrollable;

	private GuiState currentState;

	// Click and hold events
	private Runnable holdRunnable = null;

	/**
	 * Static and shared by every view, so hold runnables run one at a time on this thread, not on
	 * the UI thread.
	 */
	private static final ScheduledExecutorService scheduler = Executors
			.newSingleThreadScheduledExecutor();

	/**
	 * Leaves guiBase and contentView null; subclasses such as GuiDateTimeView assign them
	 * themselves.
	 */
	public GuiBaseView() {
		contentView = null;
		iconView = null;
		backgroundView = null;
		labelView = null;
		this.isTouchCanceled = false;
		elementTouchArea = null;
		this.isScrollable = false;
	}

	/*
	 * 
	 * Init the view content
	 */
	public GuiBaseView(GuiBase guiBase) {
		this.guiBase = guiBase;

		this.isTouchCanceled = false;
		elementTouchArea = null;
		this.isScrollable = false;

		// An empty view is created here as an container for other views
		contentView = new RelativeLayout(Global.getContext());

		// The cast requires guiBase to be a GuiElement; any other type throws ClassCastException
		// here. Element types not listed get no child view.
		switch (((GuiElement) this.guiBase).elementType) {
		case Text:
		case HtmlText:
			if (this.guiBase.text == null)
				this.guiBase.text = "";

			labelView = new GuiLabelView(this);

			break;

		case Line:
			if (this.guiBase.lineColors != null) {
				// Take the first color defined as main color
				String[] parts = this.guiBase.lineColors.split(" ");

				if (parts.length > 0) {
					// The first space-separated token is parsed as a long and narrowed to int, so
					// an ARGB value such as 4278190080 (0xFF000000) becomes -16777216, opaque
					// black. A non-numeric token throws NumberFormatException.
					int color = (int) Long.parseLong(parts[0]);
					contentView.setBackgroundColor(color);
				}
			}
			break;

		case Image:
			createIconView();
			break;
		}

		// Set the background to different color in Gui info view
		if (Debugger.scopeEnabled("guiinfo"))
			contentView.setBackgroundColor(0x55AA0000); // Semi-transparent red

		contentView.setOnTouchListener(this);
		contentView.setTag(this.guiBase.id);

		// Runs last so the element's own colour overrides the debug colour, unless the type is
		// Line or WeekTimer or the colour is 0.
		setBackgroundColor();
	}

	
	
	/**
	 * Handles press, hold, release and cancel of the element under the touch
	 * 
	 * @param v
	 * @param event
	 * @return
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean isHandled = true;

		// The detector sees each event before any early return, including events on the root
		// itself.
		if (guiBase.root.getGestureDetector() != null) {
			guiBase.root.getGestureDetector().onTouchEvent(event);
		}

		if (Debugger.scopeEnabled("guiinfo")
				&& event.getAction() == MotionEvent.ACTION_DOWN) {
			GuiBase b = guiBase;

			StringBuilder bld = new StringBuilder();
			bld.append(b.getClass().getSimpleName() + "\n");
			bld.append("ID=" + b.id + "\n");
			bld.append("Text=" + b.text + "\n");
			bld.append("RefPos=" + b.referencePosition + "\n");
			bld.append("Scaling=" + b.getScalingFlagText() + "\n");
			bld.append("OrgFrame x=" + b.xOrg + " y=" + b.yOrg + " w="
					+ b.wOrg + " h=" + b.hOrg + "\n");
			bld.append("TheFrame x=" + b.x + " y=" + b.y + " w=" + b.w + " h="
					+ b.h + "\n");
			bld.append("Ratio W=" + b.ratioW + " H=" + b.ratioH + "\n");

			if (guiBase.parent != null) {
				bld.append("ParentFrameOrg x=" + b.parent.xOrg + " y="
						+ b.parent.yOrg + " w=" + b.parent.wOrg + " h="
						+ b.parent.hOrg + "\n");
				bld.append("ParentFrame x=" + b.parent.x + " y=" + b.parent.y
						+ " w=" + b.parent.w + " h=" + b.parent.h + "\n");
				bld.append("Parent Ratio W=" + guiBase.parent.ratioW + " H="
						+ guiBase.parent.ratioH + "\n");
			}

			this.guiBase.root.guiActivity.setDebugText(bld.toString());
		}

		GuiElement clickedElement = null;

		// The root returns true only for ACTION_DOWN; a base that is neither type leaves
		// clickedElement null and ends in the final else branch.
		if (this.guiBase instanceof GuiElement) {
			clickedElement = (GuiElement) this.guiBase;
		} else if (this.guiBase instanceof GuiRoot) {
			// The root only consumes the down event
			isHandled = event.getAction() == MotionEvent.ACTION_DOWN;
			return isHandled;
		}

		// A release outside an open overlay dismisses it
		if (guiBase.root.hasOverlay()
				&& !guiBase.root.isInsideOverlay((int) event.getRawX(),
						(int) event.getRawY())) {
			// While an overlay is open, only an up outside it dismisses it and returns
			// dismissOverlay's result; a down or move outside returns true and is consumed.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				isHandled = guiBase.root.dismissOverlay();
			}
		} else if (clickedElement != null
				&& clickedElement.hasPointerEvents) // Buttons,Swipe and
													// GuiLabels and such must be
													// clickable
		{
			if (event.getAction() == MotionEvent.ACTION_DOWN) {

				lastTouchX = (int) event.getX();
				lastTouchY = (int) event.getY();

				// Bounds are relative to the parent, so the move check adds getLeft/getTop to
				// local coordinates to compare in the same space.
				elementTouchArea = new Rect(v.getLeft(), v.getTop(),
						v.getRight(), v.getBottom());
				isTouchCanceled = false;

				// Indicate a button press
				touchPressed = true;
				holdTriggered = false;

				clickedElement.elementWasPressed();

				if (clickedElement.hasHoldActions()) {
					final GuiElement holdElement = clickedElement;

					// Fires the hold action if the press is still active after the delay
					holdRunnable = new Runnable() {
						@Override
						public void run() {
							// A later down replaces holdRunnable, so an older pending runnable
							// does nothing even if its delay ends.
							if (holdRunnable.equals(this) && touchPressed
									&& !isTouchCanceled) {

								holdTriggered = true;
								holdElement.elementWasHeld();
							}
						}
					};

					scheduler.schedule(holdRunnable, 800,
							TimeUnit.MILLISECONDS);
				}

				// All done
				isHandled = true;
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {

				if (lastTouchX != (int) event.getX()
						|| lastTouchY != (int) event.getY()) {
					lastTouchX = (int) event.getX();
					lastTouchY = (int) event.getY();
				

					// Example: bounds left 100, top 50, right 180, bottom 90 and a local move to
					// (90, 10) gives (190, 60), outside because the right edge is exclusive, so
					// the press is cancelled.
					boolean isInside = elementTouchArea != null &&
							elementTouchArea.contains(v.getLeft() + lastTouchX, v.getTop() + lastTouchY);
				
							if (isInside == false)
					{
						isTouchCanceled = true;
						touchPressed = false;

						clickedElement.elementPressingWasCanceled();
						isHandled = true;
						return isHandled;
					}
				}

				// Unconsumed moves return false, so the view's own onTouchEvent also receives
				// them.
				isHandled = false;
			} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
				isTouchCanceled = true;
				touchPressed = false;

				clickedElement.elementPressingWasCanceled();
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				// Reset any button press
				touchPressed = false;

				// An up after a cancel reports the cancel again. Otherwise the release gets true
				// only if no hold fired; a 1 s press with hold actions passes false.
				if (isTouchCanceled) {
					clickedElement.elementPressingWasCanceled();
				} else {
					clickedElement.elementWasReleased(!holdTriggered);
				}

				// All done
				isHandled = true;
			} else {
				// Actions other than the four above land here, including ACTION_POINTER_DOWN,
				// since getAction keeps the pointer index bits.
				Debugger.e("pointer", "onTouch() - Touch action Not handled ID="
						+ event.getAction());
				isHandled = false;
			}

		} else {
			// Reached for elements without pointer events and for bases that are not GuiElements.
			Debugger.e("pointer",
					"GuiBase wasn't a GuiElement or had no pointer events: id="
							+ guiBase.id);

			// Only dialogs and popups consume the event here
			if (guiBase == null
					|| (guiBase.elementType != GuiBase.EnumGuiElementType.DIALOG && guiBase.elementType != GuiBase.EnumGuiElementType.POPUP))
				isHandled = false;
		}

		return isHandled;
	}

	// ======================
	// Gui Commands
	// ======================

	/**
	 * Handles a GUI command; the base class ignores it and subclasses override it
	 */
	public void doGuiCommand(GuiElement.EnumGuiCommand command, String value) {
	}

	/**
	 * Applies the background, icon and text of the given state
	 */
	public void doFormattingForGuiState(GuiState state) {
		// A null state is ignored and currentState keeps its previous value.
		if (state != null) {
			// The background fills the element's w by h at (0, 0); on later calls only its image
			// is swapped.
			if (backgroundView == null) {
				backgroundView = new GuiImageView(this, guiBase.root
						.getGuiActivity(), state.backgroundImageName, 0, 0,
						guiBase.w, guiBase.h);
				((RelativeLayout) contentView).addView(
						backgroundView.imageView, backgroundView
								.getLayoutParams());

			} else {
				backgroundView.changeImageTo(state.backgroundImageName, this);
			}

			if (iconView == null) {
				iconView = new GuiImageView(this, guiBase.root
						.getGuiActivity(), state.iconName, guiBase.imgX,
						guiBase.imgY, guiBase.imgW, guiBase.imgH);
				((RelativeLayout) contentView).addView(iconView.imageView,
						iconView.getLayoutParams());
			} else {
				iconView.changeImageTo(state.iconName, this);
			}

			// cheat and just bringtofront the image view XD
			iconView.imageView.bringToFront();

			// A label is created only when the state has text; once it exists, every later state
			// updates it, even one with null text.
			if (state.text != null || labelView != null) {
				if (labelView == null) {
					labelView = new GuiLabelView(this);
				}

				labelView.updateGuiState(state);

				// cheat and just bringtofront the label view XD
				labelView.textView.bringToFront();
			}

			// Kept so updateImages can reapply this state after freeImages.
			currentState = state;
		}
	}

	/**
	 * Updates only the label; images keep their current state.
	 */
	public void updateGuiState(GuiState state) {
		if (labelView != null) {
			labelView.updateGuiState(state);
		}
	}

	public void updateGuiControl() {

	}

	/**
	 * Image elements reload guiBase.iconName first; if a state is stored, reapplying it then
	 * switches the icon to the state's iconName.
	 */
	public void updateImages() {
		// All images loaded as bitmap always
		if (guiBase.elementType == GuiBase.EnumGuiElementType.Image) {

			if (iconView == null)
				createIconView();
			else
				iconView.changeImageTo(guiBase.iconName, this);
		}

		if (currentState != null) {
			doFormattingForGuiState(currentState);
		}

	}

	/**
	 * All images that could contain bitmaps must override this method and set
	 * images to null (through setImage or any other method)
	 */
	public void freeImages() {

		// Only image views are cleared; the label and contentView stay attached.
		if (iconView != null)
			iconView.changeImageTo(null, this);

		if (backgroundView != null)
			backgroundView.changeImageTo(null, this);

	}

	// ==================
	// Setting text
	// ==================

	public void setTextString(String key, String stringWithFormat) {
		// Does nothing without a label, and a null result from formatText leaves the text
		// unchanged.
		if (labelView != null) {
			String formattedString = Utils.formatText(key, stringWithFormat);

			if (formattedString != null)
				labelView.setText(formattedString);
		}
	}

	public void setText(String text) {
		if (labelView != null) {
			labelView.setText(text);
		}
	}

	public View getContentView() {
		return contentView;
	}

	public void showView() {
		if (contentView != null) {
			contentView.setVisibility(View.VISIBLE);
		}
		
		// Reloads images on every show, matching freeImages.
		updateImages();
	}

	public void hideView() {
		if (contentView != null) {
			// GONE removes the view from layout, but its bitmaps stay loaded.
			contentView.setVisibility(View.GONE);
		}
	}

	public void setBackgroundColor() {
		if (guiBase.elementType != GuiBase.EnumGuiElementType.Line
				&& guiBase.elementType != GuiBase.EnumGuiElementType.WeekTimer) {
			// Lines are handled when creating them, and 0 means no color is
			// available
			if (guiBase.backgroundColor != 0)
				contentView.setBackgroundColor(guiBase.backgroundColor);
		}
	}

	/**
	 * An identical duration and offset leaves the running animation untouched, so repeated calls
	 * do not restart it; a duration of 0 only clears the animation.
	 */
	public void setBlinking(int duration, int startOffset) {
		if (contentView != null) {
			Animation anim = contentView.getAnimation();

			// New animation details already set
			if (anim != null && anim.getDuration() == duration
					&& anim.getStartOffset() == startOffset) {

			} else {
				contentView.setAnimation(null);

				if (duration != 0) {
					anim = new AlphaAnimation(0.0f, 1.0f);
					anim.setInterpolator(new Interpolator() {

						@Override
						public float getInterpolation(float v) {
							// Steps alpha from 0 straight to 1: only input 0 maps to 0, and any
							// later fraction maps to full opacity.
							return v != 0 ? 1 : 0;
						}
					});

					anim.setStartOffset(startOffset);
					anim.setDuration(duration);
					anim.setRepeatCount(Animation.INFINITE);

					contentView.startAnimation(anim);
				}
			}
		}
	}

	/**
	 * Margins place the child inside a RelativeLayout; createParams(10, 20, 100, 40) gives a
	 * 100x40 child 10 px from the left and 20 px from the top.
	 */
	public RelativeLayout.LayoutParams createParams(int xPos, int yPos,
			int width, int height) {
		RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(
				width, height);
		relParams.leftMargin = xPos;
		relParams.topMargin = yPos;

		return relParams;
	}

	/**
	 * Returns false so the back press is not consumed; subclasses can override this.
	 */
	public boolean onBackPressed() {
		return false;
	}

	private void createIconView() {
		iconView = new GuiImageView(this, guiBase.root.getGuiActivity(),
				guiBase.iconName, guiBase.imgX, guiBase.imgY, guiBase.imgW,
				guiBase.imgH);
		((RelativeLayout) contentView).addView(iconView.imageView, iconView
				.getLayoutParams());
	}

}
