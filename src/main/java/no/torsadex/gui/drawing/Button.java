package no.torsadex.gui.drawing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import no.torsadex.Debugger;
import no.torsadex.Global;
import no.torsadex.Utils;
import no.torsadex.gui.GuiElement;
import no.torsadex.gui.GuiState;
import no.torsadex.gui.GuiSymbol;
import no.torsadex.gui.GuiText;
import no.torsadex.smartly.utils.ResourceCache;

/**
 * @category GUI
 */
public class Button extends GuiBaseView {

    // Non-static fields
    private GuiElement element;

    private ButtonView view;


    /**
     * The view is built before any state is applied, because doFormattingForGuiState passes
     * straight through to it.
     */
    public Button(GuiElement buttonInfo) {
        element = buttonInfo;
        this.guiBase = buttonInfo;

        view = new ButtonView(Global.getContext());
        view.setOnTouchListener(this);

        // Display current status
        GuiState rgs = buttonInfo.getGuiStateForStateType(GuiState.EnumGuiStateType.Release);

        // The ButtonView constructor has already applied the release state. This second call
        // changes nothing unless one of that state's images is still missing.
        if (rgs != null) {
            doFormattingForGuiState(rgs);
        } else {
            // Fall back to the step state when there is no release state
            GuiState gs = buttonInfo.getGuiStateForStateType(GuiState.EnumGuiStateType.Step);
            if (gs != null) {
                // The step state is stored on the element only when it stands in for a missing
                // release state.
                buttonInfo.guiStateStep = gs;
                doFormattingForGuiState(gs);
            }
        }

        contentView = view;
    }

    /**
     * Draws the background, icon and text directly on its canvas. The fields hold the values of
     * the currently displayed state.
     */
    final class ButtonView extends View {

        // Currently displayed state
        GuiState currentState;
        // Fields which must be checked/updated when changing state
        String text;
        BitmapDrawable backgroundDrawable;
        /** The image backgroundDrawable is loaded from; a state without a background keeps it. */
        String backgroundName;
        BitmapDrawable iconDrawable;
        TextPaint paint;
        int buttonW, buttonH;
        int textAlign;
        float textSize;
        int textX, textY, textColor;
        int bgX, bgY;


        ButtonView(Context context) {
            super(context);
            paint = new TextPaint();
            // The typeface is picked once, from the element's bold flag. Later states do not
            // change it.
            paint.setTypeface(ResourceCache.getInstance().getFont(element.textInformation.isTextBold ? ResourceCache.FontWeight.BOLD : ResourceCache.FontWeight.REGULAR));
            paint.setAntiAlias(true);

            // This is the original size, taken before applyTextInfo can enlarge element.w and
            // element.h. The background and icon-right text are laid out against it.
            buttonW = element.w;
            buttonH = element.h;

            // Default icon
            if (element.iconName != null) {
                // The icon is loaded at imgW x imgH, not at the button size.
                iconDrawable = ResourceCache.getInstance().getBitmapDrawable(
                        element.iconName,
                        element.imgW,
                        element.imgH,
                        Button.this);
            }
            // Default text
            if (element.text != null) {
                text = element.text;
                applyTextInfo(element.textInformation);
            }

            // Display current status
            GuiState rgs = element.getGuiStateForStateType(GuiState.EnumGuiStateType.Release);
            // The release state is the initial displayed state. Its text information replaces the
            // element's default.
            if (rgs != null) {
                setState(rgs);
            }
        }


        /**
         * Set button state
         *
         * @param newState
         */
        final void setState(GuiState newState) {
            if (newState == null) {
                Debugger.e("button", "Tried to set newState null"); //$NON-NLS-1$
                return;
            }

            /**
             * Only change when old and/or new has different state
             */
            if (newState != currentState ||
                ((backgroundName != null) && (backgroundDrawable == null)) ||
                ((currentState.iconName != null) && (iconDrawable == null)))
            {
                // Reached when the state changes, or when the shown background or the current
                // state's icon has no drawable, for example after freeImages. updateImages depends
                // on this reload.

                // Background image
                if (newState.backgroundImageName != null) {
                    backgroundName = newState.backgroundImageName;
                }
                if (newState.backgroundImageName != null || (backgroundName != null && backgroundDrawable == null)) {
                    // The background is scaled to the original button size.
                    backgroundDrawable = ResourceCache.getInstance().getBitmapDrawable(
                            backgroundName,
                            buttonW,
                            buttonH,
                            Button.this);
                }

                // Icon
                if (newState.iconName != null) {
                    iconDrawable = ResourceCache.getInstance().getBitmapDrawable(
                            newState.iconName,
                            element.imgW,
                            element.imgH,
                            Button.this);
                } else {
                    // A state without an icon clears the previous icon. A state without a
                    // background keeps the previous background.
                    iconDrawable = null;
                }

                // Text
                if (newState.text != null) {
                    text = newState.text;
                } else {
                    // A state without text keeps the previous text, and that text is laid out
                    // again with the new state's text information.
                }

                // Only done when there is text, because applyTextInfo measures it.
                if (text != null)
                    applyTextInfo(newState.textInformation);

                // Set only after all drawables and text are updated.
                currentState = newState;
                // postInvalidate can be called from any thread.
                postInvalidate();
            }
        }


