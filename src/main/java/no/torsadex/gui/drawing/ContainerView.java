/*
 * Wraps a Container element in a RelativeLayout, either supplied or newly created, that holds the
 * child views; addChild places each child at its element's x, y, w and h. The background image is
 * a GuiImageView at 0,0 sized to the element, which updateImages creates once and afterwards only
 * swaps to the current image name. onBackPressed offers the back press to the children in list
 * order.
 */
package no.torsadex.gui.drawing;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import no.torsadex.Global;
import no.torsadex.gui.Container;
import no.torsadex.gui.GuiBase;

/**
 * Holds child views
 *
 */
public class ContainerView extends GuiBaseView {

    // background view is in superclass GuiBaseView
    private ViewGroup container;


    /**
     * Sets none of guiBase, container or contentView.
     */
    public ContainerView() {
        super();
    }


    public ContainerView(GuiBase g) {
        this(g, null);
    }


    public ContainerView(GuiBase g, RelativeLayout vg) {
        // Only Container elements are accepted; anything else throws before any view is created.
        if (!(g instanceof Container)) {
            throw new IllegalArgumentException("Argument must be a subclass of Container");
        }

        guiBase = g;

        if (vg == null) {
            vg = new RelativeLayout(Global.getContext());
        }
        container = vg;
        contentView = vg;
        contentView.setOnTouchListener(this);

        // Run before any child is added, so the background is the layout's first child and draws
        // beneath later children.
        updateImages();

        setBackgroundColor();
    }



    /**
     * Container view
     *
     * @return The container viewgroup
     */
    public ViewGroup getViewGroup() {
        return container;
    }


    /**
     * Changes only the target of addChild; contentView, its touch listener and the background stay
     * on the original layout.
     */
    public void setViewGroup(ViewGroup vg) {
        container = vg;
    }

    public void addChild(GuiBaseView child) {
        // A null child is ignored.
        if (child == null) {
            return;
        }

        View cView = child.getContentView();
        ViewGroup.LayoutParams params = child.createParams(
                child.guiBase.x,
                child.guiBase.y,
                child.guiBase.w,
                child.guiBase.h);

        container.addView(cView, params);
    }


    @Override // GuiBaseView
    public void updateImages() {

        if (guiBase.backgroundImageName != null) {
            // When backgroundImageName is null nothing changes, and an existing background keeps
            // its image.
            if (backgroundView == null) {
                // Add background image
                backgroundView = new GuiImageView(
                    this,
                    guiBase.root.getGuiActivity(),
                    guiBase.backgroundImageName,
                    0,
                    0,
                    guiBase.w,  // respecting pane size
                    guiBase.h);
                ((RelativeLayout)contentView).addView(
                        backgroundView.imageView,
                        backgroundView.getLayoutParams());
            } else {
                backgroundView.changeImageTo(guiBase.backgroundImageName, this);
            }
        }
    }

    @Override
    public boolean onBackPressed()
    {
        // The first child whose view reports the press handled stops the search; children without
        // a view are skipped, and false means none handled it.
        for (GuiBase base : guiBase.childElementList) {
            if (base.guiBaseView != null &&
                base.guiBaseView.onBackPressed())
            {
                    return true;

            }
        }
        return false;
    }

}
