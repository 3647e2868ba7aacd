/*
 * Models one state of a GUI element as read from an XML start tag, and decides whether an incoming
 * command's tokens select it. The constructor copies the element's background image and icon as
 * defaults, lets attributes override them, then builds a GuiText from the same parser position,
 * which takes its defaults from the element's text information. addAction collects the actions to
 * run for this state, isMatch tests a chosen command token against matchValue, and setInactive
 * stops sound actions when the state is left.
 */
package no.torsadex.gui;

import java.util.ArrayList;

import no.torsadex.Debugger;

import org.xmlpull.v1.XmlPullParser;

public class GuiState {

	/**
	 * The type of state
	 *
	 */
	public static enum EnumGuiStateType { 
		None,
		Release, 
		Pressed, 
		Hold, 
		Selected, 
		Step, 
		Knob, 
		KnobPressed, 
		Fill, 
		Bck, 
		Txt,
		Scene,
		Idle,
		Authenticated 
	}
	
	/**
	 * Decides which property of the matchId (the element this elemen listen too for messages) will be used to decide the state of this element
	 *
	 */
	public static enum EnumGuiStateMatchProperty {
		VALUE,
		STATE,
		ENABLE,
		PAGE,
		GROUP,
		PANEL,		
		CONTROL
	}
	
	/**
	 * How to interpret match value, EQUAL and NOT_EQUAL is used for matching, 
	 * any other type except None always matches
	 *
	 */
	public static enum EnumGuiStateMatchType {
		None,
		EQUAL,
		NOT_EQUAL,		
		ARRAY_INDEX,
		DEFAULT,
		DATE
	}
	
	/**
	 * Stays null unless a "type" attribute is given; enum names are case-sensitive, so "pressed"
	 * becomes None and is logged.
	 */
	public EnumGuiStateType stateType;
	public String iconName;
	public String backgroundImageName;
	public GuiText textInformation;
	public int lineColor;
	public String text;
	public String id;
	/**
	 * isMatch reads the ENABLE and STATE tokens specially; VALUE and every other property (PAGE,
	 * GROUP, PANEL, CONTROL) read the value token.
	 */
	public EnumGuiStateMatchProperty matchProperty=EnumGuiStateMatchProperty.VALUE;;
	public EnumGuiStateMatchType matchType=EnumGuiStateMatchType.None;
	public String matchValue;
	public GuiElement element;
	protected ArrayList<GuiAction> actionList;
	public String properties;
	public String uri;
	public int blinkDuration;
	public int blinkInterval;
	
	public GuiState(final GuiElement element, final XmlPullParser xpp) {
		this.element=element;
		actionList=new ArrayList<GuiAction>();
		parseAttributes(xpp);
	}
	
