/*
 * Displays a still image fetched over HTTP and refreshed periodically. startRefreshTask hands a
 * recurring job to the parent GuiRoot. Each run makes a blocking GET, decodes the bytes on that
 * thread and posts the bitmap to the view for display. The decode options persist between runs so
 * each decode can reuse the previous bitmap's memory, and stopRefreshTask cancels the job.
 */
package no.torsadex.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.widget.ImageView;

import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import no.torsadex.Debugger;
import no.torsadex.Global;
import no.torsadex.activities.Gui2Activity;
import no.torsadex.gui.GuiRoot;
import no.torsadex.smartly.utils.ResourceCache;

import org.apache.http.Header;

public class StillImageCamView extends ImageView {
	String url;
	int refreshIntervalMinutes;
	
	/**
	 * reuseOptions carries the sample size and the bitmap to reuse across runs; boundsOptions only
	 * reads an image's size without decoding pixels.
	 */
	BitmapFactory.Options reuseOptions;
	BitmapFactory.Options boundsOptions;

	SyncHttpClient httpClient;
	
	ScheduledFuture refreshTask;
	
	public StillImageCamView(String url, int refreshIntervalMinutes) {
		super(Global.getContext());
		
		this.url = url;
		this.refreshIntervalMinutes = refreshIntervalMinutes;
		
		reuseOptions = new BitmapFactory.Options();
		reuseOptions.inPurgeable = true;
		reuseOptions.inInputShareable = true;
		reuseOptions.inMutable = true;
	
		boundsOptions = new BitmapFactory.Options();
		boundsOptions.inJustDecodeBounds = true;
	
		httpClient = new SyncHttpClient();
		setScaleType(ScaleType.FIT_CENTER);
	}
	
	public void startRefreshTask(GuiRoot parent) {
		Debugger.d("camera", "Start fetching images from " + url);
		
		// Skips scheduling while a task is still live, so repeated calls do not stack fetchers; a
		// cancelled future counts as done, so restarting after stopRefreshTask works.
		if (refreshTask == null || refreshTask.isDone()) {
			refreshTask = parent.scheduleRecurringTask(new Runnable() {
				@Override
				public void run() {
					Debugger.i("camera", this + " Issue HTTP request to " + url);
					httpClient.get(Global.getContext(), url, new BinaryHttpResponseHandler(new String[] {".*"}) {
						@Override
						public void onSuccess(int statusCode, Header[] headers, byte[] response) {
							Debugger.i("camera", "Received image data, " + response.length + " bytes");
							Bitmap bitmap = null;
							
							try {
								BitmapFactory.decodeByteArray(response, 0, response.length, boundsOptions);
								Debugger.i("camera", "Image dimensions " + boundsOptions.outWidth + "x" + boundsOptions.outHeight + ", this is " + StillImageCamView.this.getWidth() + "x" + StillImageCamView.this.getHeight());
								
								// Halves the decode when the image exceeds twice the view's width
								// or height; a view size of 0, meaning not laid out yet, skips
								// that check. Example: view 400x300, image 1280x720, 1280 > 800,
								// so sample size 2 gives a 640x360 bitmap.
								if ((StillImageCamView.this.getWidth() > 0 && boundsOptions.outWidth > StillImageCamView.this.getWidth() * 2) ||
									(StillImageCamView.this.getHeight() > 0 && boundsOptions.outHeight > StillImageCamView.this.getHeight() * 2)) {
									
									reuseOptions.inSampleSize = 2;
									// A sampled decode does not reuse the previous bitmap.
									reuseOptions.inBitmap = null;
								} else {
									reuseOptions.inSampleSize = 1;
								}

								bitmap = BitmapFactory.decodeByteArray(response, 0, response.length, reuseOptions);
								
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
									// The new bitmap becomes the reuse target for the next run's
									// decode.
									reuseOptions.inBitmap = bitmap;
								}
							} catch (IllegalArgumentException e) {
								// BitmapFactory throws this when inBitmap cannot hold the new
								// image, so the decode is retried without it; before Honeycomb the
								// failure is only logged and nothing is shown.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
									Debugger.e("camera", "Illegalargument decoding image, retry without inBitmap");
									reuseOptions.inBitmap = null;

									bitmap = BitmapFactory.decodeByteArray(response, 0, response.length, reuseOptions);
								} else {
									Debugger.e(e, "Failed to decode image from " + url);
								}
							} catch (Throwable e) {
								// Other failures, such as running out of memory, free cached
								// images and retry once; if that also fails the view keeps its
								// current image.
								Debugger.e(e, "Unable to decode webcam still from " + url + ", error " + e.getMessage());
								
								reuseOptions.inBitmap = null;
								
								Gui2Activity.getInstance().getRoot().freeUnusedImages();
								ResourceCache.getInstance().clear();
								
								try {
									bitmap = BitmapFactory.decodeByteArray(response, 0, response.length, reuseOptions);
									Debugger.i("camera", "Had to clear cache. Image dimensions " + bitmap.getWidth() + "x" + bitmap.getHeight());
								} catch (Throwable retryError) {
									Debugger.e(retryError, "Unable to decode webcam still from " + url + " even after freeing memory");
								}
							} 
							
							if (bitmap != null) {
								final Bitmap finalBitmap = bitmap;
								// post moves the update to the view's UI thread, since this
								// callback runs on the thread that made the request.
								StillImageCamView.this.post(new Runnable() {
									@Override
									public void run() {
										StillImageCamView.this.setImageBitmap(finalBitmap);
										StillImageCamView.this.invalidate();
									}
								});
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable e) {
							// Nothing to do here - we will try again on next schedule
							Debugger.e("camera", "Failed to get " + url + ", statuscode " + statusCode + ", error " + e);
						}
					});
				}
			}, 0L, refreshIntervalMinutes, TimeUnit.MINUTES);
		}
	}

	public void stopRefreshTask() {
		if (refreshTask != null) {
			Debugger.i("camera", "Stop fetching images from " + url);

			// Interrupts a fetch in progress; refreshTask stays set but reports done, so
			// startRefreshTask can reschedule.
			refreshTask.cancel(true);
		}
	}
}
