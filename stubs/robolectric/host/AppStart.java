/*
 * Host stand-in: starts the app under Robolectric as Android's launcher would. It resolves the manifest's
 * launcher activity (or, given a link, the activity that the VIEW intent for it resolves to), starts it,
 * lets its loopers run, taps in turn the views named by the id names given (a view out of sight is first
 * scrolled into it; a number instead lets it run that many milliseconds; back presses the Back key; yes and
 * no answer the open dialog with its positive and negative buttons), prints the texts on screen and writes a
 * PNG screenshot of the window to target/screenshot.png. As a user would, it allows each permission that the
 * app asks for; it prints what the app shares, each activity that it starts outside itself, the message of
 * the dialog left open and the pictures in the media store. The device's storage and media store are kept in
 * target/device, so that what one run saves the next one shows.
 *
 *   mvn -q test-compile exec:exec -Dstart="[link] [id name | milliseconds | back | yes | no ...]"
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	public static void main(String[] arguments) {
		// The test runs in Robolectric's sandbox, which loads this class anew: the words go by a property.
		System.setProperty("start", String.join(" ", arguments).trim());
		// The device's storage and media store outlast the run, so that what one run saves the next one shows.
		new File("target/device").mkdirs();
		System.setProperty("device.storage", new File("target/device").getAbsolutePath());
		Result result = new JUnitCore().run(AppStart.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	private static Activity activity;

	/** Runs the main looper's clock on, and gives the app's own threads (the renderer, the network) real time beside it. */
	static void run(long millis) throws InterruptedException {
		for (long t = 0; t < millis; t += 20) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			answer();
		}
	}

	/**
	 * Answers what the app starts: Allow to a permission request, as the user and the system would; a share,
	 * and any other activity outside the app (a link's VIEW), is printed.
	 */
	static void answer() {
		for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
			if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) {
				String[] names = started.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
				shadowOf(activity.getApplication()).grantPermissions(names);
				shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent()
						.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
						.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[names.length]));
			} else if (Intent.ACTION_CHOOSER.equals(started.getAction())) {
				Intent shared = started.getParcelableExtra(Intent.EXTRA_INTENT);
				Object stream = shared.getParcelableExtra(Intent.EXTRA_STREAM);
				System.out.println("Shared: " + shared.getStringExtra(Intent.EXTRA_TEXT) + (stream != null ? " " + stream : ""));
			} else if (started.getComponent() == null || !activity.getPackageName().equals(started.getComponent().getPackageName())) {
				System.out.println("Started: " + started.getAction() + " " + started.getDataString());
			}
		}
	}

	/** A finger's tap at the middle of the view, through the window's root as the screen delivers it. */
	static void tap(View view) {
		// As a user scrolls first, a scrolling parent brings the view into sight.
		view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
		shadowOf(Looper.getMainLooper()).idle();
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		View root = view.getRootView();
		long down = SystemClock.uptimeMillis();
		MotionEvent press = MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0);
		MotionEvent release = MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0);
		root.dispatchTouchEvent(press);
		root.dispatchTouchEvent(release);
		press.recycle();
		release.recycle();
	}

	/** The Back key, pressed and let go, to the window in front (the open dialog's, else the activity's), as Android delivers it. */
	static void back() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		Window.Callback front = dialog != null && dialog.isShowing() ? dialog : activity;
		front.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		front.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	static void texts(View view, List<String> out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			// A later child that is opaque over the whole group hides the ones before it.
			int first = 0;
			for (int i = group.getChildCount() - 1; i > 0 && first == 0; i--) {
				View child = group.getChildAt(i);
				if (child.getVisibility() == View.VISIBLE && child.getBackground() != null
						&& child.getBackground().getOpacity() == android.graphics.PixelFormat.OPAQUE
						&& child.getLeft() <= 0 && child.getTop() <= 0
						&& child.getRight() >= group.getWidth() && child.getBottom() >= group.getHeight()) {
					first = i;
				}
			}
			for (int i = first; i < group.getChildCount(); i++) {
				texts(group.getChildAt(i), out);
			}
		}
	}

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		List<String> taps = new ArrayList<>(Arrays.asList(System.getProperty("start", "").split("\\s+")));
		taps.remove("");
		Intent intent;
		if (!taps.isEmpty() && taps.get(0).contains("://")) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(taps.remove(0))).addCategory(Intent.CATEGORY_BROWSABLE);
		} else {
			intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		}
		ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
		if (target == null) {
			throw new IllegalStateException("No activity answers " + intent);
		}
		intent.setClassName(app, target.activityInfo.name);
		Class<? extends Activity> activityClass = Class.forName(target.activityInfo.name).asSubclass(Activity.class);
		activity = Robolectric.buildActivity(activityClass, intent).setup().get();
		run(1000);

		for (String name : taps) {
			if (name.matches("\\d+")) {
				System.out.println("run " + name + " ms");
				run(Long.parseLong(name));
				continue;
			}
			if (name.equals("back")) {
				System.out.println("back");
				back();
			} else if (name.equals("yes") || name.equals("no")) {
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				if (dialog == null || !dialog.isShowing()) {
					throw new IllegalStateException("No dialog is open to answer " + name);
				}
				System.out.println(name);
				tap(dialog.getButton(name.equals("yes") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE));
			} else {
				int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
				View view = id == 0 ? null : activity.getWindow().getDecorView().findViewById(id);
				if (view == null) {
					throw new IllegalArgumentException("No view on screen has the id " + name);
				}
				System.out.println("tap " + name);
				tap(view);
			}
			run(1500);
		}

		View root = activity.getWindow().getDecorView();
		List<String> onScreen = new ArrayList<>();
		texts(root, onScreen);
		System.out.println("On screen:");
		for (String text : onScreen) {
			System.out.println("  " + text);
		}
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		try (FileOutputStream file = new FileOutputStream("target/screenshot.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, file);
		}
		System.out.println("Screenshot: target/screenshot.png");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog: " + shadowOf(dialog).getMessage());
		}
		try (Cursor saved = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {
				MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.SIZE}, null, null, null)) {
			while (saved.moveToNext()) {
				System.out.println("Saved: " + saved.getString(0) + " (" + saved.getString(1) + ", " + saved.getLong(2) + " bytes)");
			}
		}
	}
}
