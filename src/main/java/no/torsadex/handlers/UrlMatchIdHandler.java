package no.torsadex.handlers;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import no.torsadex.Debugger;
import no.torsadex.Utils;
import no.torsadex.gui.GuiBase;
import no.torsadex.smartly.utils.StreamUtility;

/**
 * Texts for elements whose matchId is "url". The urls are registered while the GUI is parsed; a
 * worker thread fetches them (updateStrings) and the UI thread reads the stored body texts
 * (getStringForUrl). Texts are keyed by the url as registered, before token replacement.
 */
public class UrlMatchIdHandler {
	static final int TIMEOUT_MS = 20000;

	private static UrlMatchIdHandler instance;

	private final Set<String> urls = new CopyOnWriteArraySet<>();
	private final Map<String, String> strings = new ConcurrentHashMap<>();

	public static synchronized UrlMatchIdHandler getInstance() {
		if (instance == null) {
			instance = new UrlMatchIdHandler();
		}
		return instance;
	}

	public static synchronized void freeInstance() {
		instance = null;
	}

	private UrlMatchIdHandler() {
	}

	public void addUrl(String url) {
		if (url != null && url.length() > 0) {
			urls.add(url);
		}
	}

	public int numberOfUrls() {
		return urls.size();
	}

	/**
	 * @return The last body text fetched from url, or null when none has been fetched.
	 */
	public String getStringForUrl(String url) {
		return url == null ? null : strings.get(url);
	}

	/**
	 * Fetches every url, blocking, so it runs on a worker thread. A url that fails keeps its
	 * previous text. The listeners are refreshed on the UI thread afterwards.
	 */
	public void updateStrings(final ArrayList<GuiBase> listeners) {
		for (String url : urls) {
			if (Thread.currentThread().isInterrupted()) {
				return;
			}
			try {
				HttpURLConnection con = connect(Utils.replaceUrlTokens(url));
				String body = StreamUtility.streamToString(con.getInputStream());
				con.disconnect();
				strings.put(url, body.trim());
				Debugger.d("urlmatch", "Got " + body.length() + " chars for " + url);
			} catch (Exception e) {
				Debugger.e("urlmatch", "Could not fetch " + url + ": " + e);
			}
		}
		if (listeners != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					for (GuiBase listener : listeners) {
						listener.sendRefresh();
					}
				}
			});
		}
	}

	/**
	 * Opens url with GET and returns the connection once it answers 200.
	 */
	static HttpURLConnection connect(String url) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setConnectTimeout(TIMEOUT_MS);
		con.setReadTimeout(TIMEOUT_MS);
		int code = con.getResponseCode();
		if (code != HttpURLConnection.HTTP_OK) {
			con.disconnect();
			throw new IOException("HTTP " + code + " from " + url);
		}
		return con;
	}
}
