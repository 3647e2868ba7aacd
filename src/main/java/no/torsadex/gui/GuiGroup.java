package no.torsadex.gui;

import org.xmlpull.v1.XmlPullParser;

public class GuiGroup extends Container {
	
	/**
	 * The page that was last active in this group.
	 */
	public GuiPage lastActivePage;
	
	public GuiGroup(Container parent, XmlPullParser parser) {
		super(parent, parser);
	}

	@Override
	protected void parseSelf(XmlPullParser parser) {
		// Common attributes handling, used by most controls
		parseCommonAttributes(parser);
	}

	public GuiPage getBestPageToNavigateTo(String contentId) {
		GuiPage topPage = null;
		
		for (GuiBase c : childElementList) {
			if (!c.getClass().equals(GuiPage.class)) continue;
			
			GuiPage childPage = (GuiPage) c;
			
			if (topPage==null) {
				// First child page added, remember it
				topPage = childPage;
			}
			
			if (contentId == null || childPage.contentId != null && childPage.contentId.equalsIgnoreCase(contentId)) {
				// Found exactly the page that we are looking for
				return childPage;
			}
		}
		
		if (topPage!=null) return topPage;
		
		// Come here only if we have no child pages (empty group)
		return null;
	}
}
