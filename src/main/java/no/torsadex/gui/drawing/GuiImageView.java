package no.torsadex.gui.drawing;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import no.torsadex.Debugger;
import no.torsadex.smartly.utils.ResourceCache;

public class GuiImageView {

	public ImageView imageView;
	private RelativeLayout.LayoutParams layoutParams;
	private String imageUrl;

	// Only call this on the UI thread.
	public void changeImageTo(String newImageUrl, GuiBaseView viewController) {
		Debugger.d("gui.guiimageview", "" + viewController.guiBase.id + " changes image to " + newImageUrl + ", old " + imageUrl);
		// Also true when both are null.
		if ((imageUrl != null && imageUrl.equals(newImageUrl)) || (imageUrl == null && newImageUrl == null)) {
			// No need to change to new image, it's the same as the old one.
			return;
		}
		
		BitmapDrawable bitmap = null;
		// An empty URL clears the image and is kept as imageUrl, like null.
		if (newImageUrl != null && newImageUrl.length() > 0) {
			bitmap = ResourceCache.getInstance().getBitmapDrawable(newImageUrl, viewController.guiBase.w, viewController.guiBase.h, viewController);
		}
		imageView.setImageDrawable(bitmap);
		imageView.postInvalidate();
		// If the bitmap was not available, imageUrl stays old, so a later call with the same URL
		// tries again instead of returning early.
		if (bitmap != null || newImageUrl == null || newImageUrl.length() == 0) {
			// Either we successfully found the pending image, or we're requesting
			// removal of the image, so we should change to the new imageUrl.
			imageUrl = newImageUrl;
		}
	}
	
	private void setup(Context context, String imageUrl, RelativeLayout.LayoutParams layoutParams, GuiBaseView viewController) {
		BitmapDrawable bitmap;
		imageView = new ImageView(context);
		if (imageUrl != null) {
			bitmap = ResourceCache.getInstance().getBitmapDrawable(imageUrl, viewController.guiBase.w, viewController.guiBase.h, viewController);
			if (bitmap != null) {
				// Recorded only on success, for the same retry reason as in changeImageTo.
				this.imageUrl = imageUrl;
			}
			imageView.setImageDrawable(bitmap);
		}
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);

		if (Debugger.scopeEnabled("guiinfo")) {
			imageView.setBackgroundColor(0x550000AA);
		}
		this.layoutParams = layoutParams;
	}
	
	public GuiImageView(GuiBaseView viewController, Context context, String imageUrl, RelativeLayout.LayoutParams layoutParams) {
		setup(context, imageUrl, layoutParams, viewController);
	}
	
	public GuiImageView(GuiBaseView viewController, Context context, String imageUrl, int marginLeft, int marginTop, int width, int height) {
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
		layoutParams.setMargins(marginLeft, marginTop, 0, 0);
		setup(context, imageUrl, layoutParams, viewController);
	}

	public RelativeLayout.LayoutParams getLayoutParams() {
		return layoutParams;
	}
}
