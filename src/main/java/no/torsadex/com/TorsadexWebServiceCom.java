/*
 * Builds web service request URLs from a server address, a fixed service path and a command name,
 * and sends them through one routine that posts when form parameters are given and gets otherwise.
 * Each reply is handed, under a lock on the global user object, to an XML handler, a text parser
 * or both; these fill a fresh Response and may update the user. An optional listener is told
 * SENDING, then OK or FAILED, and then receives the Response. The token calls depend on order:
 * sendCreateDeviceToken stores the token and secret on the user, and the token-based requests read
 * or are passed that pair afterwards.
 */
package no.torsadex.com;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Xml;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import no.torsadex.Debugger;
import no.torsadex.Global;
import no.torsadex.Utils;
import no.torsadex.data.User;
import no.torsadex.smartly.BuildConfig;

import org.apache.http.Header;
import org.apache.http.client.HttpResponseException;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.xml.sax.SAXException;

@SuppressWarnings({"UnusedDeclaration", "UnusedAssignment"})
public class TorsadexWebServiceCom {
	// A full base URL; sendCheckIo123User joins CHECK_USER straight onto it, so the trailing slash
	// is what separates host from command.
	public static final String       IO123_WEBSERVICE                     = "https://www.portal.example/";
	// Relative service paths set with path(); the command constant is then appended as one more
	// segment, giving for example the path ws/service.asmx/GetUserData.
	public static final String       TORSADEX_WEBSERVICE                    = "ws/service.asmx";
	public static final String       LYSE_WEBSERVICE                      = "ws/utility.asmx";
	// These already carry a question mark, so they must be joined to the base URL by string
	// concatenation; appendPath would percent-encode it.
	public static final String       CHECK_USER                           = "ahweb.dll?check_user";
	public static final String       CHECK_PROJECT                        = "ahweb.dll?check_project";
	public static final String       GET_SIP_ACCOUNT                      = "GetSipAccount";
	public static final String       GET_DOOR_DETAILS                     = "GetDoorIdentity";
	public static final String       GET_SITES                            = "GetSites";
	public static final String       CREATE_DEVICE_TOKEN                  = "CreateDeviceToken";
	public static final String       GET_USER_DATA                        = "GetUserData";
	public static final String       DESTROY_TOKEN                        = "DestroyToken";
	public static final String       GET_TRAFFIC_SERVER                   = "GetTrafficServer";
	public static final String       DOWNLOAD_BINARY_IMAGE                = "DownloadBinaryImage";
	public static final String       DOWNLOAD_BINARY_FILE                 = "DownloadBinaryFile";
	public static final String       GET_SERVER_VERSION                   = "GetServerVersion";
	public static final String       CHECK_FW_UPDATE                      = "CheckForUpdate";
	public static final String       SERVER_LOG                           = "ReportDeviceLog";
	public static final String       GET_MAC_STATE                        = "MacState";
	public static final String       REPORT_DEVICE_STATUS                 = "ReportDeviceStatus";//get-cmd
	public static final String ALARM_QUERY = "AlarmQuery";

	// Set to true once a reply has parsed without an exception, and read in onFinish; it belongs
	// to the instance, so every request sent through it sees the same field.
	private boolean isParsed       = false;

	// Query parameter names for the token pair; sendReportDeviceStatus sends the secret as
	// tokenSecret instead of KEY_TOKENSECRET.
	public static final String KEY_TOKENID     = "tokenId";
	public static final String KEY_TOKENSECRET = "secret";
	public static final String KEY_PROJECTID   = "projectId";
	public static final String KEY_GUIID       = "guiId";
	public static final String KEY_FILENAME    = "fileName";

	// Plain http is chosen only when Utils.isIpAddress accepts the server string; host names get
	// https.
	public static String getWebServiceScheme(String server) {
		return Utils.isIpAddress(server) ? "http" : "https";
	}

