/*
 * Groups GuiSymbol entries under a numeric id and a name that are read from a tag's attributes.
 */
package no.torsadex.gui;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class GuiSymbolTable {
	
	public int id;
	public String name;
	public ArrayList<GuiSymbol>symbolList;
	
	public GuiSymbolTable(final XmlPullParser xp) {
		// The constructor reads only the table's own attributes, so symbolList starts empty and is
		// filled through the public field.
		symbolList=new ArrayList<GuiSymbol>();
		parseAttributes(xp);
	}

	/**
	 * Linear search returning the first symbol with that id, or null when none matches.
	 */
	public GuiSymbol getSymbolWithId(final int id) {
		for(final GuiSymbol sym : symbolList) {
			if(sym.id==id) return sym;
		}
		return null;
	}

	public void parseAttributes(final XmlPullParser xp) {
		// A missing or unparsable id stays -1 and a missing name stays null.
		id=-1;
		name=null;
		for (int i = 0; i < xp.getAttributeCount(); i++) {
			final String an=xp.getAttributeName(i);
			final String av=xp.getAttributeValue(i);
			if(an.equalsIgnoreCase("id")) {
				try {
					id=Integer.parseInt(av);
				} catch (final Exception e) {					
				}
			} else if(an.equalsIgnoreCase("name")) {
				name=av;				
			}
		}
	}

}
