/*
 * Hosts an element's URL in a WebView with JavaScript and DOM storage on and a transparent
 * background. The constructor normalises the element URL and marks a reload as pending, and
 * updateImages loads it only when no load is running; onPageFinished and onReceivedError clear the
 * loading flag again. The WebViewClient keeps http and https pages in the view and hands phone,
 * Skype and app links to the activity. A rejected token is retried once by loading the return URL
 * with the user's token and secret appended. hideView swaps in about:blank and queues a reload,
 * and history that starts with that blank page is cleared or blocks back navigation.
 */
package no.torsadex.gui.drawing;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import no.torsadex.Debugger;
import no.torsadex.Global;
import no.torsadex.Utils;
import no.torsadex.gui.GuiBase;
import no.torsadex.gui.GuiElement;

public class GuiWebView extends GuiBaseView {
	private final int defaultMode = 1;

	private GuiElement element;
    /**
     * Set from loadUrl in updateImages until the page finishes or fails; while it is set, further
     * reload requests only stay pending.
     */
    private boolean loading;
	private WebView webView;
	private boolean reloadPending;
	/**
	 * Counts token retries. It is reset to 0 by each http or https navigation and by each fresh
	 * load, so a second invalidtoken link in a row is ignored.
	 */
	private int	   reauthCount;

	@SuppressLint("SetJavaScriptEnabled")
	public GuiWebView(GuiBase guiBase) {
		this.guiBase = guiBase;
		this.element = (GuiElement) guiBase;
		// The parent is told not to intercept touches, so scroll gestures stay inside the web
		// page.
		webView = new WebView(guiBase.root.guiActivity) {
			@Override
			public final boolean onTouchEvent(MotionEvent event) {
				// Disallow parent views from intercepting the event
				requestDisallowInterceptTouchEvent(true);
				// Not handling the event, only side effect we need
				return super.onTouchEvent(event);
			}
		};
		webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // The mixed content mode exists from API 21; there, http resources may load inside https
        // pages.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public final boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean shouldPreventLoadingInWebView = true;
				Uri uri = Uri.parse(url);
				String scheme = uri.getScheme().toLowerCase();

				// Returning false lets the WebView load the page itself; every other branch
				// returns true, so no other scheme is loaded in the view.
				if (scheme.equals("http") || scheme.equals("https")) {
					reauthCount = 0;
					shouldPreventLoadingInWebView = false;
				} else if (scheme.equals("invalidtoken") && reauthCount <= 0) {
					// Token rejected: retry the return URL once with the user's token and secret appended
					String retUrl = uri.getQueryParameter("ReturnUrl");
					String curUrl = view.getUrl();
					if (curUrl == null) {
						curUrl = element.url;
					}
					Uri current = Uri.parse(curUrl);
					Uri returnUrl = new Uri.Builder().scheme(current.getScheme()).authority(current.getAuthority())
										.encodedPath(retUrl).build();
					// Only a return URL with the same scheme and authority as the element URL is
					// retried.
					if (!hasConfiguredOrigin(Uri.parse(returnUrl.toString()))) {
						Debugger.e("webview", "Return URL is not on the configured server. Give up");
					} else if (!TextUtils.isEmpty(returnUrl.getQueryParameter("tokenId")) || !TextUtils.isEmpty(returnUrl.getQueryParameter("tokenSecret"))) {
						Debugger.e("webview", "Token or secret already present. Give up");
					} else {
						Uri newUrl = Uri.parse(returnUrl.toString()).buildUpon()
								.appendQueryParameter("tokenId", Global.getUser().token)
								.appendQueryParameter("tokenSecret", Global.getUser().secret).build();
						Debugger.e("webview", "Need to reauthenticate against " + returnUrl.toString());
						// Raising the count above 0 blocks any further retry until an http or
						// https navigation or a fresh load resets it.
						reauthCount++;
						webView.loadUrl(newUrl.toString());
					}
				} else if (scheme.equals("sip") || scheme.equals("tel") || scheme.equals("callto")) {
                    element.root.getGuiActivity().placePhoneCall(uri);
				} else if (scheme.equals("skype")) {
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					intent.setComponent(new ComponentName("com.skype.raider", "com.skype.raider.Main"));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					try { // Will throw if device is lacking Skype
						element.root.getGuiActivity().startActivity(intent);
					} catch (Exception e) {
						Debugger.e("sip", "No activity found matching " + uri.toString());
					}
				} else if (scheme.equals("app")) {
					element.root.getGuiActivity().openExternalApp(uri);
				}

				return shouldPreventLoadingInWebView;
			}

