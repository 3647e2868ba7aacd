/*
 * Shows the page named by the intent's data URL in a full-screen WebView and turns special-scheme
 * navigations from that page into activity results. The WebViewClient lets http and https load
 * normally. An "invalidtoken" URL triggers one retry that appends the stored user token and
 * secret. "callback" URLs may store credentials on the global user, set a result code and finish.
 * reauthCount is shared between branches: each http(s) navigation resets it, so one retry is
 * allowed per run of ordinary pages. fromOpenedHost compares the current page's host with the host
 * of the intent data and gates both the retry and any credential writes.
 */
package no.torsadex.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import no.torsadex.Debugger;
import no.torsadex.Global;
import no.torsadex.com.TorsadexWebServiceCom;

public class FullScreenWebActivity extends BaseActivity {

	/**
	 * Read once in onCreate: dismissOnTouch swaps in a WebView whose touches close the activity,
	 * and keepScreenOn adds the keep-screen-on window flag on each resume.
	 */
	public static final String EXTRA_DISMISS_ON_TOUCH = "dismissOnTouch";
	public static final String EXTRA_KEEP_SCREEN_ON = "keepScreenOn";
	
	public static final String EXTRA_MAC = "mac";
    public static final String EXTRA_ERRMESSAGE = "errMessage";
	
	/**
	 * Offsets from RESULT_FIRST_USER keep these apart from RESULT_OK and RESULT_CANCELED;
	 * GatewaySearchActivity treats USER_ADDED the same as RESULT_OK.
	 */
	public static final int RESULT_HOMECONTROL_USER_ADDED = RESULT_FIRST_USER;
    public static final int RESULT_ERROR = RESULT_FIRST_USER + 1;
    public static final int RESULT_TORSADEX_PROJECT_MOVED = RESULT_FIRST_USER + 2;
	
    private WebView webView;
    private boolean keepScreenOn;

    /**
     * The invalidtoken branch runs only while this is 0. A page that answers invalidtoken again
     * after a retry falls through to the default handling.
     */
    private int reauthCount;
    
	@SuppressLint({"SetJavaScriptEnabled","NewApi"})
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		
		keepScreenOn = intent.getBooleanExtra(EXTRA_KEEP_SCREEN_ON, false);
		
		if (intent.getBooleanExtra(EXTRA_DISMISS_ON_TOUCH, false)) {
			final Activity enclosingActivity = this;
			// onTouchEvent always returns true, so in this mode the page itself never receives
			// touch input.
			webView = new WebView(this) {
				@Override
				public final boolean onTouchEvent(MotionEvent event) {
					enclosingActivity.finish();
					return true;
				}
			};
		} else {
			webView = new WebView(this);
		}
		
		webView.setBackgroundColor(Color.BLACK);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		
		// setMixedContentMode exists only from Lollipop, so older devices keep the WebView
		// default.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		}
		
