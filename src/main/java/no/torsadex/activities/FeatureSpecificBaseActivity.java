/*
 * Base for the app's activities: it places phone calls, logging the failure when no activity
 * handles the call intent, and it has service and SIP logout hooks that do nothing unless
 * overridden.
 */
package no.torsadex.activities;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import no.torsadex.Debugger;

public class FeatureSpecificBaseActivity extends FragmentActivity {
    public void placePhoneCall(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_CALL, uri);

        try {
            startActivity(intent);
        }
        catch (Exception e) {
            Debugger.e("webview", "No activity found matching " + uri);
        }
    }

    public void runService() {
        // No-op by default
    }

    public void logoutSip() {
        // No-op by default
    }
}
