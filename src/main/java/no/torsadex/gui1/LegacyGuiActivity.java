/*
 * Shows a server-generated HTML control page in a LegacyGuiView and feeds it live data. Once the
 * root layout has a real size, a cached init.html in the preferred GUI directory is loaded; if
 * there is none, the web service generates the page for that size and it is downloaded there
 * behind a cancellable spinner. reloadGui repeats the download when the file is gone or the GUI
 * has a new timestamp. Page scripts request weather through updateWeather, and an hourly task
 * started in onStart refreshes every provider handler until stopTasks runs in onStop. Connection
 * changes and controller TCP messages become JavaScript calls queued on the view.
 */
package no.torsadex.gui1;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;

import org.apache.http.Header;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import no.torsadex.Debugger;
import no.torsadex.Global;
import no.torsadex.Utils;
import no.torsadex.activities.GuiActivity;
import no.torsadex.com.Com;
import no.torsadex.com.TorsadexWebServiceCom;
import no.torsadex.data.ProjectGui;
import no.torsadex.handlers.WeatherHandler;
import no.torsadex.media.mjpeg.MjpegView;
import no.torsadex.services.ComService;
import no.torsadex.smartly.R;
import no.torsadex.widget.DialogBoxFactory;

/**
 * Gui activity class which uses a webview
 */
public class LegacyGuiActivity extends GuiActivity {

    /** The main layout for the activity.*/
    RelativeLayout rootLayout;
    /** The webview responsible for showing the page.*/
    LegacyGuiView webView;

    /** The view for the camera.*/
    MjpegView mjpegView;
    /** Used to show progress when downloading a project.*/
    ProgressDialog downloadDialog;
    /** Download request.*/
    RequestHandle downloadRequest;
    /** Weather forecast handler.*/
    HashMap<String, WeatherHandler> weatherHandlers;
    /** Forecast requests, keyed by weather id.*/
    HashMap<String, ForecastRequest> forecastRequests;
    /** Weather forecast task.*/
    ScheduledFuture forecastTask;
    /** Runs the forecast task; shut down with it in stopTasks.*/
    ScheduledExecutorService forecastExecutor;

