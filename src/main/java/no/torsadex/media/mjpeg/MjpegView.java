package no.torsadex.media.mjpeg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import no.torsadex.Debugger;

/**
 * Shows an MJPEG stream read over HTTP. Playback runs while the view has a URI and is attached to a
 * window; a worker thread reads the frames and the view draws the latest one.
 */
public class MjpegView extends View {
	/** Scales the frame to fit inside the view, keeping its aspect ratio, centred. */
	public static final int SIZE_BEST_FIT = 4;
	/** Stretches the frame to fill the whole view. */
	public static final int SIZE_FULLSCREEN = 8;

	private static final int CONNECT_TIMEOUT_MS = 10000;
	private static final int READ_TIMEOUT_MS = 15000;
	private static final long RECONNECT_DELAY_MS = 3000L;

	private final Object stateLock = new Object();
	private final Object frameLock = new Object();
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final RectF dstRect = new RectF();

	private volatile String url;
	private volatile int displayMode = SIZE_BEST_FIT;
	private volatile boolean drawRotated = false;

	// Guarded by stateLock
	private boolean attached = false;
	private StreamWorker worker;

	// Guarded by frameLock. The stream reuses its bitmap, so the latest frame is copied into our own.
	private Bitmap frame;
	private int[] pixels;

	public MjpegView(Context context) {
		super(context);
	}

	public void setDisplayMode(int mode) {
		displayMode = mode;
		postInvalidate();
	}

	public void setDrawRotated(boolean rotated) {
		drawRotated = rotated;
		postInvalidate();
	}

	public void setVideoURI(String uri) {
		url = uri;
		restart();
	}

	/**
	 * Stops any running playback and starts again if the view has a URI and is attached.
	 */
	public void restart() {
		synchronized (stateLock) {
			stopWorker();

			if (attached && url != null) {
				worker = new StreamWorker(url);
				worker.start();
			}
		}
	}

	/**
	 * Stops playback. May be called any number of times, from any thread.
	 */
	public void stopPlayback() {
		synchronized (stateLock) {
			stopWorker();
		}
	}

	private void stopWorker() {
		if (worker != null) {
			worker.cancel();
			worker = null;
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		synchronized (stateLock) {
			attached = true;

			if (worker == null) {
				restart();
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		synchronized (stateLock) {
			attached = false;
			stopWorker();
		}

		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		synchronized (frameLock) {
			if (frame == null) {
				return;
			}

			boolean rotated = drawRotated;
			float viewWidth = getWidth();
			float viewHeight = getHeight();
			// Size of the frame as it appears on screen, before scaling
			int shownWidth = rotated ? frame.getHeight() : frame.getWidth();
			int shownHeight = rotated ? frame.getWidth() : frame.getHeight();
			float width = viewWidth;
			float height = viewHeight;

			if (displayMode == SIZE_BEST_FIT) {
				float scale = Math.min(viewWidth / shownWidth, viewHeight / shownHeight);
				width = shownWidth * scale;
				height = shownHeight * scale;
			}

			canvas.save();
			canvas.translate(viewWidth / 2f, viewHeight / 2f);

			if (rotated) {
				canvas.rotate(90f);
				float swap = width;
				width = height;
				height = swap;
			}

			dstRect.set(-width / 2f, -height / 2f, width / 2f, height / 2f);
			canvas.drawBitmap(frame, null, dstRect, paint);
			canvas.restore();
		}
	}

	/**
	 * Copies a frame from the stream into the view's own bitmap, unless its worker has been stopped.
	 */
	private void showFrame(StreamWorker source, Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		synchronized (frameLock) {
			if (!source.running) {
				return;
			}

			if (frame == null || frame.getWidth() != width || frame.getHeight() != height) {
				Bitmap.Config config = bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888;
				frame = Bitmap.createBitmap(width, height, config);
				pixels = new int[width * height];
			}

			bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
			frame.setPixels(pixels, 0, width, 0, 0, width, height);
		}

		postInvalidate();
	}

	private final class StreamWorker extends Thread {
		private final String streamUrl;
		volatile boolean running = true;
		// Guarded by this
		private HttpURLConnection connection;

		StreamWorker(String streamUrl) {
			super("MjpegView");
			this.streamUrl = streamUrl;
			setDaemon(true);
		}

		/**
		 * Stops the worker. Closing the connection ends a read that is blocked on the network.
		 */
		void cancel() {
			synchronized (frameLock) {
				running = false;
			}

			interrupt();
			closeConnection();
		}

		private synchronized void closeConnection() {
			if (connection != null) {
				connection.disconnect();
				connection = null;
			}
		}

		@Override
		public void run() {
			URL target;

			try {
				target = new URL(streamUrl);
			} catch (MalformedURLException e) {
				Debugger.e("mjpeg", "Malformed stream url " + streamUrl + ": " + e);
				return;
			}

			if (!"http".equalsIgnoreCase(target.getProtocol()) && !"https".equalsIgnoreCase(target.getProtocol())) {
				Debugger.e("mjpeg", "Not an HTTP stream url " + streamUrl);
				return;
			}

			Debugger.d("mjpeg", "Start playing " + streamUrl);

			while (running) {
				MjpegInputStream in = null;

				try {
					in = open(target);

					while (running) {
						Bitmap bitmap = in.readMjpegFrame();

						// A null frame is skipped
						if (bitmap != null) {
							showFrame(this, bitmap);
						}
					}
				} catch (IOException e) {
					if (running) {
						Debugger.e("mjpeg", "Stream " + streamUrl + " failed, reconnecting: " + e);
					}
				} catch (RuntimeException e) {
					if (running) {
						Debugger.e("mjpeg", "Error reading stream " + streamUrl + ", reconnecting: " + e);
					}
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
							// Nothing to do, the connection is dropped below
						}
					}

					closeConnection();
				}

				if (running) {
					try {
						Thread.sleep(RECONNECT_DELAY_MS);
					} catch (InterruptedException e) {
						break;
					}
				}
			}

			Debugger.d("mjpeg", "Stopped playing " + streamUrl);
		}

		private MjpegInputStream open(URL target) throws IOException {
			HttpURLConnection c = (HttpURLConnection) target.openConnection();
			c.setConnectTimeout(CONNECT_TIMEOUT_MS);
			c.setReadTimeout(READ_TIMEOUT_MS);
			c.setUseCaches(false);

			synchronized (this) {
				if (!running) {
					c.disconnect();
					throw new IOException("Stopped");
				}

				connection = c;
			}

			int status = c.getResponseCode();

			if (status != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP status " + status);
			}

			return new MjpegInputStream(c.getInputStream());
		}
	}
}
