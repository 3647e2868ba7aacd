/*
 * Common base for the app's activities. In onCreate it adjusts display density for two specific
 * device models before subclasses inflate layouts, and it applies the app's fonts to the text
 * views each time a layout resource is set. It registers the resumed activity in Global and clears
 * that entry on pause or destroy. It also offers toast helpers, including a progress toast that a
 * timer keeps on screen until it is hidden or times out.
 */
package no.torsadex.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import no.torsadex.Debugger;
import no.torsadex.Global;
import no.torsadex.handlers.DoorbellHandler;
import no.torsadex.smartly.R;
import no.torsadex.smartly.utils.ResourceCache;

public class BaseActivity extends FeatureSpecificBaseActivity {

    public static final int REQUEST_CODE_USER_INFO         = 2;
    public static final int REQUEST_CODE_GUI_ACTIVITY      = 3;
    public static final int REQUEST_CODE_WEB_ACTIVITY      = 4;
    public static final int REQUEST_CODE_PROJECT_SELECTION = 5;

    /**
     * Name of the preference file and the keys inside it; Utils.getDeviceName and
     * Utils.setDeviceName read and write PREFS_DEVICE_NAME in this file.
     */
    public static final String SHARED_PREFERENCES = "sharedPrefs";
    public static final String PREFS_LAST_FW_CHECK = "lastFWCheck";
    public static final String PREFS_MIC_GAIN      = "micGain";
    public static final String PREFS_DEVICE_NAME   = "deviceName";
    public static final float ROWHEIGHT_160DPI = 64;

    /**
     * showToast and makeLongToast share toast, so a new message cancels whichever one is showing;
     * progressToast is used only by the progress helpers.
     */
    private Toast toast;
    private Toast progressToast;
    /**
     * Shared by the timer in showProgressToast and by hideProgressToast: clearing progressActive
     * makes the next tick cancel the timer.
     */
    CountDownTimer progressTimer;
    boolean progressActive;
    private final int maxRetries = 10;
    private final int retryDelay = 5;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fixes density settings for devices that require it
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        Configuration configuration = getResources().getConfiguration();

        // fix stays true only when one of the two device checks matched, so all other devices keep
        // their own configuration.
        boolean fix = true;

        if (Build.MANUFACTURER.equals("2N") && Build.MODEL.equals("IndoorTouch")) {
            displayMetrics.ydpi = 160;
            displayMetrics.xdpi = 160;
        }
        else if (Build.MANUFACTURER.equals("Electrocompaniet") && Build.MODEL.equals("SHD_MX6SL")) {
            // This model also gets density 1 and 160 dpi, so one dp equals one pixel; the model
            // above only gets its x and y dpi set.
            displayMetrics.scaledDensity = 1;
            displayMetrics.density = 1;
            configuration.densityDpi = 160;
            displayMetrics.densityDpi = 160;
            displayMetrics.ydpi = 160;
            displayMetrics.xdpi = 160;
        }
        else {
            fix = false;
        }

        // Update configuration so that density settings take effect
        if (fix)
            getResources().updateConfiguration(configuration, displayMetrics);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if ("HomeControl".startsWith("SmartlyPanel") && (Build.MODEL.equals("SHD_MX6SL") || Build.MODEL.equals("SHD_MX6DL"))) {
                lockOrientation(Configuration.ORIENTATION_PORTRAIT);
        }

        // From here on, Global reports this activity as current until it pauses or is destroyed.
        Global.setCurrentActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        clearCurrentActivity();
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onDestroy() {
        clearCurrentActivity();
        super.onDestroy();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if ("HomeControl".startsWith("SmartlyPanel"))
            DoorbellHandler.getInstance().processKeyEvent(event);

        // Normal key dispatch continues whether or not the doorbell handler saw the event.
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

        // Set custom typeface for textviews
        overrideFonts(findViewById(android.R.id.content));
    }

    /**
     * Clears Global's current activity only if it is still this instance, so an activity that
     * registered later stays registered.
     */
    private void clearCurrentActivity() {
        if (equals(Global.getCurrentActivity())) {
            Global.setCurrentActivity(null);
        }
    }

    /**
     * If no app handles ACTION_VIEW for the URL, the failure is logged and the app does not crash.
     */
    protected void openBrowserWithUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

