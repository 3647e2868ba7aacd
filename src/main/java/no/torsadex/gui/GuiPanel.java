package no.torsadex.gui;

import android.util.Log;

import no.torsadex.Debugger;
import no.torsadex.gui.drawing.PanelView;
import no.torsadex.handlers.AuthHandler;

import org.xmlpull.v1.XmlPullParser;

public class GuiPanel extends Container {

	public enum EnumGuiPanelType {
		Normal,
		SLIDEOUT,
		POPUP,
		DIALOG,
		ONECHILD
	}

	public EnumGuiPanelType panelType;

    public int alarmKeyCnt;

	public GuiPanel(Container parent, XmlPullParser parser) {
		super(parent, parser);
	}

	@Override
	protected void parseSelf(XmlPullParser  parser) {
		// Common attributes handling, used by most controls
		parseCommonAttributes(parser);

        alarmKeyCnt = 4;

        // Here we handle GuiPanel specific attributes
		int cnt = parser.getAttributeCount();

		for (int i = 0; i < cnt; i++) {
			String attrib = parser.getAttributeName(i);

            if (attrib.equalsIgnoreCase("alarmKeyCnt")) {
                try {
                    alarmKeyCnt = Integer.parseInt(parser.getAttributeValue(i));
                } catch (NumberFormatException ex) {
                    Debugger.e("alarm", "Invalid alarmKeyCnt " + parser.getAttributeValue(i));
                }
            }
		}

		// Parse panel type
		panelType = EnumGuiPanelType.Normal;
		if (elementTypeString!=null) {
			try {
				panelType = EnumGuiPanelType.valueOf(elementTypeString);
			} catch (IllegalArgumentException ex) {
				Log.d("XML Parse", "ERROR: Cant parse panel type [" + elementTypeString + "] for element id [" + id + "]");
				panelType = EnumGuiPanelType.Normal; 
			}
		}
	}

	public void hide() {
		setRecursiveVisibility(false, true);
		drawView();
	}

	public void show() {
		if (panelType ==  EnumGuiPanelType.ONECHILD) {
			Log.d("gui", "Show onechild panel " + id);
			// Hide all other panels of this type
			for (GuiBase ge : parent.childElementList) {
				if (ge instanceof GuiPanel && ge != this && (((GuiPanel)ge).panelType ==  EnumGuiPanelType.ONECHILD)) {
					Log.d("gui", "Hide onechild sibling " + ge.id);
					((GuiPanel)ge).hide();
				}
			}
		}

		// If we are on another page, then navigate to page
		GuiPage page = getParentPage();
		if (page!=null && root.currentPage!=page) {
			root.navigateToPage(page.id);
		}

		setRecursiveVisibility(true, true);
		drawView();
	}

	@Override
	protected void setRecursiveVisibility(boolean isVisible, boolean isTopLevelPanelChange) {
		Log.d("gui", "panel " + panelType + " setRecursiveVisibility " + isVisible + ", " + isTopLevelPanelChange + ", id=" + id);

		if (!isVisible && controlId!=null && root.authHandlers!=null) {
			// Reset any PIN entered for this panel's control when the panel is hidden
			AuthHandler handler = root.authHandlers.getHandlerForControlId(controlId);
			if (handler!=null) handler.resetPIN();
		}

		// One-child panels are only shown directly, and notify the root of their visibility changes
		if (panelType == EnumGuiPanelType.ONECHILD) {
			if (!isTopLevelPanelChange && isVisible) {
				return;
			}
			root.notifyPanelVisibilityChange(id, isVisible);
		}

		super.setRecursiveVisibility(isVisible, isTopLevelPanelChange);
	}

	@Override
	public void drawView() {
		if (!isElementShown) {
			if (guiBaseView==null) return;
			guiBaseView.hideView();
		} else {
			if (guiBaseView == null) {
					// Create panel view
					this.guiBaseView = new PanelView(this);
			}

			guiBaseView.showView();

			// If view not yet added to parent I guess we should do it here
			if (this.guiBaseView.getContentView().getParent() == null) {
				parent.addViewFromChild(this);
			}

			// Bring popups and dialogs to front for this parent
			if (panelType != EnumGuiPanelType.Normal) {
				if (panelType == EnumGuiPanelType.POPUP || panelType == EnumGuiPanelType.DIALOG) {
					root.setOverlay(this);
				}

				Log.d("Gui", "Pop to front " + this.id + ", parent " + this.parent + ", visible=" + this.parent.isElementShown + ", view " + this.parent.containerView);
				((PanelView)guiBaseView).getContentView().bringToFront();
				for (GuiBase child : this.childElementList) {
					if (child.isElementShown && child.guiBaseView!=null) {
						((PanelView)guiBaseView).getViewGroup().bringChildToFront(child.guiBaseView.getContentView());
					}
				}
			}
		}

		// Call draw on all child views
		for (GuiBase ge : childElementList) {
			ge.drawView();
		}
	}
}
