/*
 * A page container that reads its contentId and, from a gesture element with two attributes, the
 * ids of the pages reached by swiping left or right.
 */
package no.torsadex.gui;

import android.view.GestureDetector;

import org.xmlpull.v1.XmlPullParser;

public class GuiPage extends Container {
	
	private GestureDetector gestureDetector;
	private String rightPage, leftPage;
	protected String contentId;

	public GuiPage(Container parent, XmlPullParser parser)  {
		super(parent, parser);
	}
	
	/* (non-Javadoc)
	 * @see no.torsadex.gui.GuiBase#parseSelf(org.xmlpull.v1.XmlPullParser)
	 */
	@Override
	protected void parseSelf(XmlPullParser parser) {
		// Common attributes handling, used by most controls
		parseCommonAttributes(parser);

        int cnt = parser.getAttributeCount();

        for (int i = 0; i < cnt; i++) {
            String attrib = parser.getAttributeName(i);
            String value = parser.getAttributeValue(i);

            // contentId is the value GuiGroup.getBestPageToNavigateTo compares, ignoring case,
            // when it picks a page.
            if (attrib.equalsIgnoreCase("contentId")) {
            	contentId = value;
            }
        }
	}
	
	protected void parseGestureAttributes(XmlPullParser parser) {
		// Accepts only elements with exactly two attributes, named action and then pageId in that
		// order; anything else is ignored.
		if (parser.getAttributeCount() != 2) {
			// We need two attributes. Else this is not what we are looking for
			return;
		}
        String attrib1 = parser.getAttributeName(0);
        String attrib2 = parser.getAttributeName(1);
        if (!attrib1.equalsIgnoreCase("action") || !attrib2.equalsIgnoreCase("pageId")) {
        	return;
        }
        
        String value1 = parser.getAttributeValue(0);
        String value2 = parser.getAttributeValue(1);
        
        // Swiping left reveals the page to the right, so SwipeLeft with pageId "settings" sets
        // rightPage to "settings"; other action values change nothing.
        if (value1.equalsIgnoreCase("SwipeLeft")) {
        	rightPage = value2;
        } else if (value1.equalsIgnoreCase("SwipeRight")) {
        	leftPage = value2;
        }
	}
	

	
	/**
	 * Returns null when no SwipeRight gesture was parsed.
	 */
	public String getLeftPage() {
		if (leftPage!=null) {
			return leftPage;
		}
		return null;
	}
	
	public String getRightPage() {
		if (rightPage!=null) {
			return rightPage;
		}
		return null;
	}
	
	/**
	 * @return the gestureDetector
	 */
	public GestureDetector getGestureDetector() {
		return gestureDetector;
	}
	
	public boolean hasGestureDetector() {
		return (gestureDetector != null);
	}
}
