/*
 * Builds the TextView for an element's label inside the parent's RelativeLayout, using a rotated
 * variant for vertical elements. The text comes from the element text, or the current user's name,
 * or a formatted local time, and then has formatting control sequences stripped. HtmlText elements
 * get clickable links. Text is sized to fit the element's text area. updateGuiState and setText
 * later change text, colour, alignment and font.
 */
package no.torsadex.gui.drawing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import no.torsadex.Debugger;
import no.torsadex.Global;
import no.torsadex.Utils;
import no.torsadex.gui.GuiBase;
import no.torsadex.gui.GuiElement;
import no.torsadex.gui.GuiState;
import no.torsadex.gui.GuiText;
import no.torsadex.smartly.R;
import no.torsadex.smartly.utils.ResourceCache;

public class GuiLabelView {

	public GuiBaseView parentGuiBaseView;
	public TextView textView;

	/**
	 * URL states always get the hyperlink colour; a textColor of 0 on a non-URL state leaves the
	 * colour unchanged. A nonzero alignment also sets the gravity of the parent's content view,
	 * which must be a RelativeLayout.
	 */
	public void updateGuiState(GuiState guiState) {
		if (textView != null) {
			if (guiState.text != null) {
				setText(guiState.text);
			}
			if (guiState.textInformation.textColor != 0 || guiState.textInformation.isUrl) {
				int color;
				if (guiState.textInformation.isUrl) {
					color = Global.getContext().getResources().getColor(R.color.hyperlink);
					textView.setTextColor(color);
				} else {
					color = guiState.textInformation.textColor;
					textView.setTextColor(color);
				}
			}
			if (guiState.textInformation.textAlign != 0) {
				int gravity = toGravity(guiState.textInformation.textAlign);
				textView.setGravity(gravity);
				((RelativeLayout)parentGuiBaseView.contentView).setGravity(gravity);
			}
			textView.setTypeface(ResourceCache.getInstance().getFont(guiState.textInformation.isTextBold ? ResourceCache.FontWeight.BOLD : ResourceCache.FontWeight.REGULAR));
		}
	}
	
	/**
	 * The text is posted to the UI thread, so a getText right after this call can still return the
	 * old text.
	 */
	public void setText(final String text) {
		parentGuiBaseView.guiBase.root.getGuiActivity().runOnUiThread(new Runnable() {
			public void run() {
				textView.setText(text);
			}
		});
	}
	
	public String getText() {
		return textView.getText().toString();
	}
	
