/*
 * Builds a panel's container: a RelativeLayout inside a HorizontalScrollView inside a ScrollView,
 * so the content scrolls in both directions. The optional background image is added first, so it
 * sits behind any views added later. Panels with colour 0 that are neither Normal nor ONECHILD get
 * opaque black. All other panels use their own background colour.
 */
package no.torsadex.gui.drawing;

import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import no.torsadex.Debugger;
import no.torsadex.Global;
import no.torsadex.gui.GuiPanel;

public class PanelView extends ContainerView {

    public PanelView(GuiPanel panel) {
        guiBase = panel;

        ViewGroup guiView = new RelativeLayout(Global.getContext());

        setViewGroup(guiView);

        isScrollable = true;
        ScrollView outerView = new ScrollView(Global.getContext());

        outerView.setHorizontalFadingEdgeEnabled(false);
        HorizontalScrollView innerView = new HorizontalScrollView(Global.getContext());

        innerView.setVerticalFadingEdgeEnabled(false);
        innerView.setOverScrollMode(FrameLayout.OVER_SCROLL_NEVER);
        innerView.setHorizontalScrollBarEnabled(false);
        // Touches on the horizontal scroller also go to this view's listener.
        innerView.setOnTouchListener(this);

        // enable support for scrolling by touch
        outerView.addView(innerView);
        innerView.addView(getViewGroup());

        contentView = outerView;

        if (guiBase.backgroundImageName != null) {
            backgroundView = new GuiImageView(this, guiBase.root.getGuiActivity(), guiBase.backgroundImageName, 0, 0, guiBase.w,
                guiBase.h);
            getViewGroup().addView(backgroundView.imageView, backgroundView.getLayoutParams());
        }

        if (Debugger.scopeEnabled("guiinfo")) {
            getViewGroup().setBackgroundColor(0xFF00AAAA);
        }

        if ((panel.backgroundColor == 0) && (panel.panelType != GuiPanel.EnumGuiPanelType.Normal) && (panel.panelType != GuiPanel.EnumGuiPanelType.ONECHILD)) {
            contentView.setBackgroundColor(0xFF000000);
        } else {
            contentView.setBackgroundColor(panel.backgroundColor);
        }
    }
}
