/*
 * Routes log messages through scope filters to Android's Logcat under one tag, and reports
 * throwables to Crashlytics. Each level (v, i, d, w, e) comes in two forms. The string-scope form
 * prefixes the text with <scope>. The object form picks the scope from the object's type in
 * scopeEnabledFor and prefixes the class's simple name. Every Logcat write is gated by
 * scopeEnabled, which returns false for any scope, so only the Crashlytics calls in e(Throwable,
 * String) take effect.
 */
package no.torsadex;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;

import no.torsadex.activities.Gui2Activity;
import no.torsadex.com.Com;
import no.torsadex.com.Tcp;
import no.torsadex.download.DownloadOrder;
import no.torsadex.download.FileDownloadHandler;
import no.torsadex.gui.GuiBase;
import no.torsadex.gui.drawing.GuiBaseView;
import no.torsadex.gui.drawing.GuiImageView;
import no.torsadex.gui.drawing.GuiLabelView;
import no.torsadex.smartly.BuildConfig;

public class Debugger
{
    /**
     * One Logcat tag is shared by every level, so the scope travels inside the message text rather
     * than in the tag.
     */
    public static final String TAG = "Smartly";
    public static final String CRASHLOG_PROJECT_ID = "project_id";
    public static final String CRASHLOG_GUI_ID = "gui_id";

    public static final boolean DEBUG = false;
    public static final int DEBUG_BGCOLOR_ELEMENT = 0x55aa0000;
    public static final int DEBUG_BGCOLOR_IMAGE = 0x550000aa;
    public static final int DEBUG_BGCOLOR_PANEL = 0xff00aaaa;
    public static final int DEBUG_BGCOLOR_PAGE = 0x66aa000a;

    /**
     * Arrays.asList gives a fixed-size list backed by the split array, so add and remove on it
     * throw.
     */
    public static final List<String> debugScopes = Arrays.asList(BuildConfig.DEBUG_SCOPES.split(","));

    public static void v(String scope, String msg)
    {
        if (scopeEnabled(scope))
            Log.v(TAG, "<"+scope+"> " + msg);
    }

    public static void v(Object scopeObject, String msg)
    {
        if (scopeEnabledFor(scopeObject))
        {
            Log.v(TAG, scopeObject.getClass().getSimpleName() + " - " + msg);
        }
    }


    public static void i(String scope, String msg)
    {
        if (scopeEnabled(scope))
            Log.i(TAG, "<"+scope+"> " + msg);
    }

    public static void i(Object scopeObject, String msg)
    {
        if (scopeEnabledFor(scopeObject))
        {
            Log.i(TAG, scopeObject.getClass().getSimpleName() + " - " + msg);
        }
    }


    public static void d(String scope, String msg)
    {
        if (scopeEnabled(scope))
            Log.d(TAG, "<"+scope+"> " + msg);
    }

    public static void d(Object scopeObject, String msg)
    {
        if (scopeEnabledFor(scopeObject))
        {
            Log.d(TAG, scopeObject.getClass().getSimpleName() + " - " + msg);
        }
    }


    /**
     * Shorthand for debug output in the default scope, the same scope that scopeEnabledFor falls
     * back to for unmatched objects.
     */
    public static void s(String msg)
    {
        d("default", msg);
    }

    public static void scope(String scope, String msg)
    {
        d(scope, msg);
    }


    public static void w(String scope, String msg)
    {
        if (scopeEnabled(scope))
            Log.w(TAG, "<"+scope+"> " + msg);
    }

    public static void w(Object scopeObject, String msg)
    {
        if (scopeEnabledFor(scopeObject))
        {
            String className = scopeObject.getClass().getSimpleName();
            Log.w(TAG, (className + " - " + msg));
        }
    }


    public static void e(String scope, String msg)
    {
        if (scopeEnabled(scope))
            Log.e(TAG, "<"+scope+"> " + msg);
    }

    public static void e(Object scopeObject, String msg)
    {
        if (scopeEnabledFor(scopeObject))
        {
            Log.e(TAG, scopeObject.getClass().getSimpleName() + " - " + msg);
        }
    }

    /**
     * Crashlytics receives the message and the exception unconditionally, before and regardless of
     * the scope check.
     */
    public static void e(Throwable ex, String msg)
    {
        Crashlytics.log(msg);
        Crashlytics.logException(ex);
        if (scopeEnabled("throwable"))
        {
            // The stack trace is rendered into a string so it can go into one Logcat entry;
            // printStackTrace below writes it a second time to standard error.
            StringWriter sw = new StringWriter();
            ex.printStackTrace(new PrintWriter(sw));
            Log.e(TAG, "<throwable> " + msg + ": \n" + sw.toString());
            ex.printStackTrace();
        }
    }

    /**
     * This is the single gate for every Logcat write in this class; it ignores its argument and
     * returns false.
     */
    public static boolean scopeEnabled(String scope)
    {
        return false;
    }

    /**
     * Checks run top to bottom and the first matching type wins; an object matching none,
     * including null, maps to the default scope. For example, a Tcp object that also extended Com
     * would resolve to com, not tcp. The boxed Boolean is unboxed at each call site.
     */
    private static Boolean scopeEnabledFor(Object scopeObject)
    {
        if(scopeObject instanceof Com) return scopeEnabled("com");
        if(scopeObject instanceof DownloadOrder || scopeObject instanceof FileDownloadHandler) return scopeEnabled("download");
        if (scopeObject instanceof GuiBaseView || scopeObject instanceof GuiBase || scopeObject instanceof GuiImageView || scopeObject instanceof GuiLabelView) return scopeEnabled("gui");
        if(scopeObject instanceof Gui2Activity) return scopeEnabled("guiactivity");
        if(scopeObject instanceof Tcp) return scopeEnabled("tcp");
        if(scopeObject instanceof Throwable) return  scopeEnabled("throwable");
        return scopeEnabled("default");
    }
}