        /**
         * Applies color, size, alignment and position of the text, and resizes the button if needed.
         *
         * @param ti
         */
        private void applyTextInfo(GuiText ti) {
            // This changes element.x, w, h and imgX, and the layout params at the end are built
            // from them.
            textColor = ti.textColor;
            textAlign = ti.textAlign;
            // Text size is chosen so the text fits in textW x textH.
            textSize = ti.getSuitableTextSize(text, ti.textW, ti.textH);
            paint.setTextSize(textSize);

            textX = ti.textX;

            // Check text width
            int extraTextWidth = 0;

            // textY here still holds the value from the previous call, since it is reset from ti
            // further down.
            if (((ti.textAlign & GuiText.ALIGN_BELOW) != 0) ||
                    ((ti.textAlign & GuiText.ALIGN_ICONRIGHT) != 0) ||
                    textX > buttonW ||
                    textY > buttonH
                ) {
                // Overflow is measured against the current element width, and the measured text is
                // capped at 1.5 x textW. For example, textX 10, text 120 px, textW 60 gives a cap
                // of 90 and a width of 100. With element.w 80 the overflow is 20.
                int parentW = element.w;
                // measureText does not account for left and right bearings
                int textWidth = textX + (int) Math.min(paint.measureText(text), 1.5f*ti.textW);

                extraTextWidth = textWidth - parentW;
            }


            // "Horiz center" overrides other aligns
            if ((ti.textAlign & GuiText.ALIGN_LEFT) != 0) {
                // Left align
                paint.setTextAlign(Paint.Align.LEFT);
                // Handle too wide text
                if (extraTextWidth > 0) {
                    // Enlarge button
                    element.w += extraTextWidth;
                }
            } else if ((ti.textAlign & GuiText.ALIGN_HCENTER) != 0) {
                // Text should be horizontally centered
                paint.setTextAlign(Paint.Align.CENTER);

                // Handle too wide text
                if (extraTextWidth >= 0) {
                    // Center over parent
                    textX += (extraTextWidth / 2);
                    // Center button
                    element.x -= (extraTextWidth / 2);
                    // Center bg
                    bgX += (extraTextWidth / 2);
                    // Center icon
                    element.imgX += (extraTextWidth / 2);
                    // Enlarge button
                    element.w += extraTextWidth;
                }
                // This overrides the shifted textX above. With w 80 and overflow 20, w becomes
                // 100, x moves left by 10 and textX becomes 50.
                textX = element.w / 2; // auto-ajust X if alignment has changed

            } else if ((ti.textAlign & GuiText.ALIGN_RIGHT) != 0) {
                // The button grows leftwards by the whole overflow, so its right edge stays put
                // while the background and icon shift right inside it.
                paint.setTextAlign(Paint.Align.RIGHT);
                // Handle too wide text
                if (extraTextWidth > 0) {
                    // Move button to left
                    element.x -= extraTextWidth;
                    // Move bg
                    bgX += extraTextWidth;
                    // Move icon
                    element.imgX += extraTextWidth;
                    // Enlarge button
                    element.w += extraTextWidth;
                }
            } else if ((ti.textAlign & GuiText.ALIGN_ICONRIGHT) != 0) {
                // Text starts at the original right edge. The width becomes the original width
                // plus the text width, replacing any overflow handling.
                paint.setTextAlign(Paint.Align.LEFT);
                textX = buttonW;
                element.w = (buttonW + (int) paint.measureText(text));
            }


            /**
             * Vertical alignment.
             */
            textY = ti.textY;

            // Height available for vertical alignment; falls back to the button height
            int availableHeight = (ti.textH != 0) ? ti.textH : buttonH;

            // The coordinates which were parsed is for TOP
            // Check where text should be aligned vertically
            if ((ti.textAlign & GuiText.ALIGN_TOP) != 0) {
                // ascent is negative, so the baseline moves down by one ascent and the text top
                // lands at textY.
                textY -= paint.ascent();
            }
            if ((ti.textAlign & GuiText.ALIGN_VCENTER) != 0) {
                // Example: height 40, ascent -15, descent 5 gives (40 - (-10)) / 2 = 25.
                textY += (availableHeight - (paint.descent() + paint.ascent())) / 2;
            }
            if ((ti.textAlign & GuiText.ALIGN_BOTTOM) != 0) {
                // Places the baseline so the descent touches the bottom of the available height.
                textY += availableHeight - paint.descent();
            }

            // "Below" overrides other aligns
            if ((ti.textAlign & GuiText.ALIGN_BELOW) != 0) {
                // textY is replaced entirely. The view height then grows to at least textY +
                // descent and never shrinks.
                // Just apply this text below the bg image
                if (ti.textH != 0) {
                    // Calculate center of text height
                    textY = buttonH + (int) ((ti.textH - (paint.descent() + paint.ascent())) / 2);
                } else {
                    // With no text height, the text top sits at the original bottom edge of the
                    // button.
                    textY = (buttonH - (int) paint.ascent());
                }
                // Extend button height
                element.h = Math.max(element.h, textY + (int) (paint.descent()));
            }

            // Rebuilt on every call so the size and position changes above take effect.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                element.w,
                element.h
                );
                lp.leftMargin = element.x;
                lp.topMargin = element.y;
            this.setLayoutParams(lp);
        }


