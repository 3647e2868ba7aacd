/*
 * Holds a process-wide singleton that shares the application context, the current activity, the
 * file handler, the lazily loaded user and the web-service client through static accessors.
 * initInstance must run before the instance accessors, since they all dereference the instance it
 * creates. For panel build flavors it also prepares the device. It keeps the stored microphone
 * gain, sets Wi-Fi to never sleep, acquires a Wi-Fi lock and calls cleanDownloadDir on a
 * FirmwareManager.
 */
package no.torsadex;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import com.crashlytics.android.Crashlytics;

import java.nio.charset.Charset;
import java.util.Calendar;

import no.torsadex.activities.BaseActivity;
import no.torsadex.com.TorsadexWebServiceCom;
import no.torsadex.data.User;
import no.torsadex.firmwareupdate.FirmwareManager;
import no.torsadex.smartly.BuildConfig;
import no.torsadex.smartly.R;

public class Global
{
    public static final Charset CHARSET = Charset.forName("UTF-8");
    /**
     * Cached for getUtcOffset and replaced once it is more than a minute old.
     */
    private static Calendar calendar = null;
    public static String DEFAULT_SERVER;
    /**
     * 3652 days is ten 365-day years plus two leap days: 86,400 × 3652 = 315,532,800 seconds,
     * which still fits the int arithmetic on the right-hand side.
     */
    public static final long TEN_YEARS_SECONDS = 60*60*24*3652;

    /**
     * Set by activities through setCurrentActivity; while it is non-null, getContext returns it
     * instead of the application context.
     */
    private BaseActivity currentActivity;
    private static Global instance;
    private Context context;
    private User user;
    private FileHandler fileHandler;
    private TorsadexWebServiceCom webServiceCom;

    public static BaseActivity getCurrentActivity() {
        return instance.currentActivity;
    }

    public static void setCurrentActivity(BaseActivity activity) { instance.currentActivity =  activity;}

    public static void initInstance(Context context)
    {
        // The instance and its context are assigned first because the later steps call
        // Global.getContext(), which reads them.
        instance = new Global();
        instance.context = context;
        instance.fileHandler = new FileHandler(context);
        DEFAULT_SERVER = context.getString(R.string.unity_server);
        if (BuildConfig.FLAVOR.startsWith("SmartlyPanel")) {
            if (Build.MODEL.equals("SHD_MX6SL") || Build.MODEL.equals("SHD_MX6DL")) {
                SharedPreferences settings = context.getSharedPreferences(BaseActivity.SHARED_PREFERENCES, Context.MODE_PRIVATE);
                // Reads the stored gain, defaulting to -2.1, and writes it back so the key is
                // present from then on.
                float gain = settings.getFloat("micGain", -2.1F);
                SharedPreferences.Editor editor = settings.edit();
                editor.putFloat("micGain", gain);
                editor.apply();
            }

            // Set the wifi sleep policy to never sleep, and acquire a wifi lock
            // to keep the wifi awake.
            try {
                // Writing global settings needs a system-level permission, so a failure is caught
                // and logged and start-up continues.
                Settings.Global.putInt(Global.getContext().getContentResolver(), Settings.Global.WIFI_SLEEP_POLICY, Settings.Global.WIFI_SLEEP_POLICY_NEVER);
            } catch(Exception e) {
                Debugger.e("default", "Couldn't set wifi setting: " + e.getMessage());
            }

            // getSystemService can return null, so the lock is only taken when a WifiManager is
            // available.
            WifiManager wifiManager = (WifiManager)Global.getContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "no.torsadex.homecontrol").acquire();
            }

            FirmwareManager fw = new FirmwareManager(context);
            fw.cleanDownloadDir();
        }
    }

    public static long getUtcOffset() {
        // A new Calendar is taken when none exists or the cached one is more than 60,000 ms old,
        // so a DST change shows up within about a minute.
        if(calendar == null || ((System.currentTimeMillis() - calendar.getTimeInMillis()) > (1000 * 60)))
            calendar = Calendar.getInstance();
        // Both offsets are in milliseconds; for example, UTC+1 during summer time gives 3,600,000
        // + 3,600,000 = 7,200,000.
        return calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET);
    }
    public static Context getContext() {return instance.currentActivity != null ? instance.currentActivity : instance.context;}
    public static SharedPreferences getPreferences() { return instance.context.getSharedPreferences("prefs", Context.MODE_PRIVATE);}
    public static String getString(int resId) { return instance.context.getString(resId); }
    /**
     * The user is loaded from file once and cached. A null result from loadUserFromFile yields a
     * fresh User, and the Crashlytics identity is set only for a user read from file.
     */
    public static User getUser(){
        if( instance.user == null) {
            instance.user = instance.fileHandler.loadUserFromFile();
            if(instance.user == null)
                instance.user = new User();
            else {
                Crashlytics.setUserIdentifier(instance.user.id);
                Crashlytics.setUserEmail(instance.user.eMail);
                Crashlytics.setUserName(instance.user.name);
            }
        }
        return instance.user;
    }
    public static FileHandler getFh() { return instance.fileHandler;}

    /**
     * Created on the first request and reused afterwards.
     */
    public static TorsadexWebServiceCom getWebServiceCom()
    {
        if (instance.webServiceCom == null)
            instance.webServiceCom = new TorsadexWebServiceCom();
        return instance.webServiceCom;
    }
}
