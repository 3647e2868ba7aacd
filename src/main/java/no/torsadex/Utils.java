/*
 * Static helpers used across the app: null-safe string checks, clamping, placeholder substitution
 * in URLs, formatting raw values into display text, device naming and identity, hashing, IP
 * address checks, screen orientation locking, and the choice of HTTP client, proxy and list
 * selector drawable. Several helpers read global state through Global, so the user, the current
 * project or the application context must be set up before they are called. The only state Utils
 * keeps itself is the pair of IP patterns, which isIpAddress compiles on first use and then
 * reuses.
 */
package no.torsadex;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.SyncHttpClient;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import no.torsadex.activities.BaseActivity;
import no.torsadex.activities.Gui2Activity;
import no.torsadex.data.Project;
import no.torsadex.gui.GuiSymbol;
import no.torsadex.gui.GuiSymbolTable;
import no.torsadex.smartly.R;

public class Utils {

    /**
     * Both are compiled together by isIpAddress and stay null until its first call with a
     * non-empty string.
     */
    private static Pattern ipv4Pattern = null;
    private static Pattern ipv6Pattern = null;

    public static Boolean StringNotNullOrEmpty(String str) {
        return ((str != null) && (str.length() > 0)) ? true : false;
    }

    public static Boolean IsStringNullOrEmpty(String str) {
        return ((str == null) || (str.length() <= 0)) ? true : false;
    }

    /**
     * The comparison ignores case, so ("ON", "on") is true; a null str gives false, and so does a
     * null val.
     */
    public static Boolean StrNotNullAndEqual(String str, String val) {
        return ((str != null) && str.equalsIgnoreCase(val)) ? true : false;
    }

    public static Boolean isNotNullAndMinLength(String str, int len) {
        return ((str != null) && (str.length() >= len)) ? true : false;
    }

    /**
     * Joins the elements with single spaces, e.g. {"a","b","c"} gives "a b c"; a null array gives
     * the marker "NULL" and an empty one gives "ZERO", so the two cases can be told apart.
     */
    public static String arrayToString(String[] strarr) {
        if (strarr == null)
            return "NULL";

        String retval = "ZERO";

        if (strarr.length > 0) {
            retval = strarr[0];

            for (int i = 1; i < strarr.length; i++)
                retval = retval + " " + strarr[i];
        }
        return retval;
    }

    /**
     * x is first raised to y and then lowered to z, e.g. clamp(15, 0, 10) gives 10 and clamp(-3,
     * 0, 10) gives 0; if y is greater than z, the result is always z.
     */
    public static int clamp(int x, int y, int z) {
        return Math.min(Math.max(x, y), z);
    }

    public static float clamp(float x, float y, float z) {
        return Math.min(Math.max(x, y), z);
    }

    /**
     * <time> becomes the current epoch time in milliseconds, and both spellings of the token and
     * secret placeholders come from the global user, so Global.getUser() must be non-null.
     */
    public static String replaceUrlTokens(String url) {
        String result = url.replace("<time>", String.format( "%d", System.currentTimeMillis()))
                        .replace("<TOKEN>",   Global.getUser().token)
                        .replace("<token>",   Global.getUser().token)
                        .replace("<SECRET>",  Global.getUser().secret)
                        .replace("<secret>",  Global.getUser().secret);

        // <remote> and <local> are replaced only when there is a current project with a master
        // controller; otherwise those placeholders stay in the result unchanged.
        if (Global.getUser().getCurrentProject() != null && Global.getUser().getCurrentProject().getMasterController() != null) {
            result = result.replace("<remote>", Global.getUser().getCurrentProject().getMasterController().publicIp)
                    .replace("<local>", Global.getUser().getCurrentProject().getMasterController().localIp);
        }
        return result;
    }

