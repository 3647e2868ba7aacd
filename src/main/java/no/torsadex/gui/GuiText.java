/*
 * Holds text position, size, alignment, colour and format for an element or for one of its states,
 * parsed from XML attributes. Text for a state starts as a copy of its element's settings, while
 * text for an element starts from fixed defaults. Percentage attributes are turned into pixels
 * using the element's current w and h, and an unset width or height falls back to the element
 * size, swapped for vertical elements. getSuitableTextSize either scales a fixed font size or
 * shrinks a measured size until the text fits.
 */
package no.torsadex.gui;

import android.graphics.Paint;
import android.text.TextUtils;
import android.util.TypedValue;

import no.torsadex.Debugger;
import no.torsadex.smartly.utils.ResourceCache;

import org.xmlpull.v1.XmlPullParser;

public class GuiText {	
	/**
	 * Horizontal flags use the low bits and vertical flags start at bit 16, so one flag of each
	 * kind can be ORed into textAlign.
	 */
	public static int ALIGN_LEFT=1;
	public static int ALIGN_HCENTER=2;
	public static int ALIGN_RIGHT=4;
	public static int ALIGN_ICONRIGHT=8;

	public static int ALIGN_TOP=65536;
	public static int ALIGN_VCENTER=131072;
	public static int ALIGN_BOTTOM=262144;
	public static int ALIGN_BELOW=524288;
	
	public int textSize;
	public boolean isTextBold;
	public int textX;
	public int textY;
	public int textAlign;
	public int textW;
	public int textH;
	public GuiElement element;
	public GuiState state;
	public String textFormat;
	public int textColor;
	private Paint paint;
	public boolean isUrl;

	public GuiText(final XmlPullParser xp, final GuiElement e) {
		this.element=e;
		parseTextAttributes(xp);
	}

	public GuiText(final XmlPullParser xp, final GuiState st) {
		this.state=st;
		this.element=st.element;
		parseTextAttributes(xp);
	}

	public void parseTextAttributes(final XmlPullParser xp) {
		textFormat=null;
		// Text for a state requires its element's textInformation to exist already, because every
		// default is copied from it.
		if(state!=null) {
			// Take defaults from the base element
			textSize=state.element.textInformation.textSize;
			textAlign=state.element.textInformation.textAlign;

			isTextBold=state.element.textInformation.isTextBold;
			textX=state.element.textInformation.textX;
			textY=state.element.textInformation.textY;
			textW=state.element.textInformation.textW;
			textH=state.element.textInformation.textH;
			textColor=state.element.textInformation.textColor;
		} else {
			textSize=12;
			textAlign=ALIGN_HCENTER|ALIGN_VCENTER;
			textColor=0xffffffff;
		}

	
		for (int i = 0; i < xp.getAttributeCount(); i++) {
			final String an=xp.getAttributeName(i);
			final String av=xp.getAttributeValue(i);
			if(an.equalsIgnoreCase("txtFormat")) {
				textFormat=av;
				// Every "st:" in the format is rewritten, not only the leading one; "st:a st:b"
				// becomes "%st:a %st:b".
				if(textFormat.startsWith("st:")) {
					textFormat=textFormat.replace("st:", "%st:");					
				}				
			} else if(an.equalsIgnoreCase("fontSize")) {
				try {
					
					textSize=Integer.parseInt(av);
				} catch (final Exception e) { }
			} else if(an.equalsIgnoreCase("fontBold")) {
				isTextBold=Boolean.parseBoolean(av);				
			} else if(an.equalsIgnoreCase("fontCol")) {
				// Narrowing from long lets colours above the int range keep their bit pattern, for
				// example "4294967295" becomes -1.
				textColor=(int) Long.parseLong(av);
			} else if(an.equalsIgnoreCase("txtAlign")) {
				final String s=av.toLowerCase();
				textAlign=0;
				// The horizontal part is read from the prefix and the vertical part from the
				// suffix; "lefttop" gives LEFT|TOP, and "center" matches both, giving
				// HCENTER|VCENTER.
				if(s.equals("rightoficon")) {
					textAlign=ALIGN_ICONRIGHT|ALIGN_VCENTER;
				} else {
					if(s.startsWith("left")) {
						textAlign|=ALIGN_LEFT;
					} else {
						if(s.startsWith("center")) {
							textAlign|=ALIGN_HCENTER;
						} else {
							if(s.startsWith("right")) {
								textAlign|=ALIGN_RIGHT;
							}
						}
					}
					if(s.endsWith("top")) {
						textAlign|=ALIGN_TOP;
					} else {
						if(s.endsWith("center")) {
							textAlign|=ALIGN_VCENTER;
						} else {
							if(s.endsWith("bottom")) {
								textAlign|=ALIGN_BOTTOM;
							} else {
								if(s.endsWith("below")) {
									textAlign|=ALIGN_BELOW;
								}
							}
						}
					}
				}
				// An unrecognised value leaves textAlign at 0, with no fallback to the default.
				if(textAlign==0) {
					Debugger.d("text", "Unknown text align value: ["+s+"]");
				}
			} else if(an.equalsIgnoreCase("txtX")) {
				// The value is a percentage of the element size; "25" on a width of 200 gives 50,
				// and zero or negative values keep the default.
				final float n=Float.parseFloat(av);
				if(n>0f) {
					textX=(int) (((double)n/100.0) * element.w);
				}
			} else if(an.equalsIgnoreCase("txtY")) {
				final float n=Float.parseFloat(av);
				if(n>0f) {
					textY=(int) (((double)n/100.0) * element.h);
				}				
			} else if(an.equalsIgnoreCase("txtW")) {
				final float n=Float.parseFloat(av);
				if(n>0f) {
					textW=(int) (((double)n/100.0) * element.w);
					if(n>200) {
						Debugger.d("gui", "breakPoint - TxtW is more than 200% value="+n+" ElementWidth="+element.w+" textW="+textW);						
					}
				}
				
			} else if(an.equalsIgnoreCase("txtH")) {
				final float n=Float.parseFloat(av);
				if(n>0f) {
					textH=(int) (((double)n/100.0) * element.h);
				}
			}
		}
		// This runs after the loop, so an explicit txtW or txtH wins; for a vertical element the
		// width and height are swapped.
		if(textW==0) {
			textW= element.vertical ? element.h : element.w;
		}
		if(textH==0) {
			textH=element.vertical ? element.w : element.h;
		}
	}

