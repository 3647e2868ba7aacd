package no.torsadex.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.crashlytics.android.Crashlytics;

import no.torsadex.Global;
import no.torsadex.smartly.R;

/**
 * Start screen. It forwards to login when stored credentials exist and closes when a child returns
 * RESULT_FIRST_USER.
 */
public class TorsadexActivity extends BaseActivity {
    /** Set when the user left the login screen with back, so that it is not opened again at once. */
    private boolean loginLeft;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Crashlytics.start(this);
        setContentView(R.layout.layout_start);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume. With server address, token and secret all present, login opens
        // again, unless a returned RESULT_FIRST_USER has already finished this activity or the user
        // has just left login with back.
        if (!loginLeft && !TextUtils.isEmpty(Global.getUser().serverAddress) && !TextUtils.isEmpty(Global.getUser().token) && !TextUtils.isEmpty(Global.getUser().secret)) {
            // in case user is logged in
            Intent intent = new Intent(TorsadexActivity.this, TorsadexLoginActivity.class);
            startActivityForResult(intent, 1);
        }
        loginLeft = false;
    }

    /**
     * The signature matches a layout android:onClick handler.
     */
    public void viewClicked(View view) {
        if (view.getId() == R.id.btn_goto_login) {
            Intent intent = new Intent(TorsadexActivity.this, TorsadexLoginActivity.class);
            startActivityForResult(intent, 1);
        } else if (view.getId() == R.id.btn_goto_gwsearch) {
            Intent intent = new Intent(TorsadexActivity.this, GatewaySearchActivity.class);
            startActivity(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any request code counts here. RESULT_FIRST_USER from any child closes the start screen.
        if (resultCode == RESULT_FIRST_USER) {
            finish();
        }
        loginLeft = requestCode == 1 && resultCode == RESULT_CANCELED;
    }
}
