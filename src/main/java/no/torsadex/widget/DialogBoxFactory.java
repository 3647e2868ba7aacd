/*
 * Builds standard dialogs without showing them: an alert whose only OK button closes it, an
 * indeterminate spinner, and a horizontal progress bar. Callers must call show() on the result
 * and, for the bar, advance its progress themselves.
 */
package no.torsadex.widget;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;

import no.torsadex.smartly.R;

public class DialogBoxFactory {

	public static AlertDialog okDialog(Context context, String message, String title) {
		// A null click listener means OK does nothing beyond closing the dialog.
		return new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(R.string.OK, null).create();
	}
	
	public static AlertDialog okDialog(Context context, int messageId, int titleId) {
		return new AlertDialog.Builder(context).setTitle(titleId).setMessage(messageId).setPositiveButton(R.string.OK, null).create();
	}

	
	public static ProgressDialog spinDialog(Context context, String title, String message) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		
		return dialog;
	}
	
	public static ProgressDialog progressBar(Context context, String title, String message, int max) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// The bar starts empty and fills from 0 up to max as the caller updates it.
		dialog.setProgress(0);
		dialog.setMax(max);
		dialog.setTitle(title);
		dialog.setMessage(message);
		
		return dialog;
	}
}