	// Posts when parameters are given, otherwise gets; the response is handed to the given parsers
	private void sendRequest(
			Uri.Builder uri,
			RequestParams parameters,
			final OnStatusChangedListener listener,
			final TorsadexWebServiceParser xmlParser,
			final TextResponseParser textParser) {
		final String urlString = uri.build().toString();
		// One new Response per request is shared by both parsers and then given to the listener,
		// so each call gets its own result object.
		final Response response = new Response();

		if (null != listener)
			listener.onTorsadexWebServiceComStatusChanged(HttpStatus.SENDING);

		final AsyncHttpClient client = Utils.getHttpClient();
		// setTimeout takes milliseconds, so 61000 allows about 61 seconds.
		client.setTimeout(61000);

		TextHttpResponseHandler handler = new TextHttpResponseHandler() {
			@Override
			public final void onSuccess(int statusCode, Header[] headers, String responseString) {
				final StringBuilder b = new StringBuilder();
				b.append("AsyncHttpClient - onSuccess - Bytes=");
				b.append(responseString.length());
				b.append("\n");

				try {
					// A request sent from a thread without a looper is answered on a worker thread,
					// so the parsers change the user's lists under its lock, as log-out does.
					synchronized (Global.getUser()) {
						// Both parsers may run on the same body, the XML handler first; they write
						// into the same Response, so the text parser sees any fields the XML
						// handler set.
						if (null != xmlParser) {
							xmlParser.setResponse(response);
							Xml.parse(responseString, xmlParser);
						}
						if (null != textParser) {
							textParser.setResponse(response);
							textParser.processResponseText(responseString);
						}
					}
					// Reached only when both parsers returned without throwing; after a parse
					// exception OK is skipped, but the listener still gets the Response below.
					isParsed = true;
					if (null != listener)
						listener.onTorsadexWebServiceComStatusChanged(HttpStatus.OK);
				} catch (SAXException e) {
					Debugger.e("webservice", "AsyncHttpClient - onSuccess - SAXException");
					if (Debugger.scopeEnabled("guiinfo"))
						e.printStackTrace();
				} catch (Exception e) {
					Debugger.e("webservice", "AsyncHttpClient - onSuccess Excpetion=" + e.getMessage());
				}
				// Completion is delivered after a good parse and after a parse exception alike, so
				// listeners must inspect the Response's fields rather than assume parsing worked.
				if (null != listener)
					listener.onTorsadexWebServiceComComplete(response);
			}

			@Override
			public final void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				// On a network or HTTP error no parser runs, so the listener gets FAILED and then
				// a Response no parser has written to.
				Debugger.e(throwable, "HttpClient - onFailure");

				// The loopj client reports a reply with a non-success status code as an
				// HttpResponseException, unlike connection errors.
				if (throwable instanceof HttpResponseException)
					Debugger.e("webservice", "HTTP error code " + statusCode);
				if (null != listener) {
					listener.onTorsadexWebServiceComStatusChanged(HttpStatus.FAILED);
					listener.onTorsadexWebServiceComComplete(response);
				}
			}

			@Override
			public final void onFinish() {
				if (isParsed) {
					final StringBuilder b = new StringBuilder("HttpClient - onFinish - IsParsed=");
					b.append(isParsed);
				} else
					Debugger.e("webservice", "HttpClient - onFinish - IsParsed=" + isParsed);
			}
		};
		// The verb depends only on whether parameters is null, so an empty RequestParams still
		// posts.
		if (null != parameters)
			client.post(Global.getContext(), urlString, parameters, handler);
		else
			client.get(Global.getContext(), urlString, handler);
	}

	// Logs in with a user name and password; if the reply holds both a token id and a secret,
	// these are stored on the global user, unmarked data is deleted and the user is written to
	// file.
	public void sendCreateDeviceToken(
			String server,
			String user,
			String password,
			OnStatusChangedListener callback) {

		// Any empty argument returns before a request is made, so the callback receives no status
		// at all.
		if (TextUtils.isEmpty(server) || TextUtils.isEmpty(user) || TextUtils.isEmpty(password)) {
			Debugger.e("webservice", "CreateDeviceToken: Missing parameter (" + server + "/" + user + "/" + (TextUtils.isEmpty(password) ? password : "***") + ")");
			return;
		}

		Uri.Builder url = new Uri.Builder();
		url.scheme(getWebServiceScheme(server))
				.authority(server)
				.path(TORSADEX_WEBSERVICE)
				.appendPath(CREATE_DEVICE_TOKEN);

		// Credentials and device identity go as form fields in the POST body, not in the URL.
		RequestParams parameters = new RequestParams();
		parameters.add("userIdentifier", user);
		parameters.add("password", password);
		parameters.add("deviceId", Utils.getDeviceId());
		parameters.add("deviceType", "Android");
		parameters.add("deviceOsVersion", Build.VERSION.RELEASE);
		parameters.add("deviceName", Utils.getDeviceName(false));
		parameters.add("deviceModel", Build.MANUFACTURER + " " + Build.MODEL);
		parameters.add("clientType", "HomeControl");
		parameters.add("clientVersion", BuildConfig.VERSION_NAME + "/" + BuildConfig.VERSION_CODE); // Format(0.0.yyyymmdd1000/build)

		sendRequest(url, parameters, callback, null, new TextResponseParser() {
			@Override
			public final void processResponseText(String responseText) {
				CreateDeviceTokenResult res = null;
				// cmd is set before deserialising, so even a failed read leaves the Response
				// tagged with this command, with code -1.
				this.response.cmd = CREATE_DEVICE_TOKEN;
				Serializer serializer = new Persister();
				try {
					// Simple XML's Persister maps the whole body onto CreateDeviceTokenResult; any
					// mismatch throws and lands in the catch.
					res = serializer.read(CreateDeviceTokenResult.class, responseText);
					response.stateFlags = res.stateFlags;
					response.code = res.resultCode;
					response.message = res.resultMessage;
				} catch (Exception e) {
					Debugger.e("webservice", "Unable to deserialize: " + e);
					response.code = -1;
				}

				// The pair is stored only when both parts are non-empty; otherwise the user keeps
				// whatever token and secret it had before.
				if (null != res && !TextUtils.isEmpty(res.tokenId) && !TextUtils.isEmpty(res.tokenSecret)) {
					Global.getUser().token = res.tokenId;
					Global.getUser().secret = res.tokenSecret;
					// Deletion runs before writeToFile, so the saved file reflects the cleanup.
					Global.getUser().deleteAllUnmarkedData();
					Global.getUser().writeToFile();
				}
			}
		});

	}

	// Fetches the user's data with the given token pair; the XML handler updates the global user
	// as elements arrive and cleans up at the end of the document.
	public void sendGetUserData(
			String tokenId,
			String tokenSecret,
			OnStatusChangedListener callback) {

		// The server comes from the global user, not from an argument; with none set, or with a
		// missing token or secret, the method returns without calling the callback.
		if (Utils.IsStringNullOrEmpty(Global.getUser().serverAddress)) {
			Debugger.e("webservice", "Server is not defined!!!!!");
			return;
		}

		if (!Utils.StringNotNullOrEmpty(tokenId) || !Utils.StringNotNullOrEmpty(tokenSecret)) {
			Debugger.e("webservice", "sendGetUserData ERROR - Missing token or secret");

			return;
		}

		Uri.Builder url = new Uri.Builder();
		url.scheme(getWebServiceScheme(Global.getUser().serverAddress))
				.authority(Global.getUser().serverAddress)
				.path(TORSADEX_WEBSERVICE)
				.appendPath(GET_USER_DATA)
				.appendQueryParameter(KEY_TOKENID, tokenId)
				.appendQueryParameter(KEY_TOKENSECRET, tokenSecret);

		// A fresh handler per request holds its own current project, so requests never share that
		// state.
		sendRequest(url, null, callback, new TorsadexWebServiceParser(), null);
	}

	// No listener is passed, so the caller learns nothing of the outcome; a missing token or
	// secret returns without a request.
	public void sendDestroyToken(String tokenId, String tokenSecret) {
		if (Utils.IsStringNullOrEmpty(Global.getUser().serverAddress)) {
			Debugger.e("webservice", "Server is not defined!!!!!");
			return;
		}

		if (!Utils.StringNotNullOrEmpty(tokenId) || !Utils.StringNotNullOrEmpty(tokenSecret)) {
			return;
		}

		Uri.Builder url = new Uri.Builder();
		url.scheme(getWebServiceScheme(Global.getUser().serverAddress))
				.authority(Global.getUser().serverAddress)
				.path(TORSADEX_WEBSERVICE)
				.appendPath(DESTROY_TOKEN)
				.appendQueryParameter(KEY_TOKENID, tokenId)
				.appendQueryParameter(KEY_TOKENSECRET, tokenSecret);

		sendRequest(url, null, null, new TorsadexWebServiceParser(), null);
	}

	// The user is passed in here rather than read from Global, and the call goes to the
	// LYSE_WEBSERVICE path.
	public void sendGetSipAccount(User user, TorsadexWebServiceParser xmlParser) {
		if (TextUtils.isEmpty(user.token) || TextUtils.isEmpty(user.secret) || TextUtils.isEmpty(user.serverAddress)) {
			Debugger.e("webservice", "Missing token, secret or server, can't get SIP account");
			return;
		}

		Uri.Builder url = new Uri.Builder();
		url.scheme(getWebServiceScheme(user.serverAddress))
				.authority(user.serverAddress)
				.path(LYSE_WEBSERVICE)
				.appendPath(GET_SIP_ACCOUNT)
				.appendQueryParameter(KEY_TOKENID, user.token)
				.appendQueryParameter(KEY_TOKENSECRET, user.secret);

		sendRequest(url, null, null, xmlParser, null);
	}

	public void sendGetServerVersion(TorsadexWebServiceParser xmlParser) {
		if (TextUtils.isEmpty(Global.getUser().serverAddress)) {
			Debugger.e("webservice", "Missing server address, can't get its version");
			return;
		}

		Uri.Builder url = new Uri.Builder();
		url.scheme(getWebServiceScheme(Global.getUser().serverAddress))
				.authority(Global.getUser().serverAddress)
				.path(TORSADEX_WEBSERVICE)
				.appendPath(GET_SERVER_VERSION);

		sendRequest(url, null, null, xmlParser, null);
	}

	// Goes to the fixed IO123_WEBSERVICE host rather than the user's server, with the credentials
	// as query parameters.
	public void sendCheckIo123User(String user, String password, TextResponseParser textParser) {
		Uri.Builder url = Uri.parse(IO123_WEBSERVICE + CHECK_USER)
				.buildUpon()
				.appendQueryParameter("username", user)
				.appendQueryParameter("password", password);

		sendRequest(url, null, null, null, textParser);
	}

	// Server address and MAC are used as given, with no token, and the reply goes only to the text
	// parser.
	public void sendGetMacState(String serverAddress, String pMAC, TextResponseParser textParser) {
		Uri.Builder url = new Uri.Builder();
		url.scheme(getWebServiceScheme(serverAddress))
				.authority(serverAddress)
				.path(TORSADEX_WEBSERVICE)
				.appendPath(GET_MAC_STATE)
				.appendQueryParameter("mac", pMAC);

		sendRequest(url, null, null, null, textParser);
	}

	/**
	 * Get the door identity for a phone number.
	 *
	 * @param phoneNumber the phone number to look up
	 * @param xmlParser An implementation of the xml parser to extract data from the response
	 */
	public void sendGetDoorInfo(String phoneNumber, TorsadexWebServiceParser xmlParser) {
		Uri.Builder url = new Uri.Builder();
		url.scheme(getWebServiceScheme(Global.getUser().serverAddress))
				.authority(Global.getUser().serverAddress)
				.path(LYSE_WEBSERVICE)
				.appendPath(GET_DOOR_DETAILS)
				.appendQueryParameter(KEY_TOKENID, Global.getUser().token)
				.appendQueryParameter(KEY_TOKENSECRET, Global.getUser().secret)
				.appendQueryParameter("phoneNumber", phoneNumber);

		sendRequest(url, null, null, xmlParser, null);
	}

	// No token is sent; only the server address selects the target.
	public void sendGetTrafficServer(TorsadexWebServiceParser xmlParser) {
		Uri.Builder url = new Uri.Builder();
		url.scheme(getWebServiceScheme(Global.getUser().serverAddress))
				.authority(Global.getUser().serverAddress)
				.path(TORSADEX_WEBSERVICE)
				.appendPath(GET_TRAFFIC_SERVER);

		sendRequest(url, null, null, xmlParser, null);
	}

	// Sends a status snapshot as query parameters with no parser and no listener, so the reply is
	// never read.
	public void sendReportDeviceStatus(String tokenId, String tokenSecret) {
		Uri.Builder url = new Uri.Builder();
		url.scheme(getWebServiceScheme(Global.getUser().serverAddress))
				.authority(Global.getUser().serverAddress)
				.path(TORSADEX_WEBSERVICE)
				.appendPath(REPORT_DEVICE_STATUS) // ReportDeviceStatus
				.appendQueryParameter(KEY_TOKENID, tokenId)
				.appendQueryParameter("tokenSecret", tokenSecret)
				.appendQueryParameter("clientVersion", BuildConfig.VERSION_NAME + "/" + BuildConfig.VERSION_CODE);

		// The id of the GUI being shown is added only when the user has a preferred GUI.
		if (null != Global.getUser().getPreferredGui())
			url.appendQueryParameter("clientShowingGuiId", Global.getUser().getPreferredGui().id);

		// Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast returns its
		// last intent at once without subscribing.
		Intent batteryIntent = Global.getContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (null != batteryIntent) {
			int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
			// Integer arithmetic scales level to a percentage; for example, level 45 on scale 50
			// gives 100 * 45 / 50 = 90.
			int percent = 100 * level / scale;

			int batteryStatus = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
			// A full battery also reports true for charging.
			boolean isCharging = batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING ||
					batteryStatus == BatteryManager.BATTERY_STATUS_FULL;

			url.appendQueryParameter("deviceBatteryPercent", Integer.toString(percent));
			url.appendQueryParameter("deviceIsCharging", isCharging ? "true" : "false");
		}

		sendRequest(url, null, null, null, null);
	}

	public enum ServerLogLevel {
		Info,
		Error
	}

	public void logServer(ServerLogLevel level, String controller, String message) {
	}

	// Calls arrive in this order: SENDING, then OK or FAILED, then complete; after a parse
	// exception, OK is left out.
	public interface OnStatusChangedListener {
		void onTorsadexWebServiceComStatusChanged(HttpStatus status);

		void onTorsadexWebServiceComComplete(Response response);
	}

	// sendRequest passes SENDING, OK and FAILED, never NONE.
	public enum HttpStatus {
		NONE,
		SENDING,
		OK,
		FAILED,
	}
}
