/*
 * Drives the device update flow. startCheckingVersion queries the server, keeps the parsed
 * FirmwareInfo in newFirmware and reports it; startDownloadUpgradePackage streams the package to
 * targetFile; startInstallUpgradePackage either verifies and installs it through RecoverySystem or
 * hands an APK to the package installer. Each step reports through one StateChangeListener as a
 * state or message code, an error code and a payload. The check and size methods do blocking HTTP
 * on the calling thread, and download and install need newFirmware from a successful check.
 */
package no.torsadex.firmwareupdate;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.RecoverySystem;
import android.provider.Settings;
import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import no.torsadex.Debugger;
import no.torsadex.Global;
import no.torsadex.com.TorsadexWebServiceCom;
import no.torsadex.smartly.BuildConfig;

import org.apache.http.Header;

/**
 * Handles logic for downloading and installing a firmare update. Start by calling startCheckingVersion(), then if there is a newer
 * version on the server, call startDownloadUpgradePackage() to download the package. States, progress and errors are reported
 * to the StateChangeListener.
 * 
 * When the download is done you must then call startInstallUpgradePackage(), which will start installing the package, possibly resulting in a restart.
 */
public class FirmwareManager {
	Context context;
	FirmwareInfo newFirmware;
	/**
	 * Last forwarded download progress value; shared by all downloads and never reset.
	 */
	long lastProgress = -1;
	StateChangeListener listener;
	RequestHandle downloadRequest;
	File targetFile;
	/**
	 * No method clears it, so once stop is called the manager stays stopped.
	 */
	boolean stopped = false;
	
	/**
	 * Forwards RecoverySystem verification percentages as a Long payload under
	 * MESSAGE_VERIFY_PROGRESS.
	 */
	RecoverySystem.ProgressListener verifyProgressListener = new RecoverySystem.ProgressListener() {
		@Override
		public void onProgress(int progress) {
			if (listener != null) {
				listener.onStateOrProgress(StateChangeListener.MESSAGE_VERIFY_PROGRESS, StateChangeListener.NO_ERROR, (long) progress);
			}
		}
	};
	
	public void setListener(StateChangeListener newListener) {
		this.listener = newListener;
	}
	
	public FirmwareManager(Context c) {
		context = c;
	}

	public boolean networkIsOnline() {
		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo ethernetNi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
        NetworkInfo mobileNi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // True when any of Wi-Fi, Ethernet or mobile data is connected or connecting; a type the
        // device lacks returns null and is skipped.
        return (wifiNi != null && wifiNi.isConnectedOrConnecting()) ||
        	(ethernetNi != null && ethernetNi.isConnectedOrConnecting()) ||
        	(mobileNi != null && mobileNi.isConnectedOrConnecting());
	}
	
	private static String buildUpdateCheckUrl() {
		// Falls back to Global.DEFAULT_SERVER when the user has no server address.
		String serverName = Global.DEFAULT_SERVER;
		if (!TextUtils.isEmpty(Global.getUser().serverAddress)) {
			serverName = Global.getUser().serverAddress;
		}
		// The query sends the device's Build fields together with the app's version code and name.
		Uri u = new Uri.Builder()
			.scheme(TorsadexWebServiceCom.getWebServiceScheme(serverName))
			.authority(serverName)
			.path("ws/Lyse.asmx")
			.appendPath("CheckForUpdate")
			.appendQueryParameter("device", Build.DEVICE)
			.appendQueryParameter("panelType", Build.BOARD)
			.appendQueryParameter("bootLoader", Build.BOOTLOADER)
			.appendQueryParameter("osVersion", Build.VERSION.RELEASE)
			.appendQueryParameter("currentVersion", Build.DISPLAY)
			.appendQueryParameter("buildId", Build.ID)
			.appendQueryParameter("serial", Build.SERIAL)
			.appendQueryParameter("appVersionCode", Integer.toString(BuildConfig.VERSION_CODE))
			.appendQueryParameter("appVersionName", BuildConfig.VERSION_NAME)
			.build();
		return u.toString();		
	}
	
	/**
	 * Check if there is a new version available and report the result to the listener
	 */
	public void startCheckingVersion() {
		String url = buildUpdateCheckUrl();
		// The URL is requested twice: once here to test for a 200 reply, then again by
		// fetchFirmwareInfo. A failed probe is reported as no network or as an unreachable server,
		// depending on networkIsOnline.
		if (!checkUrlOk(url)) {
			if (listener != null) {
				if (networkIsOnline()) {
					notifyCheckError(StateChangeListener.ERROR_CANNOT_FIND_SERVER);
				} else {
					notifyCheckError(StateChangeListener.ERROR_NO_NETWORK);
				}
			}
			return;
		}
		
		// A missing setting counts as allowed (1); only an explicit 0 stops the check with
		// ERROR_UNKNOWN_SOURCES_BLOCKED.
		int unknownSources = 1;
		try {
			unknownSources = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS);
		} catch (Settings.SettingNotFoundException e) {
			Debugger.e("fwupdate", "Couldn't get value for installing non-market apps");
			unknownSources = 1;
		}
		if (unknownSources == 0) {
			notifyCheckError(StateChangeListener.ERROR_UNKNOWN_SOURCES_BLOCKED);
			return;
		}
		
