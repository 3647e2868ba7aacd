/*
 * Holds one symbol entry, an id with its text and image name, read from the attributes of an XML
 * tag.
 */
package no.torsadex.gui;

import org.xmlpull.v1.XmlPullParser;

public class GuiSymbol {
	public String text;
	public String imageName;
	public int id;
	
	public GuiSymbol(final XmlPullParser xp) {
		parseAttributes(xp);
	}

	public void parseAttributes(final XmlPullParser xp) {
		// A missing or unparsable id leaves -1 and a missing text leaves an empty string;
		// imageName stays null when absent.
		id=-1;
		text="";
		for (int i = 0; i < xp.getAttributeCount(); i++) {
			final String an=xp.getAttributeName(i);
			final String av=xp.getAttributeValue(i);
			if(an.equalsIgnoreCase("id")) {
				try {
					id=Integer.parseInt(av);
				} catch (final Exception e) {					
				}
			} else if(an.equalsIgnoreCase("text")) {
				text=av;
				
			} else if(an.equalsIgnoreCase("image")) {
				imageName=av;
			}
		}

	}
}
