package no.torsadex.gui1;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Stack;

import no.torsadex.Debugger;
import no.torsadex.Global;
import no.torsadex.Utils;
import no.torsadex.activities.FullScreenWebActivity;
import no.torsadex.com.ControllerCommand;
import no.torsadex.media.mjpeg.MjpegView;
import no.torsadex.services.ComService;
import no.torsadex.smartly.R;
import no.torsadex.widget.DialogBoxFactory;

/**
 * GUI-1 specific webview.
 */
@SuppressLint("SetJavaScriptEnabled")
public class LegacyGuiView extends WebView {

    private LegacyGuiActivity activity;

    /** Navigation history for this view. */
    Stack<Pair<Integer, Integer>> history;

    /** The mime type of the file opened in this web view. */
    private final String mimeType = "text/html";
    /** The encoding formatting of the file opened in this web view. */
    private final String encoding = "utf-8";

    /** Whether html project is ready for GUI1 to send data from indusoft to html page. */
    public boolean bHtmlProjectReady = false;

    /** Pending javascript commands that has not been sent yet. */
    private ArrayList<String> pendingJavascript = new ArrayList<>();

    /**
     * Interface used by JavaScript to execute common functionality in GUI-1.
     */
    final class JsBridge {

        /**
         * For opening a webView within the application.
         * @param url
         *            The url to open. If url contains "<local>" we check if we are hosted locally. Otherwise we
         *            display a dialog.
         */
        @JavascriptInterface
        public final void OpenWebView(String url) {
            LegacyGuiActivity act = LegacyGuiView.this.activity;
            if (TextUtils.isEmpty(url)) {
                Debugger.e("gui1", "Empty url supplied to openWebView");
            } else if (url.contains("<local>") && !ComService.getInstance().isLocalConnection()) {
                DialogBoxFactory.okDialog(Global.getCurrentActivity(), R.string.need_local_connection,
                        android.R.string.dialog_alert_title).show();
            } else {
                url = Utils.replaceUrlTokens(url);
                Intent i = new Intent(Global.getContext(), FullScreenWebActivity.class);
                i.setData(Uri.parse(url));
                act.startActivity(i);
            }
        }

        /**
         * Starts the camera stream.
         * @param name
         *            The name of the camera to start.
         * @param uri
         *            The uri of the camera.
         * @param x
         *            The x position to display the stream in web app.
         * @param y
         *            The y position to display the stream in web app.
         * @param width
         *            The width to display the stream in web app.
         * @param height
         *            The height to display the stream in web app.
         * @param mainLevel
         *            The main level the camera is on.
         * @param subLevel
         *            The sub level the camera is on.
         */
        @JavascriptInterface
        public final void StartCamera(final String name, final String uri, int x, int y, int width, int height,
                final int mainLevel, final int subLevel) {
            final LegacyGuiActivity act = LegacyGuiView.this.activity;

            final RelativeLayout.LayoutParams params;
            // Scale positions by the screen density on pre-Honeycomb (3.0) devices
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                x = (int) (x * act.getDisplayMetrics().density + 0.5f);
                y = (int) (y * act.getDisplayMetrics().density + 0.5f);
                width = (int) (width * act.getDisplayMetrics().density + 0.5f);
                height = (int) (height * act.getDisplayMetrics().density + 0.5f);
            }
            act.clearCurrentActivity();
            act.mjpegView = new MjpegView(act);
            act.mjpegView.setDisplayMode(MjpegView.SIZE_FULLSCREEN);
            act.mjpegView.setVideoURI(uri);

            // Use all area if width/height is 0
            if (x == 0 && y == 0 && width == 0 && height == 0) {
                // If landscape
                if (act.rootLayout.getWidth() > act.rootLayout.getHeight()) {
                    int areaHeight = act.rootLayout.getHeight();
                    int areaWidth = Math.round(areaHeight * 1.33f);
                    params = new RelativeLayout.LayoutParams(areaWidth, areaHeight);
                    params.addRule(RelativeLayout.CENTER_IN_PARENT);

                    // else Portrait
                } else {
                    act.mjpegView.setDrawRotated(true);
                    int areaWidth = act.rootLayout.getWidth();
                    int areaHeight = Math.round(areaWidth * 1.33f);
                    params = new RelativeLayout.LayoutParams(areaWidth, areaHeight);
                    params.setMargins(0, (act.rootLayout.getHeight() - act.webView.getHeight()) / 2, 0, 0);
                }
                // Uses specified position
            } else {
                params = new RelativeLayout.LayoutParams(width, height);
                params.setMargins((act.rootLayout.getWidth() - act.webView.getWidth()) / 2 + x, y, 0, 0);
            }