		webView.setWebViewClient(new WebViewClient() {
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
		    	boolean shouldOverrideUrl;
		    	// parse url
				Uri uri = Uri.parse(url);
		    	
		    	String scheme = uri.getScheme().toLowerCase();
		    	
   	    		if (scheme.equals("http") || scheme.equals("https")) {
		    		shouldOverrideUrl = false;
		    		// An ordinary page load counts as success, which re-arms the single
		    		// reauthentication retry.
		    		reauthCount = 0;
   	    		} else if (scheme.equals("invalidtoken") && reauthCount <= 0) {

   	    			// Try to reauthenticate with the user's token and secret
   	    			String returnUrl = uri.getQueryParameter("ReturnUrl");
   	    			
   	    			// getUrl can be null before any page has loaded; the default server then
   	    			// supplies the host and scheme for the retry URL.
   	    			String currentUrl = view.getUrl();
   	    			if (currentUrl == null) {
   	    				currentUrl = Global.DEFAULT_SERVER;
   	    			}
   	    			Uri currentUri = Uri.parse(currentUrl);

   	    			// Parsed again from its text, so that a query in the return URL reads as a query.
   	    			Uri newUri = Uri.parse(new Uri.Builder()
   	    				.scheme(TorsadexWebServiceCom.getWebServiceScheme(currentUri.getHost()))
   	    				.authority(currentUri.getAuthority())
   	    				.encodedPath(returnUrl)
   	    				.build().toString());
   	    			
   	    			// Returning true with nothing loaded stops the retry. The user's credentials
   	    			// are appended only for the host the activity was opened with, and only when
   	    			// the return URL does not already carry them.
   	    			if (!fromOpenedHost(view) || !TextUtils.isEmpty(newUri.getQueryParameter("tokenId")) || !TextUtils.isEmpty(newUri.getQueryParameter("tokenSecret"))) {
   	    				Debugger.e("fsweb", "Not the opened page's host, or token or secret already present. Give up");
   	    				shouldOverrideUrl = true;
   	    			} else {
		    	    	// For example, ReturnUrl "/app/home?x=1" on host h becomes
		    	    	// "<scheme>://h/app/home?x=1&tokenId=…&tokenSecret=…", with the scheme
		    	    	// taken from getWebServiceScheme.
		    	    	Uri reauthUri = Uri
		    	    		.parse(newUri.toString())
		    	    		.buildUpon()
		    	    		.appendQueryParameter("tokenId", Global.getUser().token)
		    	    		.appendQueryParameter("tokenSecret", Global.getUser().secret)
		    	    		.build();
		    	    	Debugger.e("fsweb", "Need to reauthenticate against " + newUri.toString());
		    	    	// The count is raised before loading, and returning true keeps the WebView
		    	    	// from following the invalidtoken URL itself.
		    	    	reauthCount++;
		    			webView.loadUrl(reauthUri.toString());
		    	    	shouldOverrideUrl = true;
   	    			}
			    } else if(uri.getScheme().equals("callback")) {
   	    			//A callback from the web page
		    	    String cmd = null;
		    	    String token = null;
		    	    String secret = null;
		    	    String server = null;
		    	    
		    	    // Uri.getQueryParameter throws on opaque URIs such as "callback:x". In that
		    	    // case every value stays null and the URL ends up in the unknown-callback
		    	    // branch.
		    	    if (uri.isHierarchical()) {
		    	    	cmd = uri.getQueryParameter("cmd");
		    	    	token = uri.getQueryParameter("token");
		    	    	secret = uri.getQueryParameter("secret");
		    	    	server = uri.getQueryParameter("server");
		    	    }
		    	    
		    	    if ("registrationComplete".equalsIgnoreCase(cmd)) {
	                	// The baseline result is RESULT_OK if the user already had a token before
	                	// this callback and RESULT_CANCELED otherwise.
	                	int resultCode = TextUtils.isEmpty(Global.getUser().token) ? RESULT_CANCELED : RESULT_OK;
	                	// Credentials are adopted only when the page is from the opened host,
	                	// token, secret and server are all present, and the user has neither a
	                	// token nor a secret yet. Existing credentials are never overwritten.
	                	if (fromOpenedHost(view) && !TextUtils.isEmpty(token) && TextUtils.isEmpty(Global.getUser().token)
	                			&& !TextUtils.isEmpty(secret) && TextUtils.isEmpty(Global.getUser().secret)
	                			&& !TextUtils.isEmpty(server)) {
	                    	Global.getUser().token = token;
	                		Global.getUser().secret = secret;
	                		Global.getUser().serverAddress = server;
	                    	resultCode = RESULT_HOMECONTROL_USER_ADDED;
	                    }

	                    setResult(resultCode);

	                    finish();
	                    shouldOverrideUrl = true;
	                } else if ("projectMoved".equalsIgnoreCase(cmd)) {
	                	// The Torsadex project was moved

	                	if (fromOpenedHost(view) && !TextUtils.isEmpty(token) && TextUtils.isEmpty(Global.getUser().token)
	                			&& !TextUtils.isEmpty(secret) && TextUtils.isEmpty(Global.getUser().secret)
	                			&& !TextUtils.isEmpty(server)) {
	                    	Global.getUser().token = token;
	                		Global.getUser().secret = secret;
	                		Global.getUser().serverAddress = server;
	                    }
	                	
	                	// The mac parameter is optional. When present, it is handed back as an
	                	// extra under the same key.
	                	String mac = uri.getQueryParameter(EXTRA_MAC);
	                	if (!TextUtils.isEmpty(mac)) {
	                    	Intent resultIntent = new Intent();
	                    	resultIntent.putExtra(EXTRA_MAC, mac);
		                	setResult(RESULT_TORSADEX_PROJECT_MOVED, resultIntent);
	                	} else {
	                		setResult(RESULT_TORSADEX_PROJECT_MOVED);
	                	}
	                    finish();
	                    shouldOverrideUrl = true;
	                } else if ("registrationAborted".equalsIgnoreCase(cmd) || "error".equalsIgnoreCase(cmd)) {
	                	// The page aborted the operation or reported an error
	                	
	                	int errorCode;
	                    try {
	                    	// A missing or non-numeric code makes parseInt throw, so errorCode
	                    	// becomes 0 and the result is RESULT_CANCELED. For example, code=42
	                    	// gives RESULT_ERROR carrying the page's message.
	                    	errorCode = Integer.parseInt(uri.getQueryParameter("code"));
	                    } catch (Exception e) {
	                    	errorCode = 0;
	                    	Debugger.e("fsweb", "Couldn't parse error code " + uri.getQueryParameter("code"));
	                    }
	                    if(errorCode == 0) {
		                    setResult(RESULT_CANCELED);
	                    } else {
	                    	String errMessage = uri.getQueryParameter("message");
	                    	
	                    	Intent resultIntent = new Intent();
	                    	resultIntent.putExtra(EXTRA_ERRMESSAGE, errMessage);
	                    	
	                    	setResult(RESULT_ERROR, resultIntent);
	                    }
	                    finish();
	                    shouldOverrideUrl = true;
		    	    } else {
			            //Unknown callback
			            shouldOverrideUrl = super.shouldOverrideUrlLoading(view, url);
		    	    }
   	    		} else {
		            //Scheme other than callback
		            shouldOverrideUrl = super.shouldOverrideUrlLoading(view, url);
   	    		}
		    	// true means the WebView does not load the URL itself.
		    	return shouldOverrideUrl;
			}
		});
		
		webView.setWebChromeClient(new WebChromeClient());

		setContentView(webView);
		
		// The intent data is also the reference host for fromOpenedHost for as long as the
		// activity lives.
		webView.loadUrl(intent.getDataString());
	}
	
	/** Whether the view shows a page of the host that this activity was opened with. */
	private boolean fromOpenedHost(WebView view) {
		// A page with no URL yet counts as a different host. This assumes the intent carries data,
		// as onCreate also does.
		return view.getUrl() != null && TextUtils.equals(Uri.parse(view.getUrl()).getHost(), getIntent().getData().getHost());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// WebView.onResume and onPause were added in Honeycomb; earlier devices skip them.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			webView.onResume();
		}
		if (keepScreenOn) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			webView.onPause();
		}
	}
}
