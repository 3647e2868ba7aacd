package no.torsadex.handlers;

import android.os.Handler;
import android.os.Looper;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import no.torsadex.Debugger;
import no.torsadex.Global;
import no.torsadex.activities.BaseActivity;
import no.torsadex.gui.GuiElement;
import no.torsadex.gui1.LegacyGuiActivity;

/**
 * The forecast from one url: a list of <time from=".." to=".."> periods (UTC) holding symbol,
 * temperature, windSpeed and windDirection. updateForecast fetches on a thread of its own and
 * then refreshes the listeners on the UI thread, and the legacy GUI when it is the current
 * activity.
 */
public class WeatherHandler {
	/**
	 * A forecast is not fetched again this soon after a successful one. This also ends the loop
	 * where newForecastAvailable asks for a period the document does not hold and so calls
	 * updateForecast again.
	 */
	private static final long MIN_FETCH_INTERVAL_MS = 60 * 1000;

	private final String url;
	private final CopyOnWriteArrayList<GuiElement> listeners = new CopyOnWriteArrayList<>();
	private final AtomicBoolean fetching = new AtomicBoolean(false);
	private volatile long lastSuccessTime;
	/** Replaced as a whole when a new forecast has been parsed, never changed in place. */
	private volatile List<ForecastPeriod> periods = Collections.emptyList();

	public static class ForecastPeriod {
		/** -1 when the period has no symbol. */
		public int symbolNumber = -1;
		/** Degrees Celsius. */
		public float temperature = Float.NaN;
		/** Metres per second. */
		public float windSpeed = Float.NaN;
		/** Degrees, the direction the wind comes from. */
		public float windDirection = Float.NaN;
		private final Date validFrom;
		private final Date validTo;

		ForecastPeriod(Date validFrom, Date validTo) {
			this.validFrom = validFrom;
			this.validTo = validTo;
		}

		public Date getValidFrom() {
			return validFrom;
		}

		public Date getValidTo() {
			return validTo;
		}

		@Override
		public String toString() {
			return validFrom + " - " + validTo + ": symbol " + symbolNumber + ", " + temperature + " C, "
					+ windSpeed + " m/s from " + windDirection;
		}
	}

	/**
	 * @param url Where the forecast document is; "http://" is added when it has no scheme.
	 */
	public WeatherHandler(String url) {
		if (url != null && !url.toLowerCase(Locale.US).startsWith("http://")
				&& !url.toLowerCase(Locale.US).startsWith("https://")) {
			url = "http://" + url;
		}
		this.url = url;
	}

	public void addListener(GuiElement element) {
		listeners.addIfAbsent(element);
	}

	/**
	 * @param time The time to find, or null for now.
	 * @return The period with from <= time < to, or null when no period holds it.
	 */
	public ForecastPeriod getValidForecast(Date time) {
		long t = time == null ? System.currentTimeMillis() : time.getTime();
		for (ForecastPeriod period : periods) {
			if (period.validFrom.getTime() <= t && t < period.validTo.getTime()) {
				return period;
			}
		}
		return null;
	}

	/**
	 * Returns at once; the document is fetched and parsed on a new thread. Does nothing while a
	 * fetch is running or shortly after a successful one. A failed fetch keeps the old periods and
	 * tells nobody.
	 */
	public void updateForecast() {
		if (url == null) {
			Debugger.e("weather", "No url to fetch a forecast from");
			return;
		}
		if (System.currentTimeMillis() - lastSuccessTime < MIN_FETCH_INTERVAL_MS || !fetching.compareAndSet(false, true)) {
			Debugger.d("weather", "Forecast for " + url + " is fresh or being fetched");
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					List<ForecastPeriod> parsed = fetch();
					if (parsed.isEmpty()) {
						Debugger.e("weather", "No forecast periods in " + url);
					} else {
						Debugger.d("weather", "Got " + parsed.size() + " forecast periods from " + url);
						periods = parsed;
						lastSuccessTime = System.currentTimeMillis();
						notifyListeners();
					}
				} catch (Exception e) {
					Debugger.e("weather", "Could not get forecast from " + url + ": " + e);
				} finally {
					fetching.set(false);
				}
			}
		}, "weather").start();
	}

	private List<ForecastPeriod> fetch() throws IOException, XmlPullParserException {
		HttpURLConnection con = UrlMatchIdHandler.connect(url);
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(con.getInputStream(), null);
			return parse(parser);
		} finally {
			con.disconnect();
		}
	}

	/**
	 * Reads every <time> with a parseable from and to, and the values inside it. Other <time>
	 * elements (such as date-only text forecasts) are skipped with their content.
	 */
	private static List<ForecastPeriod> parse(XmlPullParser parser) throws IOException, XmlPullParserException {
		List<ForecastPeriod> result = new ArrayList<>();
		ForecastPeriod current = null;
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG) {
				String name = parser.getName();
				if ("time".equals(name)) {
					Date from = parseTime(parser.getAttributeValue(null, "from"));
					Date to = parseTime(parser.getAttributeValue(null, "to"));
					current = (from != null && to != null) ? new ForecastPeriod(from, to) : null;
				} else if (current != null) {
					if ("symbol".equals(name)) {
						current.symbolNumber = (int) parseNumber(parser.getAttributeValue(null, "number"), -1);
					} else if ("temperature".equals(name)) {
						current.temperature = parseNumber(parser.getAttributeValue(null, "value"), Float.NaN);
					} else if ("windSpeed".equals(name)) {
						current.windSpeed = parseNumber(parser.getAttributeValue(null, "mps"), Float.NaN);
					} else if ("windDirection".equals(name)) {
						current.windDirection = parseNumber(parser.getAttributeValue(null, "deg"), Float.NaN);
					}
				}
			} else if (event == XmlPullParser.END_TAG && "time".equals(parser.getName())) {
				if (current != null) {
					result.add(current);
				}
				current = null;
			}
		}
		return result;
	}

	/**
	 * @param value An ISO time such as 2026-12-18T10:00:00Z, taken as UTC with or without the Z.
	 * @return The time, or null when value is not in that form.
	 */
	private static Date parseTime(String value) {
		if (value == null) {
			return null;
		}
		if (value.endsWith("Z") || value.endsWith("z")) {
			value = value.substring(0, value.length() - 1);
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		format.setLenient(false);
		ParsePosition pos = new ParsePosition(0);
		Date date = format.parse(value, pos);
		return pos.getIndex() == value.length() ? date : null;
	}

	private static float parseNumber(String value, float fallback) {
		if (value != null) {
			try {
				return Float.parseFloat(value.trim());
			} catch (NumberFormatException e) {
				Debugger.e("weather", "Not a number: " + value);
			}
		}
		return fallback;
	}

	private void notifyListeners() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (GuiElement listener : listeners) {
					listener.sendRefresh();
				}
				BaseActivity activity = Global.getCurrentActivity();
				if (activity instanceof LegacyGuiActivity) {
					((LegacyGuiActivity) activity).newForecastAvailable();
				}
			}
		});
	}
}
