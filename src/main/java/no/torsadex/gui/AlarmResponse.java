/*
 * Holds the location, query and alarm state of an alarm reply. These are either set by hand from a
 * location id or read from the attributes of an AlarmResponse XML element. The stream constructor
 * sets error, which stays true unless that element is found and parsing ends without an exception.
 */
package no.torsadex.gui;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import no.torsadex.Debugger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AlarmResponse extends Object {
	public String locationId;
	public String query;
	public String alarmState;
	public boolean error = false;
	
	public AlarmResponse(String locationId) {
		this.locationId = locationId;
	}
	
	public AlarmResponse(InputStream responseStream) {
		// Starts as an error, so a null stream, a document without an AlarmResponse element or a
		// parse failure all leave error true.
		error = true;
		if (responseStream != null) {
			XmlPullParser parser = Xml.newPullParser();
			try {
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				parser.setInput(responseStream, "Utf-8");
				
				// Reading stops at the first END_TAG event, so only elements opened before the
				// first closing tag are examined; attribute names match regardless of case, and
				// unknown ones are ignored.
				while (parser.next() != XmlPullParser.END_TAG) {
					if (parser.getEventType() == XmlPullParser.START_TAG) { 
						String name = parser.getName();
						
						if (name.equalsIgnoreCase("AlarmResponse")) {
							// Extract some details from root element attributes
							error = false;
							int cnt = parser.getAttributeCount();
							for (int i=0; i<cnt; i++) {
								String attrib = parser.getAttributeName(i);
								
								if (attrib.equalsIgnoreCase("location")) {
									locationId = parser.getAttributeValue(i);
								} else if (attrib.equalsIgnoreCase("alarmState")) {
									alarmState = parser.getAttributeValue(i);
								} else if (attrib.equalsIgnoreCase("query")) {
									query = parser.getAttributeValue(i);
								}
							}
						}
					}
					
				}
				
			} catch (XmlPullParserException e) {
				error = true;
				Debugger.e(e, "ParseAlarmResponse() -  XmlPullParserException");
			} catch (IOException e) {
				error = true;
				Debugger.e("alarm", "IOException parsing alarm response:" + e.getMessage());
				e.printStackTrace();
			}
		}
	}

	@Override
	public String toString() {
		return "AlarmResponse [locationId=" + locationId + ", query=" + query + ", alarmState=" + alarmState + ", error=" + error + "]";
	}
	
	

}
