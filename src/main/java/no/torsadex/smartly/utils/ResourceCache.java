package no.torsadex.smartly.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.support.v4.util.LruCache;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;

import no.torsadex.Debugger;
import no.torsadex.Global;
import no.torsadex.activities.Gui2Activity;
import no.torsadex.gui.drawing.GuiBaseView;

/**
 * Central place to get at fonts and images that we cache.
 *
 */
public class ResourceCache {

	public enum FontWeight {
		LIGHT,
		REGULAR,
		BOLD
	}

	/**
	 * Created eagerly when the class loads, so Global.getContext() must already return a context
	 * before anything touches ResourceCache.
	 */
	private static final ResourceCache instance = new ResourceCache();
	private Typeface regularTypeface, boldTypeface, lightTypeface;
	HashMap<String, Drawable> drawableCache;
	private LruCache<String, Bitmap> bitmapCache;

	/**
	 * Every decode uses these options, so they all share one 32 KB scratch buffer set below.
	 */
	BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

	{
		decodeOptions.inDither = false;
		decodeOptions.inInputShareable = true;
		decodeOptions.inPurgeable = true;
		decodeOptions.inTempStorage = new byte[32 * 1024];
	}

	private AssetManager assets;


	private ResourceCache() {
		Context ctx = Global.getContext();
		assets = ctx.getAssets();

        drawableCache = new HashMap<>();

		// Get the Max available memory
		int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);  // Note that some of this space is used by fonts, etc

		// Use 1/8th of the available memory for this memory cache.
		int cacheSize = maxMemory / 8;

