package no.torsadex.firmwareupdate;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import no.torsadex.Debugger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses an update-check XML reply into read-only firmware details. The constructor reads only the
 * attributes of PanelVersionResponse start tags and ignores other elements and unknown attributes.
 * It closes the stream in every case, then derives whether the update is a platform package.
 */
public class FirmwareInfo {
	private String firmwareLocation;
	private String version;
	private boolean shouldUpdate;
	private boolean forceUpdate;
	/**
	 * Stays -1 when the reply has no updateFileSizeBytes attribute.
	 */
	private long fileSize = -1;
	private String changeLog;
	private Date timeStamp;
	private static final String unusedString = null;
	private boolean platformUpdate;
	
	public FirmwareInfo(InputStream response) throws IOException, XmlPullParserException {
	    try {
	        XmlPullParser parser = Xml.newPullParser();
	        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
	        parser.setInput(response, null);
	        // If several PanelVersionResponse tags appear, later attribute values overwrite
	        // earlier ones.
	        while (parser.next() != XmlPullParser.END_DOCUMENT) {

	        	if (parser.getEventType() == XmlPullParser.START_TAG) {
	        		if (parser.getName().equals("PanelVersionResponse")) {
	        			for (int i = 0; i < parser.getAttributeCount(); ++i) {
	        				String k = parser.getAttributeName(i);
	        				String v = parser.getAttributeValue(i);
	        				if (k.equals("latestVersion")) {
	        					version = v;
	        				} else if (k.equals("shouldUpdate")) {
	        					shouldUpdate = Boolean.parseBoolean(v);
	        				} else if (k.equals("forceUpdate")) {
	        					forceUpdate = Boolean.parseBoolean(v);
	        				} else if (k.equals("updateUrl")) {
	        					firmwareLocation = v;
	        				} else if (k.equals("updateFileSizeBytes")) {
	        					// A non-numeric value throws NumberFormatException out of the
	        					// constructor, after finally has closed the stream.
	        					fileSize = Long.parseLong(v);
	        				} else if (k.equals("changeLog")) {
	        					changeLog = v;
	        				} else if (k.equals("timeStamp")) {
	        					try {
	        						SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
	        						timeStamp = s.parse(v);
	        					} catch (ParseException e) {
	        						// A bad timestamp is only logged; timeStamp stays null and
	        						// parsing goes on.
	        						Debugger.e("fwupdate", "Failed to parse date for firmware update: " + e);
	        					}
	        				}
	        			}
	        		}
	        	}
	        }

	    } finally {
	        response.close();
	    }
	    
	    // An updateUrl ending in fw.zip marks a platform package; one ending in app.apk, or a
	    // missing URL, does not.
	    platformUpdate = (firmwareLocation != null && firmwareLocation.endsWith(".zip"));
	}
	
	public String getFirmwareLocation() {
		return firmwareLocation;
	}
	public String getVersion() {
		return version;
	}
	public boolean shouldUpdate() {
		return shouldUpdate;
	}
	public boolean forceUpdate() {
		return forceUpdate;
	}
	public long getFileSize() {
		return fileSize;
	}
	public boolean isPlatformUpdate() {
		return platformUpdate;
	}
}
