package no.torsadex.handlers;

import android.content.Context;
import android.text.TextUtils;

import no.torsadex.Debugger;
import no.torsadex.Global;
import no.torsadex.data.User;

/**
 * Keeps the SIP account of the logged in user. This build has no SIP stack, so logging in and out
 * only means storing or clearing the credentials kept in the User.
 */
public class SipCredentialsHandler {

	private static SipCredentialsHandler instance;

	/**
	 * The context is not needed while there is no SIP stack to start.
	 */
	public static synchronized SipCredentialsHandler getInstance(Context context) {
		if (instance == null) {
			instance = new SipCredentialsHandler();
		}
		return instance;
	}

	private SipCredentialsHandler() {
	}

	/**
	 * Stores the explicitly given credentials in the user, marking them as an override of the
	 * ones from the server, and saves the user. A null or blank value keeps what is stored, so
	 * calling with only nulls changes nothing.
	 */
	public void loginUser(String username, String password, String domain, String proxy) {
		try {
			User user = Global.getUser();
			boolean changed = false;
			if (!TextUtils.isEmpty(username)) {
				user.sipAccountUsername = username;
				changed = true;
			}
			if (!TextUtils.isEmpty(password)) {
				user.sipPassword = password;
				changed = true;
			}
			if (!TextUtils.isEmpty(domain)) {
				user.sipDomain = domain;
				changed = true;
			}
			if (!TextUtils.isEmpty(proxy)) {
				user.sipProxy = proxy;
				changed = true;
			}
			if (changed) {
				user.sipAccountOverride = true;
				user.writeToFile();
				Debugger.d("sip", "Stored SIP account " + user.sipAccountUsername + "@" + user.sipDomain);
			}
		} catch (Exception e) {
			Debugger.e(e, "Unable to store SIP credentials");
		}
	}

	/**
	 * @param clearCredentials true to forget and save away the stored SIP credentials as well
	 */
	public void logoutUser(boolean clearCredentials) {
		if (!clearCredentials) {
			return;
		}
		try {
			User user = Global.getUser();
			user.clearSipDetails();
			user.writeToFile();
			Debugger.d("sip", "Cleared SIP account");
		} catch (Exception e) {
			Debugger.e(e, "Unable to clear SIP credentials");
		}
	}
}