        /**
         * Draws background and icon images and text.
         * @param canvas
         */
        @Override // View
        protected final void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            // Draw background image
            if (backgroundDrawable != null) {
                // bgX is shifted when the button grows leftwards or is centered, so the image
                // stays in place.
                backgroundDrawable.setBounds(
                    bgX,
                    bgY,
                    bgX + buttonW,
                    bgY + buttonH);
                backgroundDrawable.draw(canvas);
            }

            // Draw icon
            if (iconDrawable != null) {
                iconDrawable.setBounds(
                        element.imgX,
                        element.imgY, 
                        element.imgX + element.imgW,
                        element.imgY + element.imgH);
                iconDrawable.draw(canvas);
            }

            // Draw text
            if (text != null) {
                paint.setColor(textColor);
                // The text is cut with an ellipsis at the end to the view's current width, on
                // every draw.
                canvas.drawText(
                        TextUtils.ellipsize(text, paint, getWidth(), TextUtils.TruncateAt.END).toString(),
                        textX, 
                        textY,
                        paint);
            }
        }
    } // end subclass


    /**
     * Applies the given state to the button view
     * @param newState
     */
    @Override // GuiBaseView
    public void doFormattingForGuiState(GuiState newState) {
            view.setState(newState);
    }


    /**
     * Reapplies the current state, reloading missing images.
     */
    @Override // GuiBaseView
    public void updateImages() {
        // This relies on setState reloading missing drawables. If no state is current, setState
        // logs an error and returns.
        view.setState(view.currentState);
    }

    /**
     * Releases the background and icon images.
     */
    @Override // GuiBaseView
    public void freeImages() {
        // Only the references are dropped. The next updateImages reloads them.
        view.backgroundDrawable = null;
        view.iconDrawable = null;
    }


    /**
     * Sets the formatted button text and redraws the view.
     * 
     * @param newState
     * @param newText
     */
    @Override // GuiBaseView
    public void setTextString(String newState, String newText) {
        // This bypasses setState, so text size and position are not recomputed. Unlike
        // postInvalidate, invalidate must run on the UI thread.
        view.text = Utils.formatText(newState, newText);
        // A value found in a symbol table also shows the symbol's image as the icon.
        if (view.text != null && newText != null && newText.contains("%st:")) {
            GuiSymbol symbol = element.root.getSymbolInTable(newText, (int) Double.parseDouble(newState.replaceAll("[^-?\\d.]", "")));
            view.iconDrawable = ResourceCache.getInstance().getBitmapDrawable(symbol.imageName, element.imgW, element.imgH, Button.this);
        }
        view.invalidate();
    }

}