        try {
            startActivity(intent);
        }
        catch (Exception e) {
            Debugger.e("activity", "Unable to open browser for " + url);
        }
    }

    /**
     * Shows a short toast at the top right and shows it again on each one-second tick, so it stays
     * up for timeout milliseconds, e.g. about ten seconds for 10000. A new call replaces the
     * earlier timer and toast.
     */
    public void showProgressToast(String message, long timeout) {
        // Cancels existing progress timer and stops timeout for progress
        if (progressTimer != null) {
            progressTimer.cancel();
        }

        // Resets toast
        if (progressToast != null) {
            progressToast.cancel();
        }

        progressToast = new Toast(this);
        View progress = getLayoutInflater().inflate(R.layout.progress_toast, null);
        TextView progressTitle = (TextView) progress.findViewById(R.id.progressLabel);
        progressTitle.setText(message);
        progressToast.setView(progress);
        progressToast.setDuration(Toast.LENGTH_SHORT);
        progressToast.setGravity(Gravity.TOP | Gravity.RIGHT, -5, 10);
        progressToast.show();

        progressActive = true;
        progressTimer = new CountDownTimer(timeout, 1000) {
            @Override
            public final void onTick(long millisUntilFinished) {
                if (progressActive) {
                    progressToast.show();
                }
                else {
                    cancel();
                }
            }

            @Override
            public final void onFinish() {
                // The flag is read before hideProgressToast clears it, so the timeout message
                // appears only when nothing hid the toast first.
                boolean wasActive = progressActive;
                hideProgressToast();
                if (wasActive) {
                    showToast(getString(R.string.alarm_progress_timeout), 2000L);
                }
            }
        }.start();
    }

    /**
     * Can be called even when no progress toast is showing; the timer is stopped on its next tick,
     * not here.
     */
    public void hideProgressToast() {
        progressActive = false; // Stops the timer from showing the toast again
        if (progressToast != null) {
            progressToast.cancel();
        }
    }

    /**
     * Posts to the UI thread, so it may be called from any thread. The toast lasts
     * Toast.LENGTH_LONG; a positive duration in milliseconds cancels it earlier, while zero or
     * less leaves the full length.
     */
    public void showToast(final String message, final long duration) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (toast != null) {
                    toast.cancel();
                }

                // The delayed runnable cancels this local newToast, so a later toast stored in the
                // field is not cut short by this one's timer.
                Toast newToast = Toast.makeText(BaseActivity.this, message, Toast.LENGTH_LONG);
                toast = newToast;
                toast.setGravity(Gravity.TOP | Gravity.RIGHT, -5, 10);
                newToast.show();

                if (duration > 0) {
                    final Handler toastHandler = new Handler();
                    toastHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            newToast.cancel();
                        }
                    }, duration);
                }
            }
        });
    }

    public DisplayMetrics getDisplayMetrics() {
        return getResources().getDisplayMetrics();
    }

    /**
     * Unlike showToast, this runs on the caller's thread and is centred vertically.
     */
    public void makeLongToast(String message) {
        if (toast != null)
            toast.cancel();

        toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.show();
    }

    /**
     * Walks the view tree depth-first and gives each TextView, including its subclasses, the
     * regular or bold font from ResourceCache, depending on whether its current typeface is bold;
     * other leaf views are left as they are. Each recursive call catches its own exceptions, so
     * one failing text view does not stop the rest.
     */
    public static void overrideFonts(final View v) {
        try {
            if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) v;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    View child = vg.getChildAt(i);
                    overrideFonts(child);
                }
            } else if (v instanceof TextView) {
                TextView textView = ((TextView) v);
                boolean isBold = (textView.getTypeface() != null) && textView.getTypeface().isBold();
                Typeface fontToSet = ResourceCache.getInstance().getFont(isBold ? ResourceCache.FontWeight.BOLD : ResourceCache.FontWeight.REGULAR);
                // The subpixel and anti-alias flags are added to the existing paint flags and do
                // not replace them.
                textView.setPaintFlags(textView.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
                textView.setTypeface(fontToSet);
            }
        }
        catch (Exception e) {
            Debugger.e(e, "Unable to set typeface for textview");
        }
    }

    /**
     * Starts the demo or settings screen for those two button ids; any other view id does nothing,
     * and a failed start is logged.
     */
    public void startActivityClicked(View target) {
        Intent start = null;

        if (target.getId() == R.id.btn_demo) {
            start = new Intent(BaseActivity.this, StartDemoActivity.class);

        } else if (target.getId() == R.id.btn_settings) {
            start = new Intent(BaseActivity.this, SettingsActivity.class);
        }

        if (start != null) {
            try {
                startActivity(start);
            } catch (Exception e) {
                Debugger.e(e, "Unable to start activity for intent " + start);
            }
        }
    }

    /**
     * Landscape gives sensor landscape and any other value gives sensor portrait, so the device
     * can still flip between the two directions of the chosen orientation.
     */
    public void lockOrientation(int orientation) {
        if (Configuration.ORIENTATION_LANDSCAPE == orientation)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }
}