	/**
	 * Each alignment flag adds its Gravity bit; for example ALIGN_LEFT|ALIGN_VCENTER gives
	 * LEFT|CENTER_VERTICAL, and 0 gives 0.
	 */
	private static int toGravity(int textAlign) {
		int gravity = 0;
		if ((GuiText.ALIGN_LEFT & textAlign) != 0) {
			gravity |= Gravity.LEFT;
		}
		if ((GuiText.ALIGN_HCENTER & textAlign) != 0) {
			gravity |= Gravity.CENTER_HORIZONTAL;
		}
		if ((GuiText.ALIGN_RIGHT & textAlign) != 0) {
			gravity |= Gravity.RIGHT;
		}
		if ((GuiText.ALIGN_TOP & textAlign) != 0) {
			gravity |= Gravity.TOP;
		}
		if ((GuiText.ALIGN_VCENTER & textAlign) != 0) {
			gravity |= Gravity.CENTER_VERTICAL;
		}
		if ((GuiText.ALIGN_BOTTOM & textAlign) != 0) {
			gravity |= Gravity.BOTTOM;
		}
		return gravity;
	}

	
	public GuiLabelView(GuiBaseView parentGuiBaseView) {
		this.parentGuiBaseView = parentGuiBaseView;
		textView = null;
		GuiElement gui = (GuiElement)parentGuiBaseView.guiBase;
		if (gui.vertical) {
			textView = new VerticalTextView(gui.root.getGuiActivity());
		} else {
			textView = new TextView(gui.root.getGuiActivity());
		}
		textView.setTextColor(0xFFFFFFFF);
		textView.setPaintFlags(textView.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
		textView.setSingleLine();
		textView.setEllipsize(TextUtils.TruncateAt.END);

		// Calculate text alignment
		int gravity = toGravity(gui.textInformation.textAlign);

		// Set text
		String text = gui.text != null ? gui.text : "";
		// "curuser" replaces the text with the user's name. Otherwise every DATE state, or DEFAULT
		// state when matchId is "curtime", overwrites the text, so the last matching state wins.
		if ("curuser".equals(gui.matchId)) {
			text = Global.getUser().name;
		} else {
			for (GuiState guiState: gui.stateList) {
				if (guiState.matchType == GuiState.EnumGuiStateMatchType.DATE || (guiState.matchType == GuiState.EnumGuiStateMatchType.DEFAULT && "curtime".equals(gui.matchId))) {
					Debugger.d("gui.drawing", "Found date state or curtime matchId, format=" + guiState.textInformation.textFormat);
					// Local time in seconds since 1980-01-01
					text = Utils.formatText(String.valueOf((System.currentTimeMillis()+Global.getUtcOffset())/1000L-Global.TEN_YEARS_SECONDS), guiState.textInformation.textFormat);
				}
			}
		}
		
		Debugger.d("gui.drawing", "text area:" + gui.textInformation.textX + ":" + gui.textInformation.textY + ", " + gui.textInformation.textW + "x" + gui.textInformation.textH + ", vertical=" + gui.vertical);

		// Removes %st: and %f followed by digits, and %t[...] up to the first closing bracket;
		// "%f2Temp%st:3" becomes "Temp".
		if (text.contains("%")) {
			// There's some formatting in this text; remove any control sequences
			text = text.replaceAll("%st:\\d+", "");
			text = text.replaceAll("%f\\d+", "");
			text = text.replaceAll("%t\\[.+?\\]", "");
		}
		
		if (gui.elementType == GuiBase.EnumGuiElementType.HtmlText) {
			// Prefix links without a scheme with http://
			text = text.replaceAll("href=\"(?!https?://)(\\S+)\"", "href=\"http://$1\"");
			Spannable sp = (Spannable) Html.fromHtml(text);
			URLSpan[] urls = sp.getSpans(0, sp.length(), URLSpan.class);
			// Each link gets an UnderlineSpan whose updateDrawState turns underlining off after
			// the superclass turns it on.
			for (URLSpan span : urls) {
				sp.setSpan(new UnderlineSpan() {									
					@Override
					public void updateDrawState(TextPaint tp) {
						super.updateDrawState(tp);
						tp.setUnderlineText(false);
					}
				}, sp.getSpanStart(span), sp.getSpanEnd(span), 0);
			}	
			textView.setText(sp);
			textView.setMovementMethod(LinkMovementMethod.getInstance());
			textView.setLinkTextColor(gui.root.getGuiActivity().getResources().getColor(R.color.hyperlink));
		} else {
			textView.setText(text);
		}

		Typeface typeface = ResourceCache.getInstance().getFont(gui.textInformation.isTextBold ? ResourceCache.FontWeight.BOLD : ResourceCache.FontWeight.REGULAR);
		textView.setTypeface(typeface);
		
		textView.setGravity(gravity);
		
		// The size is fitted to the text actually shown, after stripping and HTML parsing.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, gui.textInformation.getSuitableTextSize(textView.getText().toString(), gui.textInformation.textW, gui.textInformation.textH));
		Debugger.d("gui.drawing", "Text size " + textView.getTextSize() + " for label " + textView.getText());
		// Width and height are swapped for vertical labels, because VerticalTextView rotates its
		// content a quarter turn.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(gui.vertical ? gui.textInformation.textH : gui.textInformation.textW, gui.vertical ? gui.textInformation.textW : gui.textInformation.textH);
		layoutParams.setMargins(gui.textInformation.textX, gui.textInformation.textY, 0, 0);
		Debugger.d("gui.drawing", "Put textview with " + text + " at " + gui.textInformation.textX + ":" + gui.textInformation.textY + ", " + gui.textInformation.textW + "x" + gui.textInformation.textH);

		// A textColor of 0 keeps the white set above.
		if (gui.textInformation.textColor != 0) {
			textView.setTextColor(gui.textInformation.textColor);
		}

		if (Debugger.scopeEnabled("guiinfo")) {
			textView.setBackgroundColor(0x55AA0000);
		}

		((RelativeLayout)parentGuiBaseView.contentView).addView(textView, layoutParams);
	}

	final class VerticalTextView extends TextView {

		public VerticalTextView(Context context) {
			super(context);
		}

		/**
		 * Draws the layout turned 90 degrees clockwise, after shifting right by one line height so
		 * the text stays inside the view; save and restore keep the transform from reaching later
		 * drawing.
		 */
		@Override
		protected final void onDraw(Canvas canvas) {
			TextPaint tp = getPaint();
			tp.setColor(getCurrentTextColor());
			tp.drawableState = getDrawableState();

			canvas.save();
			canvas.translate(tp.descent() - tp.ascent(), 0);
			canvas.rotate(90);
			getLayout().draw(canvas);
			canvas.restore();
		}

	}
}
