/*
 * Numeric PIN entry dialog built from a keypad layout. Digit buttons append to a text field up to
 * maxLength, delete removes the last character, and the OK button appears only once minLength
 * digits are present. OK hands the text to the listener and closes the dialog. The field is masked
 * with '*' through a transformation, and a toggle button removes it to reveal the digits.
 * Construct it, then call show().
 */
package no.torsadex.widget;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import no.torsadex.activities.BaseActivity;
import no.torsadex.smartly.R;

public class PinDialog implements View.OnClickListener {
	Dialog dialog;
	TextView textField;
	PinTransformation transformation;
	/**
	 * When true, the field shows digits in clear text and the toggle button reads hide_password.
	 */
	boolean passwordHidden;
	int minLength, maxLength;
	OnPinEnteredListener listener;
	/**
	 * Array index equals the digit, which onClick relies on to map a button to its character.
	 */
	private final int[] numpadIds = {R.id.numpad_0, R.id.numpad_1, R.id.numpad_2, R.id.numpad_3, R.id.numpad_4, R.id.numpad_5, R.id.numpad_6, R.id.numpad_7, R.id.numpad_8, R.id.numpad_9};
	Button okButton;

	public PinDialog(Context context, int minLength, int maxLength, String subtitle, OnPinEnteredListener listener) {
		View view = View.inflate(context, R.layout.layout_pin_panel, null);

		BaseActivity.overrideFonts(view);

		transformation = new PinTransformation();
		textField = view.findViewById(R.id.pin_textfield);
		textField.setTransformationMethod(transformation);
		((TextView) view.findViewById(R.id.pin_subtitle)).setText(subtitle);

		for (int i = 0; i < numpadIds.length; i++) {
			Button button = view.findViewById(numpadIds[i]);
			button.setOnClickListener(this);
		}
		view.findViewById(R.id.numpad_hide_pwd).setOnClickListener(this);
		view.findViewById(R.id.numpad_del).setOnClickListener(this);
		view.findViewById(R.id.cancelButton).setOnClickListener(this);


		dialog = new Dialog(context, R.style.PinDialog);
		dialog.setContentView(view);

		this.minLength = minLength;
		this.maxLength = maxLength;
		this.listener = listener;
		okButton = view.findViewById(R.id.numpad_ok);
		okButton.setOnClickListener(this);

		// Must run after okButton and minLength are set; with minLength 4 and an empty field OK
		// starts hidden.
		updateOkButton();
	}

	@Override
	public void onClick(View view) {
		if (view.getId() ==  R.id.numpad_hide_pwd) {
			Button showPasswordText = (Button) view;
			passwordHidden = !passwordHidden;
			showPasswordText.setText(passwordHidden ? R.string.hide_password : R.string.show_password);
			// A null transformation displays the raw digits.
			textField.setTransformationMethod(passwordHidden ? null : transformation);
		} else if (view.getId() == R.id.numpad_del) {
			CharSequence currentText = textField.getText();
			if (currentText != null && currentText.length() > 0) {
				textField.setText(currentText.subSequence(0, currentText.length() - 1));
			}
			updateOkButton();
		} else if (view.getId() == R.id.numpad_ok) {
			if (listener != null) {
				// The listener may be null; the dialog closes either way.
				listener.pinEntered(textField.getText().toString());
			}
			this.dismiss();
		} else if (view.getId() ==  R.id.cancelButton) {
			this.dismiss();
		} else {
			for (int i = 0; i < numpadIds.length; i++) {
				if (view.getId() == numpadIds[i]) {
					// For example, index 7 gives '0' + 7 = '7'.
					char buttonChar = (char) ('0' + i);
					// At maxLength further presses are ignored, but the OK state is still
					// refreshed.
					if (textField.getText().length() < maxLength) {
						textField.setText(textField.getText().toString() + buttonChar);
					}
					updateOkButton();
					break;
				}
			}
		}

	}

	private void updateOkButton() {
		// With minLength 4 and "123" entered, length 3 < 4, so OK is made INVISIBLE, keeping its
		// layout space, and disabled.
		boolean allowEnter = textField.getText().length() >= minLength;
		okButton.setVisibility(allowEnter ? View.VISIBLE : View.INVISIBLE);
		okButton.setEnabled(allowEnter);
	}

	public PinDialog show() {
		dialog.show();
		return this;
	}

	public boolean isShowing() {
		return dialog != null && dialog.isShowing();
	}

	public void dismiss() {
		dialog.dismiss();
	}

	final class MaskedText implements CharSequence {

		private CharSequence text;

		public MaskedText(CharSequence text) {
			this.text = text;
		}

		@Override
		public final char charAt(int i) {
			// Every position reads '*', and length() matches the real text, so cursor positions
			// line up with the digits.
			return '*';
		}

		@Override
		public final int length() {
			return text.length();
		}

		@Override
		public final CharSequence subSequence(int start, int end) {
			// Returns the real, unmasked characters of the underlying text.
			return text.subSequence(start, end);
		}
	}

	final class PinTransformation extends PasswordTransformationMethod {
		@Override
		@NonNull
		public final CharSequence getTransformation(CharSequence charSequence, View view) {
			return new MaskedText(charSequence);
		}
	}

	public interface OnPinEnteredListener {
		void pinEntered(String enteredPin);
	}
}
