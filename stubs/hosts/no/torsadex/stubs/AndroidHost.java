/*
 * Android's part under Robolectric: the activity manager. Robolectric records the activities and
 * services the app starts without running them; this host builds them as Android would, keeps the
 * back stack, hands a finished activity's result to the one that asked for it, and runs the main
 * looper while the app's background work goes on. Used by the tests and by AppStart.
 */
package no.torsadex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class AndroidHost {

	private static class Task {
		ActivityController<? extends Activity> controller;
		Task caller;
		int requestCode;
		boolean paused;
		boolean stopped;

		void pause() {
			if (!paused) {
				controller.pause();
				paused = true;
			}
		}

		void stop() {
			pause();
			if (!stopped) {
				controller.stop();
				stopped = true;
			}
		}

		void resume() {
			if (stopped) {
				controller.restart();
			}
			if (paused) {
				controller.resume();
			}
			paused = stopped = false;
		}
	}

	private final Application application = RuntimeEnvironment.getApplication();
	private final List<Task> stack = new ArrayList<>();
	private final List<ServiceController<? extends Service>> services = new ArrayList<>();
	private long lastStep = System.currentTimeMillis();
	/** Every activity intent the app started, in order. */
	public final List<Intent> started = new ArrayList<>();

	/** The application whose process close() ended; launching it again starts a new one. */
	private static Application ended;

	/**
	 * Starts the app the way the launcher does: the activity with MAIN/LAUNCHER in the manifest.
	 */
	public static AndroidHost launch() {
		AndroidHost host = new AndroidHost();
		if (host.application == ended) {
			host.application.onCreate();
			ended = null;
		}
		Intent intent = host.application.getPackageManager().getLaunchIntentForPackage(host.application.getPackageName());
		host.start(intent, -1);
		host.step();
		return host;
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
	}

	public <T> T service(Class<T> cls) {
		for (ServiceController<? extends Service> controller : services) {
			if (cls.isInstance(controller.get())) {
				return cls.cast(controller.get());
			}
		}
		return null;
	}

	/**
	 * Runs the app until the condition holds, or fails after timeoutMs with what the screen shows.
	 */
	public void until(String what, long timeoutMs, Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + timeoutMs;
		try {
			while (true) {
				step();
				if (Boolean.TRUE.equals(condition.call())) {
					return;
				}
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("Timed out waiting for " + what + "; screen: " + texts());
				}
				Thread.sleep(20);
			}
		} catch (AssertionError | RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Runs the app until it has something on screen of the given class. */
	public <T extends Activity> T until(Class<T> cls, long timeoutMs) {
		until(cls.getSimpleName(), timeoutMs, () -> cls.isInstance(top()));
		return cls.cast(top());
	}

	/** Runs the app for a while, for work that shows nothing to wait for. */
	public void run(long ms) {
		until(ms + " ms", ms + 1000, new Callable<Boolean>() {
			final long end = System.currentTimeMillis() + ms;

			@Override
			public Boolean call() {
				return System.currentTimeMillis() >= end;
			}
		});
	}

	/**
	 * One turn of the system: runs what is due on the main looper, then starts and stops the
	 * services and activities the app asked for and ends the finished activities.
	 */
	public void step() {
		// The main looper's clock follows the real one, so that delayed work runs on time.
		long now = System.currentTimeMillis();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - lastStep)));
		lastStep = now;
		boolean changed = true;
		while (changed) {
			shadowOf(Looper.getMainLooper()).idle();
			changed = false;
			changed = startServices();
			Intent serviceIntent;
			while ((serviceIntent = shadowOf(application).getNextStoppedService()) != null) {
				stopService(serviceIntent.getComponent().getClassName());
				changed = true;
			}
			for (ServiceController<? extends Service> controller : new ArrayList<>(services)) {
				if (shadowOf(controller.get()).isStoppedBySelf()) {
					stopService(controller.get().getClass().getName());
					changed = true;
				}
			}
			ShadowActivity.IntentForResult started;
			while ((started = shadowOf(application).getNextStartedActivityForResult()) != null) {
				start(started.intent, started.requestCode);
				changed = true;
			}
			for (int i = stack.size() - 1; i >= 0; i--) {
				if (stack.get(i).controller.get().isFinishing()) {
					end(stack.get(i));
					changed = true;
					break;
				}
			}
		}
	}

	/** Presses Back on the screen on top. */
	public void back() {
		top().onBackPressed();
		step();
	}

	/** Clicks the shown view whose text is the given one, in the dialog on top or the screen. */
	public void click(String text) {
		View view = find(text);
		if (view == null) {
			throw new AssertionError("No \"" + text + "\" on screen: " + texts());
		}
		view.performClick();
		step();
	}

	/**
	 * Touches the shown view whose text is the given one, down and up at its middle, through the
	 * window as a finger would.
	 */
	public void tap(String text) {
		View view = find(text);
		if (view == null) {
			throw new AssertionError("No \"" + text + "\" on screen: " + texts());
		}
		tap(view);
	}

	/** Touches the view, down and up at its middle, through the window as a finger would. */
	public void tap(View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f;
		float y = at[1] + view.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
			if (view.getRootView() == top().getWindow().getDecorView()) {
				top().dispatchTouchEvent(event);
			} else {
				view.getRootView().dispatchTouchEvent(event);
			}
			event.recycle();
		}
		step();
	}

	/** Goes to another app and back, as the home button and the recent apps list do. */
	public void leaveAndReturn() {
		Task task = stack.get(stack.size() - 1);
		task.stop();
		step();
		task.resume();
		step();
	}

	public void longClick(String text) {
		View view = find(text);
		if (view == null) {
			throw new AssertionError("No \"" + text + "\" on screen: " + texts());
		}
		view.performLongClick();
		step();
	}

	/** Runs the app until the text shows, or fails after 30 seconds with what the screen shows. */
	public void untilShown(String text) {
		until("\"" + text + "\" on screen", 30000, () -> texts().contains(text));
	}

	/** The colour the view draws at x, y of its own. */
	public static int pixel(View view, int x, int y) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap.getPixel(x, y);
	}

	/** The texts shown, the dialog on top first. */
	public List<String> texts() {
		List<String> texts = new ArrayList<>();
		for (View root : roots()) {
			collect(root, texts, null, null);
		}
		return texts;
	}

	/** Draws the screen (and a dialog over it) into a PNG file. */
	public void screenshot(File file) throws IOException {
		View decor = top().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		decor.draw(canvas);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
			View dialogView = dialog.getWindow().getDecorView();
			canvas.translate((decor.getWidth() - dialogView.getWidth()) / 2f, (decor.getHeight() - dialogView.getHeight()) / 2f);
			dialogView.draw(canvas);
		}
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/**
	 * Ends every activity and service, then forgets the app's singletons, as the end of the
	 * app's process does.
	 */
	public void close() {
		while (!stack.isEmpty()) {
			Task task = stack.remove(stack.size() - 1);
			task.stop();
			task.controller.destroy();
		}
		for (ServiceController<? extends Service> controller : services) {
			controller.destroy();
		}
		services.clear();
		shadowOf(Looper.getMainLooper()).idle();
		endProcess();
		ended = application;
	}

	/**
	 * Clears the static fields that hold the app's objects (singletons), so that the next start
	 * in this JVM begins as a new process would.
	 */
	public static void endProcess() {
		File classes = new File("target/classes");
		List<String> names = new ArrayList<>();
		listClasses(classes, classes, names);
		for (String name : names) {
			try {
				Class<?> cls = Class.forName(name, false, AndroidHost.class.getClassLoader());
				for (Field field : cls.getDeclaredFields()) {
					int modifiers = field.getModifiers();
					if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)
							&& field.getType().getName().startsWith("no.torsadex.")) {
						field.setAccessible(true);
						field.set(null, null);
					}
				}
			} catch (Throwable e) {
				// A class that cannot load holds nothing of this run.
			}
		}
	}

	private static void listClasses(File root, File dir, List<String> names) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				listClasses(root, file, names);
			} else if (file.getName().endsWith(".class")) {
				String path = root.toURI().relativize(file.toURI()).getPath();
				names.add(path.substring(0, path.length() - 6).replace('/', '.'));
			}
		}
	}

	private boolean startServices() {
		boolean started = false;
		Intent intent;
		while ((intent = shadowOf(application).getNextStartedService()) != null) {
			startService(intent);
			started = true;
		}
		return started;
	}

	private void startService(Intent intent) {
		for (ServiceController<? extends Service> controller : services) {
			if (controller.get().getClass().getName().equals(intent.getComponent().getClassName())) {
				controller.withIntent(intent).startCommand(0, 1);
				return;
			}
		}
		ServiceController<? extends Service> controller = Robolectric.buildService(load(intent, Service.class), intent);
		services.add(controller);
		controller.create().startCommand(0, 1);
		// On a device the threads that wait for a new service run while the screen is still
		// being laid out; give them that time.
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private void stopService(String className) {
		for (ServiceController<? extends Service> controller : new ArrayList<>(services)) {
			if (controller.get().getClass().getName().equals(className)) {
				services.remove(controller);
				controller.destroy();
			}
		}
	}

	private void start(Intent intent, int requestCode) {
		started.add(intent);
		if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(application.getPackageName())) {
			// Another app's screen, such as the browser: not this app's to run.
			return;
		}
		Task caller = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		if (caller != null) {
			caller.pause();
		}
		Task task = new Task();
		task.caller = requestCode >= 0 ? caller : null;
		task.requestCode = requestCode;
		task.controller = Robolectric.buildActivity(load(intent, Activity.class), intent);
		stack.add(task);
		// As on a device, a service the activity starts while it is created is there before the
		// activity's first frame.
		task.controller.create().start();
		startServices();
		task.controller.postCreate(null).resume().visible();
		// A dialog-styled activity leaves the one below it visible, so that one is only paused.
		if (caller != null && !task.controller.get().getWindow().isFloating()) {
			caller.stop();
		}
	}

	/**
	 * A finished activity leaves the stack; the one that asked gets its result, and the one now on
	 * top comes back.
	 */
	private void end(Task task) {
		boolean wasTop = stack.get(stack.size() - 1) == task;
		stack.remove(task);
		task.pause();
		if (task.caller != null && stack.contains(task.caller)) {
			ShadowActivity finished = shadowOf(task.controller.get());
			shadowOf(task.caller.controller.get()).callOnActivityResult(task.requestCode, finished.getResultCode(), finished.getResultIntent());
		}
		if (wasTop && !stack.isEmpty()) {
			Task next = stack.get(stack.size() - 1);
			if (!next.controller.get().isFinishing()) {
				next.resume();
			}
		}
		task.stop();
		task.controller.destroy();
	}

	private <T> Class<? extends T> load(Intent intent, Class<T> type) {
		try {
			return Class.forName(intent.getComponent().getClassName()).asSubclass(type);
		} catch (ClassNotFoundException e) {
			throw new AssertionError("No class for " + intent, e);
		}
	}

	private List<View> roots() {
		List<View> roots = new ArrayList<>();
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			if (dialogs.get(i).isShowing() && dialogs.get(i).getWindow() != null) {
				roots.add(dialogs.get(i).getWindow().getDecorView());
			}
		}
		if (top() != null) {
			roots.add(top().getWindow().getDecorView());
		}
		return roots;
	}

	private View find(String text) {
		for (View root : roots()) {
			List<View> found = new ArrayList<>();
			collect(root, new ArrayList<String>(), text, found);
			if (!found.isEmpty()) {
				return found.get(0);
			}
		}
		return null;
	}

	private static void collect(View view, List<String> texts, String wanted, List<View> found) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			String text = ((TextView) view).getText().toString();
			if (text.length() > 0) {
				texts.add(text);
			}
			if (text.equals(wanted)) {
				found.add(view);
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts, wanted, found);
			}
		}
	}
}