    /**
     * Called when the activity is first created.
     * @param savedInstanceState
     *            If the activity is being re-initialized after previously being shut down then this Bundle
     *            contains the data it most recently supplied in onSaveInstanceState(Bundle).<br> Note: Otherwise it is
     *            null.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The view must exist before rootLayout, because the layout's onSizeChanged adds this same
        // instance as its only child.
        webView = new LegacyGuiView(this);

        // setAcceptThirdPartyCookies exists only from API 21, so older devices keep the platform's
        // default cookie behaviour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

        }

        // The page is built for exact pixel dimensions, so loading or downloading waits until the
        // layout reports its size instead of happening directly in onCreate.
        rootLayout = new RelativeLayout(this) {
            @Override
            protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
                // Runs only on a real size change; removeAllViews also drops any camera view added
                // through StartCamera, leaving the web view alone and filling the parent.
                if (oldh != h || oldw != w) {
                    removeAllViews();
                    RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                            LayoutParams.MATCH_PARENT);
                    addView(webView, p);

                    // The presence of init.html decides the path: missing means download, present
                    // means load from disk.
                    File destFile = new File(Global.getUser().getPreferredGui().getGuiDir(), "init.html");
                    if (!destFile.exists()) {
                        // A request still in flight blocks a second download if the size changes
                        // again before it finishes.
                        if (downloadRequest == null) {
                            Uri.Builder uriBuilder = new Uri.Builder();
                            // The server receives the layout size and orientation, e.g. a 1280x800
                            // layout sends width=1280, height=800, horisontal=1, and a 800x1280
                            // one sends horisontal=0; the scheme is chosen for the configured
                            // server address.
                            Uri url = uriBuilder
                                    .scheme(TorsadexWebServiceCom.getWebServiceScheme(Global.getUser().serverAddress))
                                    .authority(Global.getUser().serverAddress)
                                    .path("gui1htmlgenapp/generatehtml.aspx")
                                    .appendQueryParameter("token", Global.getUser().token)
                                    .appendQueryParameter("secret", Global.getUser().secret)
                                    .appendQueryParameter("server", Global.getUser().serverAddress)
                                    .appendQueryParameter("project", Global.getUser().currentProjectId)
                                    .appendQueryParameter("gui", Global.getUser().getPreferredGui().id)
                                    .appendQueryParameter("width", String.valueOf(w))
                                    .appendQueryParameter("height", String.valueOf(h))
                                    .appendQueryParameter("horisontal", w > h ? "1" : "0")
                                    .appendQueryParameter("debug", Debugger.scopeEnabled("gui1html") ? "1" : "0")
                                    .appendQueryParameter("touch", "1")
                                    .appendQueryParameter("dpi", "" + LegacyGuiActivity.this.getDisplayMetrics().densityDpi)
                                    .build();
                            downloadDialog = DialogBoxFactory.spinDialog(LegacyGuiActivity.this, getString(R.string.downloading_file),
                                    getString(R.string.downloading_necessary_file));
                            // Touching outside does not close the spinner; only a cancel (back
                            // key) reaches the listener below and ends the activity.
                            downloadDialog.setCanceledOnTouchOutside(false);
                            downloadDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    new Thread() {
                                        @Override
                                        public void run() {
                                            // Cancels only while a request is pending, then leaves
                                            // the activity with RESULT_CANCELED.
                                            if (downloadRequest != null) {
                                                downloadRequest.cancel(true);
                                                shutDownActivity(RESULT_CANCELED);
                                            }
                                        }
                                    }.start();

                                }
                            });
                            downloadDialog.show();
                            AsyncHttpClient client = Utils.getHttpClient();
                            // Generous two-minute timeout (120000 ms) because the server generates
                            // the page before sending it.
                            client.setTimeout(120000);
                            // The handler streams the response body into init.html, so a finished
                            // download also makes the cached-file branch apply on later size
                            // changes.
                            downloadRequest = client.get(url.toString(), new FileAsyncHttpResponseHandler(destFile) {
                                @Override
                                public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                                    new StringBuilder("Failed to download new GUI: ").append(throwable.getMessage());
                                    // Deleting the partial file keeps a broken page from being
                                    // treated as cached; the activity then closes with
                                    // RESULT_XML_NOT_FOUND.
                                    deleteTargetFile();
                                    dismissDialog(downloadDialog);
                                    downloadRequest = null;
                                    LegacyGuiActivity.this.shutDownActivity(RESULT_XML_NOT_FOUND);
                                }

                                @Override
                                public void onCancel() {
                                    // A cancelled download also removes its partly written file.
                                    deleteTargetFile();
                                }

                                @Override
                                public void onSuccess(int statusCode, Header[] headers, File file) {
                                    // LegacyGuiView.loadUrl starts a fresh page history for this
                                    // file URL; clearHistory then drops the WebView's own back
                                    // list, so back only walks pages reported by NavToPage.
                                    webView.loadUrl(Uri.fromFile(file).toString());
                                    webView.setInitialScale(100);
                                    webView.clearHistory();
                                    dismissDialog(downloadDialog);
                                    downloadRequest = null;
                                    // Marks the preferred GUI's local timestamp after a complete
                                    // download.
                                    Global.getUser().getPreferredGui().updateLocalTimeStamp();
                                }
                            });
                        }
                    } else if (TextUtils.isEmpty(webView.getOriginalUrl())) {
                        // Loads the cached file only while the view has no page yet, so later size
                        // changes keep the current page instead of reloading it.
                        webView.loadUrl(Uri.fromFile(destFile).toString());
                        webView.setInitialScale(100);
                        webView.clearHistory();
                    }
                }
            }
        };

        // Set the rootlayout as the content view
        setContentView(rootLayout);

        // onStart schedules the forecast task only once these maps exist.
        this.weatherHandlers = new HashMap<>();
        this.forecastRequests = new HashMap<>();

    }

    /**
     * Resumes the web view, locks the orientation and removes the cached GUI if a forced download was requested.
     * Without a GUI that fits, the activity closes with RESULT_CANCELED.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // WebView.onResume and onPause need API 11 or later.
        if (webView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.onResume();
        }

        // Lock orientation
        final int currentOrientation = getResources().getConfiguration().orientation;
        // Falls back to the GUI best suited to the current orientation when no preferred one is
        // set, then locks the screen to that GUI's orientation.
        ProjectGui gui = Global.getUser().getPreferredGui();
        if (gui == null) {
            gui = Global.getUser().findBestGui(currentOrientation);
        }
        if (gui != null) {
            lockOrientation(gui.getOrientation());
        } else {
            // Without any usable GUI the activity ends at once with RESULT_CANCELED and the
            // forced-download check below is skipped.
            makeLongToast(getString(R.string.could_not_open_project));
            shutDownActivity(RESULT_CANCELED);
            return;
        }

        Intent i = this.getIntent();
        if (i != null) {
            // Delete the cached GUI so that it is downloaded again
            if (i.getBooleanExtra("key_forceimagedownload", false)) {
                File file = new File(Global.getUser().getPreferredGui().getGuiDir(), "init.html");
                if (file.exists()) {
                    file.delete();
                }
                i.putExtra("key_forceimagedownload", false);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (webView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.onPause();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Initialize communication
        startComService();

        // Schedules only when no task is running, so one executor exists at a time; stopTasks
        // clears forecastTask so the next onStart creates a new one.
        if (this.forecastTask == null && this.weatherHandlers != null) {
            this.forecastExecutor = Executors.newSingleThreadScheduledExecutor();
            long initialDelay = 0L;

            // First run is immediate (delay 0), then every hour on the executor thread; each run
            // asks every provider handler to refresh.
            this.forecastTask = this.forecastExecutor.scheduleAtFixedRate(new Runnable() {
                @Override
                public final void run() {
                    if (weatherHandlers != null) {
                        for (WeatherHandler h : weatherHandlers.values()) {
                            h.updateForecast();
                        }
                    }
                }
            }, initialDelay, 1L, TimeUnit.HOURS);
        }

        // Restarts a camera stream stopped in onStop.
        if (mjpegView != null) {
            mjpegView.restart();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Disconnect communication
        if (ComService.getInstance() != null) {
            // Drops the controller connection while the activity is not visible; onStart starts
            // the com service again.
            ComService.getInstance().disconnect();
        }

        stopTasks();

        if (mjpegView != null) {
            mjpegView.stopPlayback();
        }

        // Closes any open download spinner when the activity stops.
        dismissDialog(downloadDialog);
    }

    /**
     * Reloads the GUI.
     */
    @Override
    public void reloadGui() {
        // Posted to the UI thread because it reads view sizes and shows a dialog.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                File destFile = new File(Global.getUser().getPreferredGui().getGuiDir(), "init.html");
                // Downloads when the cached page is missing or the preferred GUI reports a newer
                // timestamp; otherwise the current page stays.
                if (destFile.exists() == false || Global.getUser().getPreferredGui().hasNewTimeStamp()) {
                    // Unlike onSizeChanged, the size comes from the web view as currently laid
                    // out.
                    int w = webView.getWidth();
                    int h = webView.getHeight();

                    // Same request as in onSizeChanged; an existing init.html is overwritten by
                    // the handler, and a pending request blocks a second one.
                    if (downloadRequest == null) {
                        Uri.Builder uriBuilder = new Uri.Builder();
                        Uri url = uriBuilder
                                .scheme(TorsadexWebServiceCom.getWebServiceScheme(Global.getUser().serverAddress))
                                .authority(Global.getUser().serverAddress)
                                .path("gui1htmlgenapp/generatehtml.aspx")
                                .appendQueryParameter("token", Global.getUser().token)
                                .appendQueryParameter("secret", Global.getUser().secret)
                                .appendQueryParameter("server", Global.getUser().serverAddress)
                                .appendQueryParameter("project", Global.getUser().currentProjectId)
                                .appendQueryParameter("gui", Global.getUser().getPreferredGui().id)
                                .appendQueryParameter("width", String.valueOf(w))
                                .appendQueryParameter("height", String.valueOf(h))
                                .appendQueryParameter("horisontal", w > h ? "1" : "0")
                                .appendQueryParameter("debug", Debugger.scopeEnabled("gui1html") ? "1" : "0")
                                .appendQueryParameter("touch", "1")
                                .appendQueryParameter("dpi", "" + LegacyGuiActivity.this.getDisplayMetrics().densityDpi)
                                .build();
                        downloadDialog = DialogBoxFactory.spinDialog(LegacyGuiActivity.this, getString(R.string.downloading_file),
                                getString(R.string.downloading_necessary_file));
                        downloadDialog.setCanceledOnTouchOutside(false);
                        downloadDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                new Thread() {
                                    @Override
                                    public void run() {
                                        // Cancels only while a request is pending, then ends the
                                        // activity with RESULT_CANCELED.
                                        if (downloadRequest != null) {
                                            downloadRequest.cancel(true);
                                            shutDownActivity(RESULT_CANCELED);
                                        }
                                    }
                                }.start();

                            }
                        });
                        downloadDialog.show();
                        AsyncHttpClient client = Utils.getHttpClient();
                        client.setTimeout(120000);
                        downloadRequest = client.get(url.toString(), new FileAsyncHttpResponseHandler(destFile) {
                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                                new StringBuilder("Failed to download new GUI: ").append(throwable.getMessage());
                                // On failure the partial file is removed and the activity closes
                                // with RESULT_XML_NOT_FOUND.
                                deleteTargetFile();
                                dismissDialog(downloadDialog);
                                downloadRequest = null;
                                LegacyGuiActivity.this.shutDownActivity(RESULT_XML_NOT_FOUND);
                            }

                            @Override
                            public void onCancel() {
                                // A cancelled download removes its partial file.
                                deleteTargetFile();
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, File file) {
                                // Loads the new page with fresh page history and no WebView back
                                // list, then records the GUI's local timestamp.
                                webView.loadUrl(Uri.fromFile(file).toString());
                                webView.setInitialScale(100);
                                webView.clearHistory();
                                dismissDialog(downloadDialog);
                                downloadRequest = null;
                                Global.getUser().getPreferredGui().updateLocalTimeStamp();
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Updates the weather information in the WebView.
     * @param weatherId
     *            The weather id to update.
     * @param provider
     *            The provider to update
     * @param hoursAhead
     *            The number of hours into the future
     */
    final void updateWeather(final String weatherId, final String provider, final int hoursAhead) {
        // One request is kept per weather id, and the first call's provider and hoursAhead are
        // stored; a later call for the same id with other hours still uses the stored value, which
        // newForecastAvailable later replays.
        ForecastRequest fr = this.forecastRequests.get(weatherId);
        if (fr == null) {
            fr = new ForecastRequest(weatherId, provider, hoursAhead);
            this.forecastRequests.put(weatherId, fr);
        }

        // Handlers are shared per provider key, so several weather ids on the same provider reuse
        // one forecast source.
        WeatherHandler handler = this.weatherHandlers.get(provider);
        if (handler == null) {
            handler = new WeatherHandler(provider);
            this.weatherHandlers.put(provider, handler);
        }

        // Target time is now plus hoursAhead hours, e.g. 3 gives now + 10,800,000 ms; the product
        // is int arithmetic, which holds up to 596 hours.
        final Date time = new Date(System.currentTimeMillis() + (fr.hoursAhead * 1000*60*60));

        // Looks for a forecast period that covers the target time; null means none is loaded yet.
        WeatherHandler.ForecastPeriod match = handler.getValidForecast(time);
        if (match != null) {
            SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
            SimpleDateFormat hourFormat = new SimpleDateFormat("HH", Locale.getDefault());
            String timeString = null;
            try {
                timeString = getString(R.string.weatherpage_time, dayFormat.format(match.getValidFrom()),
                        hourFormat.format(match.getValidFrom()), hourFormat.format(match.getValidTo()));
                // Day names in some locales start lowercase, so only the first character is
                // uppercased for display.
                if (Character.isLowerCase(timeString.charAt(0))) {
                    timeString = Character.toUpperCase(timeString.charAt(0)) + timeString.substring(1);
                }
            } catch (Exception ex) {
                // On a formatting error timeString stays null, and escapeJs turns it into the text
                // "null".
                Debugger.e("gui1", "Error formatting time period: " + ex);
            }

            if (this.webView != null) {
                // Temperature is rounded to whole degrees, e.g. 12.6 becomes '13°C'; string values
                // are escaped because they go inside single-quoted JavaScript literals.
                String javascript = String.format("WeatherShowData('%s','%s','%.0f°C','%sm/s', '%s','%d');",
                    escapeJs(weatherId), escapeJs(timeString), match.temperature, match.windSpeed,
                    escapeJs(String.valueOf(match.windDirection)), match.symbolNumber);
                // The view queues the call and runs it only after the page has reported ready.
                this.webView.sendJavaScript(javascript);
            }
        } else {
            // No matching period, so the page is not updated now; refreshing the handler lets a
            // later newForecastAvailable call replay the stored request.
            handler.updateForecast();
        }
    }

    /**
     * Let's you navigate back within webview history before exiting the activity.
     */
    @Override
    public void onBackPressed() {
        // Uses the page history from NavToPage; with more than one entry, back sends a navigation
        // call to the page instead of leaving.
        if (this.webView != null && this.webView.canGoBack()) {
            this.webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /* package */static final class ForecastRequest {
        /**
         * Remembers the arguments of a weather request so newForecastAvailable can repeat it.
         */
        String weatherId;
        String provider;
        int hoursAhead;

        ForecastRequest(String weatherId, String provider, int hoursAhead) {
            this.weatherId = weatherId;
            this.provider = provider;
            this.hoursAhead = hoursAhead;
        }
    }

    /**
     * Updates forecasts on all locations availables.
     */
    public void newForecastAvailable() {
        // Replays every stored request; each one either sends fresh data to the page or asks its
        // handler to update again.
        for (final ForecastRequest fr : this.forecastRequests.values()) {
            updateWeather(fr.weatherId, fr.provider, fr.hoursAhead);
        }
    }

    /**
     * Stops update forecast task.
     */
    public void stopTasks() {
        if (this.forecastTask != null) {
            // cancel(true) interrupts a running refresh; clearing the field lets onStart schedule
            // again, and shutdownNow ends the executor thread.
            this.forecastTask.cancel(true);
            this.forecastTask = null;
            this.forecastExecutor.shutdownNow();
        }
    }

    /**
     * Removes streaming view from layout.
     */
    final void clearCurrentActivity() {
        // Playback stops on the caller's thread, but removing the view is posted to the UI thread,
        // since JavaScript bridge calls arrive on a background thread.
        if (this.mjpegView != null) {
            this.mjpegView.stopPlayback();
            // The old view is kept in a local because the field is cleared here and StartCamera
            // assigns a new view before the posted removal runs.
            final MjpegView oldView = this.mjpegView;
            this.mjpegView = null;
            runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    rootLayout.removeView(oldView);
                }
            });

        }

    }

    /* package */Com.ComStatus comStatus;

    @Override
    public void onComStatusChanged(Com.ComStatus newStatus) {
        // Repeated reports of the same status are ignored.
        if (newStatus != this.comStatus) {
            //
            // Ignore changes between local/remote if we're just attempting connections
            //
            if (newStatus == Com.ComStatus.ATTEMPT_LOCAL && this.comStatus == Com.ComStatus.REMOTE) {
                return;
            } else if (newStatus == Com.ComStatus.REMOTE
                    && this.comStatus == Com.ComStatus.ATTEMPT_LOCAL) {
                return;
            }

            switch (newStatus) {
            case REMOTE:
                showToast(getString(R.string.controller_connected_remotely), Toast.LENGTH_SHORT);
                sendNetworkStatus("remote");
                // Passes true for a remote link together with the preferred master controller's
                // public and local IP addresses.
                setComInfo(true, Global.getUser().getPreferredMasterController().publicIp,
                        Global.getUser().getPreferredMasterController().localIp);
                break;
            case LOCAL:
                showToast(getString(R.string.controller_connected_locally), Toast.LENGTH_SHORT);
                sendNetworkStatus("local");
                setComInfo(false, Global.getUser().getPreferredMasterController().publicIp,
                        Global.getUser().getPreferredMasterController().localIp);
                break;
            case CONNECTING:
                showToast(getString(R.string.connecting), Toast.LENGTH_SHORT);
                break;
            case WAIT_REMOTE:
                showToast(getString(R.string.waiting), Toast.LENGTH_SHORT);
                break;
            case DISCONNECTED:
                showToast(getString(R.string.controller_disconnected), Toast.LENGTH_SHORT);
                break;
            // Any other status shows nothing but is still stored below.
            default:
                break;
            }

            // Saved only after handling, so the comparisons above see the previous status.
            this.comStatus = newStatus;
        }
    }

    @Override
    public void onComProcessTCP(String[] TCPmessage) {
        if (this.webView != null) {
            // The message parts are joined into one string and queued for the page as a
            // ProcessCommandFromNativeApp call.
            this.webView.processTcpCmd(Utils.arrayToString(TCPmessage));
        }
    }

    @Override
    public void notifyHostingStatus(int status) {}

    /**
     * Sends a command to JavaScript, that we have changed between local/remote connection.
     * @param s
     *            "local" or "remote"
     */
    private void sendNetworkStatus(String s) {
        if (this.webView != null) {
            // The value is not escaped; callers in this class pass only the literals "local" or
            // "remote".
            this.webView.sendJavaScript("SetNetworkStatus('" + s + "');");
        }
    }

    /**
     * Sends com information to JavaScript.
     * @param connected
     *            If we are connected remotely.
     * @param publicIp
     *            The public ip of the controller.
     * @param localIp
     *            The local ip of the controller.
     */
    public void setComInfo(boolean connected, String publicIp, String localIp) {
        if (this.webView != null) {
            // The boolean arrives in JavaScript as the string 'true' or 'false'; both IPs are
            // escaped for the quoted literals.
            this.webView.sendJavaScript("SetComInfo('" + connected + "','" + escapeJs(publicIp) + "','"
                    + escapeJs(localIp) + "');");
        }
    }

    /**
     * Escapes a value for use inside a quoted JavaScript string literal.
     * @param value The value to escape.
     * @return The escaped value.
     */
    private static String escapeJs(String value) {
        // A null value becomes the text "null"; the builder gets 16 extra chars of room for
        // escapes.
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '<': sb.append("\\u003c"); break;
                default:
                    if (c < 0x20 || c == 0x2028 || c == 0x2029) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

}