            act.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    act.rootLayout.addView(act.mjpegView, params);
                }
            });

        }

        /**
         * Registers by the JavaScript. Sets current navigation history.
         * @param mainLevelId
         *            The main level id to navigate to.
         * @param subLevelId
         *            The sub level id to navigate to.
         */
        @JavascriptInterface
        public final void NavToPage(int mainLevelId, int subLevelId) {
            LegacyGuiView.this.activity.clearCurrentActivity();

            final boolean landScape = LegacyGuiView.this.getWidth() > LegacyGuiView.this.getHeight();

            final Pair<Integer, Integer> page = new Pair<>(mainLevelId, subLevelId);
            // The home page (0:0 in landscape, or -1:-1) resets the history
            if (landScape && mainLevelId == 0 && subLevelId == 0 || mainLevelId == -1 && subLevelId == -1) {
                LegacyGuiView.this.history.clear();
            }

            final int existing = LegacyGuiView.this.history.indexOf(page);
            if (existing >= 0) {
                LegacyGuiView.this.history.subList(existing, LegacyGuiView.this.history.size()).clear();
            }

            LegacyGuiView.this.history.push(page);

        }

        /**
         * Callback from JavaScript; does nothing.
         * @param shortId
         *            The short id.
         */
        @JavascriptInterface
        public final void BlockShortId(String shortId) {
        }

        /**
         * Get weather data for a certain weather object.
         * @param service
         *            The weather service.
         * @param weatherId
         *            The weather id.
         * @param location
         *            Location to get weather data for.
         * @param hoursAhead
         *            No. of hours to load from
         */
        @JavascriptInterface
        public final void GetWatherData(String service, String weatherId, String location, String hoursAhead) {
            int h = 0;
            try {
                h = Integer.parseInt(hoursAhead);
            } catch (NumberFormatException ex) {
                Debugger.e("gui1", "Unable to parse no. of hours into the future");
            }

            LegacyGuiView.this.activity.updateWeather(weatherId, location, h);
        }

        /**
         * Sends a command to the controller.
         * @param cmd
         *            The command to send.
         */
        @JavascriptInterface
        public final void SendCmd(String cmd) {
            if (ComService.getInstance().isConnected()) {
                ComService.getInstance().sendCommand(new ControllerCommand(cmd));
            } else {
                Debugger.e("gui1", "WebView - WebViewScriptInterface - Could not send cmd from Javascript, "
                        + "Com not connected. Cmd=" + cmd);
            }
        }

        /**
         * Receives a general message from JavaScript.
         * @param str
         *            The message.
         */
        @JavascriptInterface
        public final void GeneralMsg(String str) {
            if (str.equals("ready")) {
                LegacyGuiView.this.bHtmlProjectReady = true;
                sendJavascriptCmds();
            }
        }
    }

    /**
     * Creates and initializes the webview.
     * @param activity
     *            The activity the webview is contained in.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public LegacyGuiView(LegacyGuiActivity activity) {
        super(activity);

        this.activity = activity;

        // Supply javascript interface to the web pages.
        this.setBackgroundColor(Color.BLACK);
        this.addJavascriptInterface(new JsBridge(), "NativeApp");
        WebSettings s = this.getSettings();
        s.setJavaScriptEnabled(true);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          this.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        // Set overlay scrollbars to false
        this.setVerticalScrollBarEnabled(false);
        this.setHorizontalScrollBarEnabled(false);

        s.setBuiltInZoomControls(false);
        s.setSupportZoom(false);

        this.setWebChromeClient(new WebChromeClient() {
            /**
             * Consumes console messages from JavaScript.
             * @param consoleMessage The console message.
             * @return True to indicate we have handled the message.
             */
            @Override
            public final boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                consoleMessage.message();
                return true;
            }
        });

        this.setWebViewClient(new WebViewClient(){

            @Override
            public void onScaleChanged(WebView view, float oldScale, float newScale) {
                view.zoomOut();
            }

        });

        // Consume double-tap gestures.
        final GestureDetector gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public final boolean onDoubleTap(MotionEvent e) {
                return true;
            }
        });
        this.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public final boolean onTouch(View view, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });

        // Use software rendering on emulators
        if (Build.FINGERPRINT.startsWith("generic")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }

        }
    }

    /**
     * Loads a URL, and resets navigation history unless it is a javascript: URL.
     */
    @Override
    public void loadUrl(String url) {
        if (!url.startsWith("javascript:")) {
            this.history = new Stack<>();
        }
        super.loadUrl(url);
    }

    /**
     * Processes a TCP-command from the controller.
     * @param cmd The TCP-command from the controller.
     */
    public void processTcpCmd(String cmd) {
        this.pendingJavascript.add("ProcessCommandFromNativeApp('" + escapeJs(cmd) + "');");
        sendJavascriptCmds();
    }

    /**
     * Escapes a value for use inside a quoted JavaScript string literal.
     * @param value The value to escape.
     * @return The escaped value.
     */
    private static String escapeJs(String value) {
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

    /**
     * Sends a command to JavaScript.
     * @param javascript The command to send.
     */
    public void sendJavaScript(String javascript) {
        this.pendingJavascript.add(javascript);
        sendJavascriptCmds();
    }

    /**
     * Sends pending javascript, if GUI is ready.
     */
    public void sendJavascriptCmds() {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                if (bHtmlProjectReady) {
                    for (int i = 0; i < pendingJavascript.size(); i++) {
                        String cmd = pendingJavascript.get(i);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            LegacyGuiView.this.evaluateJavascript(cmd, null);
                        } else {
                            LegacyGuiView.this.loadUrl("javascript:" + cmd);
                        }
                    }
                    pendingJavascript.clear();
                }
            }
        });
    }

    /**
     * Checks if we can go back in history.
     * @return If we can go back in history.
     */
    @Override
    public boolean canGoBack() {
        return this.history != null && this.history.size() > 1;
    }

    /**
     * Pops the last element in the navigation history, and jumps to second last on the stack.
     */
    @Override
    public void goBack() {
        if (canGoBack()) {
            // Remove current page
            history.pop();
            // Jump to second last
            final Pair<Integer, Integer> previousPage = history.peek();

            if (this.history.size() == 1) {
                this.sendJavaScript("navJumpToHome()");
            } else {
                this.sendJavaScript("navJumpToPage(" + previousPage.first + ", " + previousPage.second + ")");
            }
        }

    }

}