    /**
     * Chooses one mode by the first code found, in this order: "%st:<n>" looks the value up in
     * symbol table n, "%f" prints it as a decimal number, and "%t" prints it as a date. A null
     * format returns text unchanged. A format with none of these codes, or a failed lookup, gives
     * null.
     */
    public static String formatText(String text, String format) {
        String result = null;

        if (format != null) {
            // Strip all non-digit-non-dot characters
            String digits = format.replaceAll("[^\\d.]", "");

            if (format.toLowerCase().contains("%st:") && digits.length() > 0 && text != null) {
                try {
                    // The table number is parsed as a double and truncated, so "%st:3" selects
                    // table 3.
                    int index = (int) Double.parseDouble(digits);
                    GuiSymbolTable symbolTable = Gui2Activity.getInstance().getRoot().getSymbolTableWithId(index);
                    GuiSymbol symbol = null;
                    // Only digits, dots, '-' and '?' are kept from the value, so "id 7" becomes
                    // "7" and selects symbol 7.
                    String newText = text.replaceAll("[^-?\\d.]", "");

                    double symbolId;
                    try {
                        symbolId = Double.parseDouble(newText);
                    }
                    catch (NumberFormatException e) {
                        Debugger.e(e, "Utils.formatText received invalid symbol table value " + text);
                        // Returning here skips the final log below.
                        return null;
                    }

                    if (symbolTable != null)
                        symbol = symbolTable.getSymbolWithId((int) symbolId);

                    if (symbol != null)
                        result = format.replace("%st:" + index, symbol.text); // symbol.text maybe null
                }
                catch (Exception e) {
                    // Any exception from the lookup returns null without the final log.
                    Debugger.e(e, "LabelView.formatText");
                    return null;
                }
            }
            else if (format.toLowerCase().contains("%f")) {
                // The search is done in lower case, so "%F" also matches.
                int foundIndex = format.toLowerCase().indexOf("%f");
                String r;

                // r is "%f" plus the following digit, read from the original format so its
                // case is kept. "%f2 kW" gives r "%f2" and 2 decimals; "%f kW" gives r "%f" and 2.
                if (foundIndex >= 0 && format.length() > (foundIndex + 2) && Character.isDigit(format.charAt(foundIndex + 2)))
                    r = format.substring(foundIndex, foundIndex + 3);
                else
                    r = format.substring(foundIndex, foundIndex + 2);

                // This is the single digit after %f, or empty when none was given.
                String decimalDigits = r.replaceAll("[^\\d]", "");

                if ((text != null)) {
                    // Commas become dots so that values such as "3,5" parse; this changed text is
                    // what gets returned if parsing still fails.
                    text = text.replace(',', '.');
                    double number;

                    try {
                        number = Double.parseDouble(text);
                    } catch (NumberFormatException ex) {
                        Debugger.e(ex, "LabelView.formatText() unable to parse value " + text + " as double, giving up");
                        return text;
                    }

                    // Example: format "%f1 kW" with text "21,46" gives number 21.46, one decimal,
                    // pattern "%.1f" and the result "21.5 kW", with the decimal mark of the
                    // default locale.
                    int decimals = decimalDigits.isEmpty() ? 2 : Integer.parseInt(decimalDigits);

                    if (decimals < 0 || decimals > 9)
                        decimals = 2;

                    String stringFormat = "%." + decimals + "f";

                    try {
                        // Every occurrence of r in the format is replaced with the same number.
                        result = format.replace(r, String.format(stringFormat, number));
                    } catch (Exception e) {
                        Debugger.e(e, "LabelView.formatText unable to format value " + number + " with format " + stringFormat + ", original string " + format);
                    }
                }
            }
            else if (format.toLowerCase().contains("%t")) {
                try {
                    // Null or non-numeric text throws here and is caught below, which leaves
                    // result null.
                    long time = Long.parseLong(text);

                    // Value is seconds since Jan 1, 1980
                    time += Global.TEN_YEARS_SECONDS;
                    // The same UTC zone is set on the formatter below, so the printed time is in
                    // UTC, not in the device's local zone.
                    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    calendar.setTimeInMillis(time * 1000);

                    // The pattern lies between "%t[" and the first ']', e.g. "Updated %t[HH:mm]"
                    // gives the pattern "HH:mm" and the text "Updated 14:05"; unlike the check
                    // above, this search is case-sensitive. An empty pattern counts as malformed.
                    int openIndex = format.indexOf("%t[");
                    int closeIndex = format.indexOf("]");

                    if (openIndex >= 0 && closeIndex > (openIndex + 3)) {
                        String dateFormat = format.substring(openIndex + 3, closeIndex);
                        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.getDefault());
                        sdf.setTimeZone(calendar.getTimeZone());
                        result = format.substring(0, openIndex) + sdf.format(calendar.getTime()) + format.substring(closeIndex + 1);
                        // When the date starts the text and begins with a letter, that letter is
                        // capitalised, e.g. a lower-case weekday name from the pattern "EEEE".
                        if ((openIndex == 0) && !Character.isDigit(result.charAt(0)))
                            result = Character.toUpperCase(result.charAt(0)) + result.substring(1);
                    } else {
                        Debugger.e("text", "Malformed date format " + format);
                    }
                } catch (Exception e) {
                    Debugger.e(e, "LabelView.formatText failed to set date " + text + " with format " + format);
                }
            }

            // Reached after any branch that failed without returning early, and when the format
            // holds no known code.
            if (result == null) {
                Debugger.e("text", "Unable to format " + format + " with value " + text);
            }
        } else {
            result = text;
        }

