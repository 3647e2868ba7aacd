/*
 * Plays a doorbell sound when a matching key is held briefly, allowing at most one ring per
 * cooldown. The single instance posts ring work to a Handler, so getInstance must first be called
 * on a thread with a Looper. The MediaPlayer is reused until its playback completes.
 */
package no.torsadex.handlers;

import android.media.MediaPlayer;
import android.os.Handler;
import android.view.KeyEvent;

import no.torsadex.Global;
import no.torsadex.smartly.R;

public class DoorbellHandler {
	public static int KEYCODE_DOORBELL = 141;
	public static int SCANCODE_DOORBELL = 120;
	
	private static DoorbellHandler instance;
	private static int pressDelayMs = 100;
	private static int cooldownMs = 2000;
	
	private long lastRingTime;
	private boolean pressed;

	private MediaPlayer player;
	private Handler handler;
	/**
	 * Stamps the ring time before playing, which starts the cooldown. An existing player is
	 * rewound, so a new ring restarts the sound instead of overlapping it.
	 */
	private Runnable ringRunnable = new Runnable() {
		
		@Override
		public void run() {
			lastRingTime = System.currentTimeMillis();
			if (player != null) {
				player.seekTo(0);
			} else {
				player = MediaPlayer.create(Global.getContext(), R.raw.doorbell);
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					
					@Override
					public void onCompletion(MediaPlayer mp) {
						// Clears the field only if it still refers to the finished player, then
						// releases it so the next ring creates a fresh one.
						if (DoorbellHandler.this.player == mp) {
							DoorbellHandler.this.player = null;
						}
						mp.release();
					}
				});
			}
			player.start();
		}
	};

	public static DoorbellHandler getInstance() {
		if (instance == null) {
			instance = new DoorbellHandler();
		}
		return instance;
	}

	private DoorbellHandler() {
		handler = new Handler();
	}

	public void processKeyEvent(KeyEvent event) {
		// Matches either the doorbell key code, or an unknown key code carrying the doorbell scan
		// code.
		if (event.getKeyCode() == KEYCODE_DOORBELL || (event.getKeyCode() == KeyEvent.KEYCODE_UNKNOWN && event.getScanCode() == SCANCODE_DOORBELL)) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if (System.currentTimeMillis() - lastRingTime > cooldownMs) {
					// The pressed flag stops key-repeat DOWN events from posting more rings. The
					// ring runs 100 ms later unless an UP cancels it first, so DOWN followed by UP
					// after 50 ms never rings.
					if (!pressed) handler.postDelayed(ringRunnable, pressDelayMs);
				}
				pressed = true;
			} else if (event.getAction() == KeyEvent.ACTION_UP) {
				handler.removeCallbacks(ringRunnable);
				// An immediate ring happens only for an UP with no DOWN since the last UP. After a
				// normal held press the ring has already run, and lastRingTime blocks a second
				// one.
				if (System.currentTimeMillis() - lastRingTime > cooldownMs && !pressed) handler.post(ringRunnable);
				pressed = false;
			}
		}
	}

}