	public void setUrl(final boolean b) {
		this.isUrl=b;
		
	}

	/**
	 * The first horizontal flag found names the start and the first vertical flag adds a suffix;
	 * LEFT|TOP gives "LeftTop", 0 gives "None", and TOP alone gives "NoneTop".
	 */
	public static String alignToText(final int align) {
		String s="None";
		if((ALIGN_LEFT&align)!=0) {
			s="Left";
		}else if((ALIGN_RIGHT&align)!=0) {
			s="Right";
		}else if((ALIGN_HCENTER&align)!=0) {
			s="Center";
		}else if((ALIGN_ICONRIGHT&align)!=0) {
			s="IconRight";
		}
		
		if((ALIGN_TOP&align)!=0) {
			s+="Top";
		}else if((ALIGN_VCENTER&align)!=0) {
			s+="Center";
		}else if((ALIGN_BOTTOM&align)!=0) {
			s+="Bottom";
		}else if((ALIGN_BELOW&align)!=0) {
			s+="Below";
		}
		return s;
	}

	/**
	 * If a fixed textSize is set, it is scaled by h/hOrg when the root scales text (12 with h 200
	 * and hOrg 100 gives 24), or otherwise converted from dip. With no fixed size, empty text
	 * returns h unchanged.
	 */
	public int getSuitableTextSize(final String text,final int w, final int h) {
		int ts = h;
		if(textSize > 0) {
			float actualTextSize = -1;
			if(element.root.scaleText) {
				final float ch = element.h * 1.0f;
				final float dh = element.hOrg;
				final float ratioH = ch / dh;
				actualTextSize = textSize * ratioH;
			} else {
				actualTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, textSize, element.root.guiActivity.getDisplayMetrics());
			}
			Debugger.d("gui", "Element "+element.id+" scale ratio="+element.ratioH+", formal textSize="+textSize+" actual="+actualTextSize+", scaleText="+element.root.scaleText);
			ts = (int) actualTextSize;
		}
		else if(TextUtils.isEmpty(text)) {
			Debugger.e("text","Asked to find text size for empty string or null");			
		} else {
			// Guess largest size required for a text inside the given bounds
			
	        if (paint == null) {
	        	paint = new Paint();
	        	paint.setAntiAlias(true);	        	
	        }
	        Debugger.d("text", "Calculate font size for string "+text+" inside "+w+"x"+h);
    		paint.setTypeface(ResourceCache.getInstance().getFont(isTextBold ? ResourceCache.FontWeight.BOLD : ResourceCache.FontWeight.REGULAR));
			ts=h;			
    		paint.setTextSize(ts);
			// Starting from h, the size drops by one until the measured width and line height,
			// each padded by 10%, fit inside w and h, but never below 6.
			while(ts>6 && ((paint.measureText(text)*1.1f)>w ||(((paint.descent()-paint.ascent()))*1.1f)>h )) {
				Debugger.d("text","Try smaller size, "+ts+" resulted in "+paint.measureText(text)+"x"+(paint.descent()-paint.ascent()));
				ts--;
				paint.setTextSize(ts);
			}

		}
		return ts;
	}

}