        return result;
    }

    /**
     * Returns the name saved by setDeviceName. If none is saved and useBluetooth is false, it
     * falls back to the Bluetooth adapter's name when the BLUETOOTH permission is granted and an
     * adapter exists, and otherwise to Build.PRODUCT. If useBluetooth is true, an unsaved name
     * gives the empty string.
     */
    public static String getDeviceName(boolean useBluetooth) {
        SharedPreferences prefs = Global.getContext().getSharedPreferences(BaseActivity.SHARED_PREFERENCES, Context.MODE_PRIVATE);
        String deviceName = prefs.getString(BaseActivity.PREFS_DEVICE_NAME, "");
        if (TextUtils.isEmpty(deviceName) && !useBluetooth) {
            if (PackageManager.PERMISSION_GRANTED == Global.getContext().checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH)) {
                BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
                if (defaultAdapter != null)
                    deviceName = defaultAdapter.getName();
                else
                    deviceName = Build.PRODUCT;
            } else {
                deviceName = Build.PRODUCT;
            }
        }
        return deviceName;
    }

    public static void setDeviceName(String deviceName) {
        SharedPreferences prefs = Global.getContext().getSharedPreferences(BaseActivity.SHARED_PREFERENCES, Context.MODE_PRIVATE);
        // apply() updates the in-memory preferences at once and writes them to disk in the
        // background.
        prefs.edit().putString(BaseActivity.PREFS_DEVICE_NAME, deviceName).apply();
    }

    public static String getDeviceId() {
        return Settings.Secure.getString(Global.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Hashes the string's bytes in the platform default charset and returns the 32-byte digest as
     * Base64 without line breaks, 44 characters long; gives the empty string if SHA-256 is
     * unavailable.
     */
    public static String sha256(String string) {
        String result = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(string.getBytes());
            result = Base64.encodeToString(digest.digest(), Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            Debugger.e(e, "SHA256 hash not supported");
        }
        return result;
    }

    /**
     * Unlike sha256, this returns lower-case hex: the 16 digest bytes give 32 characters. On
     * failure the stack trace is printed and the empty string is returned.
     */
    public static String md5(String string) {
        String result = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(string.getBytes());
            byte[] bytes = digest.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // Masking with 0xFF reads the byte as unsigned, so -1 becomes "ff" and not
                // "ffffffff"; the loop pads single digits, so 0x0a gives "0a".
                String hex = Integer.toHexString(b & 0xFF);
                while (hex.length() < 2) {
                    hex = '0' + hex;
                }
                sb.append(hex);
            }
            result = sb.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static boolean isIpAddress(String ip) {
        boolean result = false;
        if (!TextUtils.isEmpty(ip)) {
            // Only ipv4Pattern is tested because both fields are assigned in the same block.
            if (null == ipv4Pattern) {
                try {
                    ipv4Pattern = Pattern.compile("(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])", Pattern.CASE_INSENSITIVE);
                    ipv6Pattern = Pattern.compile("([0-9a-f]{1,4}:){7}([0-9a-f]){1,4}", Pattern.CASE_INSENSITIVE);
                } catch (PatternSyntaxException pse) {
                    Debugger.e(pse, "Couldn't compile pattern");
                    return false;
                }
            }
            result = ipv4Pattern.matcher(ip).matches() || ipv6Pattern.matcher(ip).matches();
        }
        return result;
    }

    /**
     * Fixes the activity in the orientation it shows now. Devices differ in their natural
     * orientation, so rotation alone is not enough: the current width and height pick the portrait
     * or landscape variant for each rotation.
     */
    public static void lockOrientation(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();
        int width, height;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            display.getSize(size);
            width = size.x;
            height = size.y;
        } else {
            //noinspection deprecation
            width = display.getWidth();
            //noinspection deprecation
            height = display.getHeight();
        }
        switch (rotation) {
            // Example: a naturally portrait device turned 90 degrees is wider than tall and locks
            // to landscape, while a naturally landscape device at the same rotation is taller than
            // wide and locks to reverse portrait.
            case Surface.ROTATION_90:
                if (width > height)
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                else
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                break;
            case Surface.ROTATION_180:
                if (height > width)
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                else
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;
            case Surface.ROTATION_270:
                if (width > height)
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                else
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case Surface.ROTATION_0:
            default:
                if (height > width)
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                else
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
        }
    }

    public static void unlockOrientation(Activity activity) {
        // Hands the orientation choice back to the system after lockOrientation.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    public static AsyncHttpClient getHttpClient() {
        // AsyncHttpClient delivers its callbacks through the calling thread's Looper, so a thread
        // without one gets a SyncHttpClient, which runs the request on the calling thread.
        return Looper.myLooper() != null ? new AsyncHttpClient() : new SyncHttpClient();
    }

    /**
     * Prefers the master controller's trafficServer when it is set and non-empty, and falls back
     * to the project's fallbackProxy; with no current project the result is null.
     */
    public static String getProxy() {
        String proxy = null;
        Project currentProject = Global.getUser().getCurrentProject();
        if (null != currentProject) {
            if (null != currentProject.getMasterController() && !TextUtils.isEmpty(currentProject.getMasterController().trafficServer))
                proxy = currentProject.getMasterController().trafficServer;
            else
                proxy = currentProject.fallbackProxy;
        }
        return proxy;
    }

    /**
     * Decodes the selection bitmap, scales it with filtering to exactly width by height, and
     * anchors it at the right, centred vertically, within the bounds it is drawn in.
     */
    public static BitmapDrawable getListSelector(Resources resources, int width, int height) {
        Bitmap listSelectionBitmap = BitmapFactory.decodeResource(resources, R.drawable.selector_selected);
        listSelectionBitmap = Bitmap.createScaledBitmap(listSelectionBitmap, width, height, true);
        BitmapDrawable listSelectionDrawable = new BitmapDrawable(resources, listSelectionBitmap);
        listSelectionDrawable.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        return listSelectionDrawable;
    }
}