	private void parseAttributes(final XmlPullParser xpp) {
		// If we have a background image specified on the element, we should use that as a default
		if(element!=null) {
			backgroundImageName=element.backgroundImageName;
			iconName=element.iconName;
		}		
		// Attribute names compare case-insensitively, unknown names are ignored, and a repeated
		// attribute keeps its last value.
		for (int i = 0; i < xpp.getAttributeCount(); i++) {
			final String attrName=xpp.getAttributeName(i);
			final String attrValue=xpp.getAttributeValue(i);
			if(attrName.equalsIgnoreCase("id")) {
				id=attrValue;
			} else if(attrName.equalsIgnoreCase("text")) {
				text=attrValue;
			} else if(attrName.equalsIgnoreCase("bckImage")) {
				backgroundImageName=attrValue;
			} else if(attrName.equalsIgnoreCase("img")) {
				iconName=attrValue;
			} else if(attrName.equalsIgnoreCase("type")) {
				try {
					stateType=EnumGuiStateType.valueOf(attrValue);
				} catch (final IllegalArgumentException ex) {
					stateType=EnumGuiStateType.None;
					Debugger.e("guistate", "Error - unknown state type value: ["+attrValue+"]");
				}				
			} else if(attrName.equalsIgnoreCase("matchProperty")) {
				try {
					matchProperty=EnumGuiStateMatchProperty.valueOf(attrValue);
				} catch (final IllegalArgumentException ex) {
					matchProperty=EnumGuiStateMatchProperty.VALUE;
					Debugger.e("guistate", "Error - unknown match type value: ["+attrValue+"]");
				}
			} else if(attrName.equalsIgnoreCase("matchType")) {
				try {
					matchType=EnumGuiStateMatchType.valueOf(attrValue);
				} catch (final IllegalArgumentException ex) {
					matchType=EnumGuiStateMatchType.None;
					Debugger.e("guistate", "Error - unknown match type value: ["+attrValue+"]");
				}
			} else if(attrName.equalsIgnoreCase("matchValue")) {
				matchValue=attrValue;
			} else if(attrName.equalsIgnoreCase("lineCol")) {
				try {
					// Parsed as a long and then narrowed, so values above the int range keep their
					// low 32 bits; for example "4294967295" gives -1.
					lineColor=(int) Long.parseLong(attrValue);
				} catch (NumberFormatException e) {
					Debugger.e("guistate", "Error - invalid line colour: ["+attrValue+"]");
				}
			} else if(attrName.equalsIgnoreCase("prop")) {
				properties=attrValue;
			} else if(attrName.equalsIgnoreCase("adr")) {
				uri=attrValue;
			} else if(attrName.equalsIgnoreCase("blinkDuration")) {
				try {
					// On a parse failure the field keeps its previous value, 0 unless set before.
					blinkDuration=Integer.parseInt(attrValue);
				} catch (final NumberFormatException e) {
					Debugger.e("guistate","Unable to parse blink duration "+attrValue);
				}
			} else if(attrName.equalsIgnoreCase("blinkInterval")) {
				try {
					blinkInterval=Integer.parseInt(attrValue);
				} catch (final NumberFormatException e) {
					Debugger.e("guistate","Unable to parse blink interval "+attrValue);
				}
			}
		}
		// All attributes are parsed, we may now try to find the text information for this state
		textInformation=new GuiText(xpp, this);
	}
	
	public void addAction(final GuiAction a) {
		actionList.add(a);
		// An OpenWeb action marks the element's text, not this state's text, as a URL.
		if(GuiAction.EnumGuiActionCommand.OpenWeb==a.actionCommand) {
			element.textInformation.setUrl(true);
		}
	}
	
	/**
	 * Returns false for None, and true for ARRAY_INDEX, DEFAULT and DATE without looking at the
	 * tokens; only EQUAL and NOT_EQUAL compare values.
	 */
	public boolean isMatch(final String[] tokens) {
		boolean res=false;
		if(matchType==EnumGuiStateMatchType.None) {
			res= false;
		} else {
			if(matchType==EnumGuiStateMatchType.EQUAL || matchType==EnumGuiStateMatchType.NOT_EQUAL) {
				// This state, check value here (from the command)
				String val=null;
				switch (matchProperty) {
				case ENABLE:
					// 4 is the enable/disable state
					val=tokens[GuiBase.CMD_ENABLE];
					break;
				case STATE:
					// 5 is the current state
					val=tokens[GuiBase.CMD_STATE];
					break;
				case VALUE:
				default:
					// 6 is the current value
					val=tokens[GuiBase.CMD_VALUE];
					break;
				}
				boolean equal=false;
				try {
					// Numbers are compared as floats first, so "1.0" equals "1"; if either side
					// fails to parse, an exact string comparison is used instead.
					final float fval=Float.parseFloat(val);
					final float myMatch=Float.parseFloat(matchValue);
					equal = (fval==myMatch);
				} catch (final NumberFormatException nfe) {
					// Probably a string
					equal=matchValue.equals(val);
				}
				if(matchType==EnumGuiStateMatchType.EQUAL) {
					res = equal;					
				} else {
					res = equal==false;
				}				
			} else {				
				res = true;
			}
		}
		return res;		
	}

	/**
	 * Stops only PlaySound and PlaySoundLoop actions; other actions are left untouched.
	 */
	public void setInactive() {
		for (final GuiAction a : actionList) {
			if(a.actionCommand==GuiAction.EnumGuiActionCommand.PlaySoundLoop || a.actionCommand==GuiAction.EnumGuiActionCommand.PlaySound) {
				a.stopPlaying();
			}
		}
	}

	@Override
	public String toString() {	
		if(element!=null && element.matchId!=null) {
			return stateType+" ("+ matchProperty+" "+element.matchId+" "+matchType+" "+matchValue+") "+id;			
		} else {
			return stateType+" ("+ matchProperty+" "+matchType+" "+matchValue+") "+id;
		}
    }
}
