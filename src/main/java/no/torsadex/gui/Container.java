/*
 * Base for GUI elements that hold child views. Drawing creates a ContainerView on first use and
 * registers it with the parent, and children attach their own views through addViewFromChild.
 */
package no.torsadex.gui;

import no.torsadex.Debugger;
import no.torsadex.gui.drawing.ContainerView;

import org.xmlpull.v1.XmlPullParser;

public abstract class Container extends GuiBase {
	ContainerView containerView;
	
	public Container(Container parent, XmlPullParser parser) {
		super(parent, parser);
	}

	public void addViewFromChild(GuiBase childElement) {
		// containerView is taken from guiBaseView on first use, so a child added before this
		// container has a view is logged and dropped.
		if (containerView==null) {
			if (guiBaseView==null) {
				Debugger.e("gui", "Tried to add child to parent without view. Child=" + childElement + ", parent=" + this);
				return;
			} else {
				containerView = (ContainerView) guiBaseView;
			}
		}
		containerView.addChild(childElement.guiBaseView);
	}

	@Override
	public void drawView() {
		if (!isElementShown) {
			if (guiBaseView==null) return;
			guiBaseView.hideView();
		} else {
			if (guiBaseView!=null) {
				guiBaseView.showView();
			}
		}

		// A hidden container with no view has already returned above, so a view is created here
		// once and only for a shown element.
		if (guiBaseView==null) {
			guiBaseView = new ContainerView(this);
			parent.addViewFromChild(this);
		}

		super.drawView();
	}
}
