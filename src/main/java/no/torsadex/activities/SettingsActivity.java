/*
 * Bare activity that only runs the default creation and declares the noNetwork extra key.
 */
package no.torsadex.activities;

import android.app.Activity;
import android.os.Bundle;

public class SettingsActivity extends Activity {
	public static final String EXTRA_NO_NETWORK = "noNetwork";
	
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
	}
}