            @Override
            public final void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                loading = false;

                // After hideView the history begins with about:blank; once a real page loads on
                // top of it, the history is cleared so back cannot return to the blank page.
                if (hasBlankHistory()) {
                    webView.clearHistory();
                }
            }

            @Override
			public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Debugger.e("webview", "Error loading web page " + failingUrl + ": [" + errorCode +"] [" + description + "]");
				loading = false;
				// The error description is shown in red on a transparent page in place of the
				// failed page.
				String html = String.format("<html><body style='background-color: transparent'><center><font color='red'>An error occurred:<br>%s</font></center></body></html>", description);
				webView.loadData(html, "text/html", null);
			}
		});
		contentView = webView;

		if (element.url != null && !element.url.toLowerCase().contains("http://") && !element.url.toLowerCase().contains("https://"))
			element.url = "http://" + element.url;
		// <WIDTH> becomes the element width minus 15 and <HEIGHT> the element height, e.g. w=415
		// and h=300 give 400 and 300.
		element.url = Utils.replaceUrlTokens(element.url).replace("<WIDTH>", String.format("%d", element.w - 15))
				.replace("<HEIGHT>", String.format("%d", element.h));
		try {
			URL iuri = new URL(element.url);
			// Rebuilding through the multi-argument URI constructor quotes characters, such as
			// spaces, that are illegal in a URI. On either failure the URL is set to null, which
			// stops every later load.
			URI uri = new URI(iuri.getProtocol(), iuri.getUserInfo(), iuri.getHost(), iuri.getPort(), iuri.getPath(), iuri.getQuery(), iuri.getRef());
			element.url = uri.toURL().toString();
		} catch (MalformedURLException e) {
			Debugger.e("webview", "Malformed url " + element.url +": " + e);
			element.url = null;
		} catch (URISyntaxException e) {
			Debugger.e("webview", "URI syntax exception " + element.url +": " + e);
			element.url = null;
		}
		// Nothing is loaded here; the first updateImages call performs the load.
		reloadPending = true;
	}

    @Override
    public void updateGuiControl() {
        // Forces a reload; if a load is already running, the request stays pending until a later
        // updateImages call.
        reloadPending = true;
        updateImages();
    }

    @Override
    public void updateImages() {
        if (element.url != null && !loading && reloadPending) {
            loading = true;
            reloadPending = false;
            reauthCount = 0;
            // History is cleared before each fresh load, so back navigation starts from this page.
            webView.clearHistory();
            webView.loadUrl(element.url);
        }
    }

    @Override
    public void hideView() {
        super.hideView();
        if (webView != null) {
            loading = false;
            reloadPending = true;
            // Replaces the page with a blank one while hidden; reloadPending makes the next update
            // reload the element URL.
            webView.loadUrl("about:blank");
        }
    }

    /**
     * True only when both scheme and authority match the element URL, ignoring case; a null URL or
     * a null configured scheme never matches.
     */
    private boolean hasConfiguredOrigin(Uri uri) {
        if (element.url == null || uri == null) {
            return false;
        }
        Uri configured = Uri.parse(element.url);
        return configured.getScheme() != null && configured.getScheme().equalsIgnoreCase(uri.getScheme())
                && configured.getAuthority() != null && configured.getAuthority().equalsIgnoreCase(uri.getAuthority());
    }

    private boolean hasBlankHistory() {
        WebBackForwardList list = webView.copyBackForwardList();
        // True when the first history entry is about:blank and a later entry is the current one.
        return list.getSize() > 1 && list.getCurrentIndex() > 0
                && list.getItemAtIndex(0) != null
                && "about:blank".equals(list.getItemAtIndex(0).getOriginalUrl());
    }

	@Override
	public boolean onBackPressed() {
		boolean backEventHandled = false;

        // Back steps through web history only when there is some and it does not lead to the blank
        // page; otherwise false lets the caller handle the key.
        if (webView != null && !hasBlankHistory() && webView.canGoBack()) {
            webView.goBack();
            backEventHandled = true;
		}

		return backEventHandled;
	}
}