        bitmapCache = new LruCache<String, Bitmap>(cacheSize) {

			@Override
			protected final Bitmap create(String moniker) {
				Bitmap bitmap = null;
				if (!TextUtils.isEmpty(moniker)) {
					// Monikers of the form "R.drawable.<id>" come from getBitmapDrawable(int). The
					// 11 characters of the prefix are cut off and the rest is parsed as a decimal
					// resource id.
					if (moniker.startsWith("R.drawable.")) {
						// load builtin smartly images (such as selector_radio, etc)
						int id = Integer.parseInt(moniker.substring(11));
						Resources resources = Global.getContext().getResources();
						try {
							bitmap = BitmapFactory.decodeResource(resources, id, ResourceCache.this.decodeOptions);
						} catch (OutOfMemoryError err) {
							Debugger.e("cache", "OOM loading bundled image " + resources.getResourceEntryName(id));
							Gui2Activity.getInstance().getRoot().freeUnusedImages();
							ResourceCache.this.clear();
							System.gc();
							try {
								bitmap = BitmapFactory.decodeResource(resources, id, ResourceCache.this.decodeOptions);
							} catch (Throwable err2) {
								Debugger.e(err2, "Resourcecache gives up trying to load " + resources.getResourceEntryName(id));
							}
						}
					} else {
						// this is an unscaled image, decode it from its local file
						File imageFile = Gui2Activity.getInstance().getRoot().getFileForImageName(moniker);
						try (FileInputStream in = new FileInputStream(imageFile)) {
							// If the file is missing or cannot be decoded, it is deleted so the
							// next request finds it missing rather than failing again.
							bitmap = BitmapFactory.decodeStream(in, null, decodeOptions);
						} catch (Exception e) {
							// File is probably corrupt, delete it
							if (imageFile != null && imageFile.exists()) {
								//noinspection all
								imageFile.delete();
							}
							Debugger.e("cache", "ResourceCache.imageCache couldn't find " + moniker);
						} catch (Throwable err) {  // OOME
							Debugger.e("cache", "OOM Request unscaled image " + moniker);
							Gui2Activity.getInstance().getRoot().freeUnusedImages(); // First time we're under pressure: be nice and free up unused images
							ResourceCache.this.clear();
							System.gc();
							try (FileInputStream in = new FileInputStream(imageFile)) {
								bitmap = BitmapFactory.decodeStream(in, null, decodeOptions);
							} catch (Throwable err2) {
								Debugger.e(err, "ResourceCache failed to deliver unscaled image " + moniker);
							}
						}
					}
				}
				return bitmap;
			}

			@Override
			protected final int sizeOf(String moniker, Bitmap bitmap) {
				// Measure size in KBytes
				return (bitmap.getWidth() * bitmap.getHeight() * (bitmap.getConfig().equals(Bitmap.Config.RGB_565) ? 2 : 4)) / 1024;
			}
		};
	}

	/**
	 * Get the singleton instance
	 */
	public static ResourceCache getInstance() {
		return instance;
	}

	public Typeface getFont(FontWeight fontWeight) {
		if (fontWeight == FontWeight.REGULAR && regularTypeface == null) {
			regularTypeface = Typeface.createFromAsset(assets, "fonts/Ubuntu-R.ttf");
		} else if (fontWeight == FontWeight.BOLD && boldTypeface == null) {
			boldTypeface = Typeface.createFromAsset(assets, "fonts/Ubuntu-B.ttf");
		} else if (fontWeight == FontWeight.LIGHT && lightTypeface == null) {
			lightTypeface = Typeface.createFromAsset(assets, "fonts/Ubuntu-L.ttf");
		}
		// Each weight is loaded from assets once, on first request, and then reused.
		return fontWeight == FontWeight.BOLD ? boldTypeface : fontWeight == FontWeight.LIGHT ? lightTypeface : regularTypeface;
	}

	public BitmapDrawable getBitmapDrawable(String imageName, int forWidth, int forHeight, GuiBaseView forView) {

		// Returns null until the activity and its root exist, because a missing image has to be
		// reported there.
		if (imageName==null || Gui2Activity.getInstance() == null || Gui2Activity.getInstance().getRoot() == null) {
			return null;
		}

		String drawableKey;
		// A size is part of the key only when both dimensions are nonzero. For example, "logo" at
		// 64x32 gives "logo64x32". All sizes share one bitmap keyed by imageName, and the size is
		// never used to scale it.
		if (forWidth != 0 && forHeight != 0) {
			drawableKey = imageName + forWidth + "x" + forHeight;
		} else {
			drawableKey = imageName;
		}

		// drawableCache has no size limit. A drawable cached here keeps its bitmap reachable even
		// after the LRU evicts it, until clear().
		BitmapDrawable drawable = (BitmapDrawable) drawableCache.get(drawableKey);

		if (drawable == null) {
			// drawable for (imageName, width, height) not found in cache, request bitmap and create drawable
			Bitmap bitmap = bitmapCache.get(imageName); // This requests the actual bitmap, loading it if it isn't cached yet.
			if (bitmap != null) {
				// a bitmap was found in the bitmap cache, create a drawable from it
				drawable = new BitmapDrawable(Global.getContext().getResources(), bitmap);
				drawable.setFilterBitmap(true);
				drawableCache.put(drawableKey, drawable);
			} else {
				// no bitmap was found in cache, report it as "waiting for image"
				if (forView != null) {
					// When the bitmap is missing, the view is recorded as waiting and a download
					// of missing files is started. The caller gets null for now.
					Gui2Activity.getInstance().getRoot().addViewWaitingForImage(forView);
				}
				Gui2Activity.getInstance().getRoot().getGuiActivity().downloadMissingImageFiles();
			}
		}

		return drawable;
	}

	public BitmapDrawable getBitmapDrawable(int id) {
		// Routed through the moniker that create() parses.
		return getBitmapDrawable("R.drawable."+id, 0, 0, null);
	}

	public NinePatchDrawable getNinePatch(String imageName) {
		
		String drawableKey = imageName + ".9";
		 NinePatchDrawable drawable = (NinePatchDrawable) drawableCache.get(drawableKey);

		if (drawable == null) {
			Bitmap bitmap = bitmapCache.get(imageName);
			if (bitmap != null) {
				// The source is split into thirds across its width. For example, width 90 gives
				// 30, and width - patchThickness gives 60.
				int patchThickness = bitmap.getWidth() / 3;
				drawable = new NinePatchDrawable (
						Global.getContext().getResources(), 
						NinePatchBitmapFactory.createNinePatch(bitmap, 0, patchThickness, bitmap.getHeight(), bitmap.getWidth() - patchThickness, "ninePatchImageName")
						);
			}
			// A null drawable may be stored here. get() returns null for it too, so the next call
			// tries to load the bitmap again.
			drawableCache.put(drawableKey, drawable);
		}

		return drawable;
	}

	/**
	 * Empties both caches. Drawables must go as well, or they would keep the evicted bitmaps in
	 * memory.
	 */
	public void clear() {
		bitmapCache.evictAll();
		drawableCache.clear();
		System.gc();
	}
}