		// A null result covers network, stream and XML errors alike and is reported as
		// ERROR_PARSING_FIRMWARE; on success the FirmwareInfo itself is the payload.
		newFirmware = fetchFirmwareInfo(buildUpdateCheckUrl());
		if (newFirmware != null) {
			if (listener != null) {
				listener.onStateOrProgress(StateChangeListener.STATE_IN_CHECKED, StateChangeListener.NO_ERROR, newFirmware);
			}
		} else {
			notifyCheckError(StateChangeListener.ERROR_PARSING_FIRMWARE);
		}
		return;
	}
	
	
	/**
	 * Errors go out under the state they belong to, with a null payload; with no listener they are
	 * dropped.
	 */
	private void notifyCheckError(int errorType) {
		if (listener != null) {
			listener.onStateOrProgress(StateChangeListener.STATE_IN_CHECKED, errorType, null);
		}
	}
	
	private void notifyUpgradeError(int errorType) {
		if (listener != null) {
			listener.onStateOrProgress(StateChangeListener.STATE_IN_UPGRADING, errorType, null);
		}
	}

	/**
	 * @return The size in bytes, or -1 on error
	 */
	public long getUpgradePackageSize() {
		// getContentLength gives -1 when the server sends no length, and that -1 is returned as
		// is; the size from the check reply is used only when the connection throws. The result is
		// also -1 when no check succeeded or the package URL does not answer 200.
		long ret = -1;
		if (newFirmware != null &&
				checkUrlOk(newFirmware.getFirmwareLocation())) {
			// Check with the download URL to get size
			URL url;
			try {
				url = new URL(newFirmware.getFirmwareLocation());
				URLConnection urlConnection = url.openConnection();
				ret = urlConnection.getContentLength();
			} catch (Exception e) {
				// As fallback, use the one provided by versioncheck API
				e.printStackTrace();
				ret = newFirmware.getFileSize();
			}
		} else {
			Debugger.e("fwupdate", "getUpgradePackageSize Failed, mNewFirmware=" + newFirmware);
		}
		return ret;
	}

	public void stop() {
		stopped = true;
		if (downloadRequest != null) {
			// Passing true interrupts a transfer that is already running.
			downloadRequest.cancel(true);
		}		
	}
	
	public void startDownloadUpgradePackage() {

		// newFirmware is dereferenced without a null test, so a successful check must come first.
		// Platform packages always go to /cache/update.zip.
		if (newFirmware.isPlatformUpdate()) {
			targetFile = new File("/cache/update.zip");
		} else {
			String url = newFirmware.getFirmwareLocation();
			// The substring keeps the leading slash: a URL ending in /x/fw.apk gives "/fw.apk",
			// and new File(downloadDir, "/fw.apk") still resolves inside sensioupdates.
			String filename = url.substring(url.lastIndexOf("/"));
			File downloadDir = new File(Environment.getExternalStorageDirectory(), "sensioupdates");
			downloadDir.mkdirs();

			targetFile = new File(downloadDir, filename);
		}
		// A new client is made for each download; downloadRequest keeps its handle so stop can
		// cancel it.
		AsyncHttpClient httpClient= new AsyncHttpClient();
		downloadRequest = httpClient.get(newFirmware.getFirmwareLocation(), new FileAsyncHttpResponseHandler(targetFile) {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable e, File file) {
				Debugger.e("fwupdate", "Firmware download failed: " + e);
				if (listener != null) {
					listener.onStateOrProgress(StateChangeListener.STATE_IN_DOWNLOADING, StateChangeListener.ERROR_WRITE_ERROR, null);
				}
			}

	        @Override
	        public void onSuccess(int statusCode, Header[] headers, File downloadedFile) {
				// After stop the success is not reported. The Boolean payload tells the listener
				// whether installation goes through RecoverySystem or the package installer.
				if (listener != null && !stopped) {
					Boolean platform = newFirmware.isPlatformUpdate();
					listener.onStateOrProgress(StateChangeListener.STATE_IN_DOWNLOADING, StateChangeListener.NO_ERROR, platform);
				}	        
	        }

	        @Override
	        public void onProgress(int value, int total) {
	        	// Only changed values are forwarded, as a Long, so repeated callbacks with the
	        	// same value are dropped.
	        	if (listener != null && value != lastProgress) {
	        		listener.onStateOrProgress(StateChangeListener.MESSAGE_DOWNLOAD_PROGRESS, StateChangeListener.NO_ERROR, (long)value);
	        		lastProgress = value;
	        	}
	        }
		});
	}
	
	/**
	 * Call this when you are ready to install the downloaded package
	 */
	public void startInstallUpgradePackage() {
		// listener is used here without a null check, so setListener must be called before this
		// step.
		listener.onStateOrProgress(StateChangeListener.STATE_IN_UPGRADING, StateChangeListener.NO_ERROR, null);

		if (newFirmware.isPlatformUpdate()) {
			try {
				// A null certificate file makes verifyPackage check against the system default
				// certificates; any exception ends the install with ERROR_PACKAGE_VERIFY_FAILED.
				RecoverySystem.verifyPackage(targetFile, verifyProgressListener, null);
			} catch (Exception e) {
				notifyUpgradeError(StateChangeListener.ERROR_PACKAGE_VERIFY_FAILED);
				Debugger.e("fwupdate", "Verification error: " + e);
				return;
			}
			// A stop during verification keeps the package from being installed.
			if (stopped) {
				return;
			}
			listener.onStateOrProgress(StateChangeListener.MESSAGE_STARTING_INSTALLATION, StateChangeListener.NO_ERROR, null);
			try {
				// On success this reboots the device into recovery to apply the package.
				RecoverySystem.installPackage(context, targetFile);
			} catch (Exception e) {
				notifyUpgradeError(StateChangeListener.ERROR_PACKAGE_INSTALL_FAILED);
				Debugger.e("fwupdate", "Error in installPackage: " + e);
				return;
			}		
		} else {
			// EXTRA_NOT_UNKNOWN_SOURCE marks the install as not coming from an unknown source, and
			// NEW_TASK is set on the intent before it starts from the current activity.
			Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE)
				.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
				.setData(Uri.fromFile(targetFile))
				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Global.getCurrentActivity().startActivityForResult(intent, 0);
		}
	}
	
	public boolean isPlatformUpdate() {
		return newFirmware != null && newFirmware.isPlatformUpdate();
	}

	public boolean forceUpdate() {
		return newFirmware != null && newFirmware.forceUpdate();
	}

	public void cleanDownloadDir() {
		File downloadDir = new File(Environment.getExternalStorageDirectory(), "sensioupdates");

		File tmpDir;
		if (downloadDir.exists()) {
			// Renaming to a sibling path with the current millis appended, e.g.
			// "sensioupdates12345", frees the original name before the recursive delete starts.
			// Nothing happens when the directory does not exist.
			tmpDir = new File(downloadDir.getAbsolutePath() + System.currentTimeMillis());
			downloadDir.renameTo(tmpDir);
		} else {
			return;
		}
        Global.getFh().deleteRecursively(tmpDir);
	}
	
	/**
	 * State and message codes share the first parameter and do not overlap (1 to 3 are states, 4
	 * to 6 are messages); error codes are a separate range where 0 means success. The payload is a
	 * FirmwareInfo after a good check, a Boolean platform flag after a download, a Long for
	 * progress, and otherwise null.
	 */
	public interface StateChangeListener {
		public static final int NO_ERROR = 0;
		public static final int ERROR_NO_NETWORK = 1;
		public static final int ERROR_CANNOT_FIND_SERVER = 2;
		public static final int ERROR_WRITE_ERROR = 3;
		public static final int ERROR_PACKAGE_INSTALL_FAILED = 4;
		public static final int ERROR_PACKAGE_VERIFY_FAILED = 5;
		public static final int ERROR_PARSING_FIRMWARE = 6;
		public static final int ERROR_UNKNOWN_SOURCES_BLOCKED = 7;
		
		public static final int STATE_IN_CHECKED = 1;
		public static final int STATE_IN_DOWNLOADING = 2;
		public static final int STATE_IN_UPGRADING = 3;

		public static final int MESSAGE_DOWNLOAD_PROGRESS = 4;
		public static final int MESSAGE_VERIFY_PROGRESS = 5;
		public static final int MESSAGE_STARTING_INSTALLATION = 6;
		
		/**
		 * Called when firmware iupdate state changed or when progress update in same state, such as a message or an error
		 * 
		 * @param state The state or message type
		 * @param error The error code, or NO_ERROR
		 * @param messagePayload Extra info depending on message, may be FirmwareInfo, Boolean or Long
		 */
		public void onStateOrProgress(int state, int error, Object messagePayload);
	}
	
    private static boolean checkUrlOk(String address) {
        boolean ret = true;
        HttpURLConnection con = null;
        try {
            URL url = new URL(address);
            // setFollowRedirects is static and changes the default for every HttpURLConnection in
            // the process. Only a final 200 counts; any exception, including a null or malformed
            // address, gives false.
            HttpURLConnection.setFollowRedirects(true);
            con = (HttpURLConnection) url.openConnection();
            con.connect();
            ret = (con.getResponseCode() == HttpURLConnection.HTTP_OK);
        } catch (Exception e) {
            Debugger.e("fwupdate", "checkURLOK failed: " + e);
            ret = false;
        } finally {
          if (con != null) {
              con.disconnect();
          }
        }
        return ret;
    }
    
	private static FirmwareInfo fetchFirmwareInfo(String requestURL) {
	    URL url;
	    FirmwareInfo result = null;
	    try {
	        url = new URL(requestURL);
	        URLConnection urlConnection = url.openConnection();
	        // Any failure, including an XML or number error thrown by FirmwareInfo, is printed and
	        // turns into a null result.
	        try (InputStream in = url.openStream()) {
	            result = new FirmwareInfo(in);
	        }
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    return result;
	}
	
}
