/*
 * Unit tests for small engine utilities: touch trail filling, two-finger zoom detection, a
 * fixed-rate worker thread with pause and finish, frame-rate statistics kept in shared
 * preferences, URL encoding into both URI kinds, JSON helpers with defaults and case-insensitive
 * keys, and battery level reporting from the sticky broadcast or a simulated drain.
 */
package valrarix._engine30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.MotionEvent;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EngineUtilitiesTest {
	/**
	 * Pointer 0 stays at the origin and pointer 1 sits at (secondX, 0), so the finger spread
	 * equals secondX.
	 */
	private static MotionEvent twoFingers(int action, float secondX) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
		}
		coords[1].x = secondX;
		return MotionEvent.obtain(0, 0, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void touchTrackerFillsTheTrailAtItsStep() {
		TouchTracker tracker = new TouchTracker(10);
		tracker.put(0, MotionEvent.ACTION_DOWN, 0, 0);
		tracker.put(0, MotionEvent.ACTION_MOVE, 35, 0);
		tracker.put(0, MotionEvent.ACTION_UP, 35, 0);
		tracker.put(0, MotionEvent.ACTION_MOVE, 100, 0);

		// A 35-unit move at step 10 is cut into five steps of 7; after the lift the next move
		// starts a new trail instead of filling in from 35.
		for (float x : new float[] {0, 7, 14, 21, 28, 35, 100}) {
			assertEquals(x, tracker.points.get().x, 0.01f);
		}
		// Once every queued point has been read, get() returns null.
		assertNull(tracker.points.get());
	}

	@Test
	public void zoomGestureReportsTheChangeOfTheFingerSpread() {
		final List<String> zooms = new ArrayList<>();
		ZoomGestureDetector detector = new ZoomGestureDetector(new ZoomGestureDetector.ZoomListener() {
			@Override public void onZoomIn(float change) { zooms.add(String.format("in %.2f", change)); }
			@Override public void onZoomOut(float change) { zooms.add(String.format("out %.2f", change)); }
		});
		detector.updateSurfaceDimensions(300, 400); // diagonal 500

		// The pointer index 1 is packed into the action bits, so the event reads as a second
		// finger going down.
		int secondDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
		assertTrue(detector.onTouchEvent(twoFingers(secondDown, 100)));
		detector.onTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 200));
		detector.onTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 50));
		detector.onTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50));

		// Spread 100 to 200 over the 500 diagonal gives in 0.20; 200 to 50 gives 150 / 500 = out
		// 0.30.
		assertEquals(List.of("in 0.20", "out 0.30"), zooms);
		assertFalse(detector.isZooming());

		// A cancelled zoom ends too, so a one-finger move that follows is not read as a zoom.
		detector.onTouchEvent(twoFingers(secondDown, 100));
		detector.onTouchEvent(twoFingers(MotionEvent.ACTION_CANCEL, 100));
		assertFalse(detector.isZooming());
		// A one-finger move after the cancel is not taken as part of a zoom.
		assertFalse(detector.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 10, 0)));
	}

	@Test(timeout = 10000)
	public void scheduledThreadRunsAtItsRatePausesAndFinishes() throws Exception {
		final AtomicInteger runs = new AtomicInteger();
		final CountDownLatch tenRuns = new CountDownLatch(10);
		ScheduledThread thread = new ScheduledThread("worker", 50) {
			@Override protected void scheduledRun(long deltaNS) {
				runs.incrementAndGet();
				tenRuns.countDown();
			}
		};
		long started = System.currentTimeMillis();
		thread.start();
		assertTrue(tenRuns.await(5, TimeUnit.SECONDS));
		// Ten runs at 50 Hz take nine intervals of 20 ms (the sleep is whole milliseconds).
		assertTrue(System.currentTimeMillis() - started >= 9 * 19);

		thread.pause(true);
		// Lets any run already under way when the pause was asked for finish before the count is
		// taken.
		Thread.sleep(60);
		int whilePaused = runs.get();
		Thread.sleep(150);
		assertEquals(whilePaused, runs.get());

		thread.pause(false);
		Thread.sleep(150);
		assertTrue(runs.get() > whilePaused);

		thread.finish();
		// finish() returns only after the thread has ended, as the check right after it shows.
		assertFalse(thread.isAlive());
	}

	@Test
	public void trackFpsKeepsItsStatisticsThroughPreferences() {
		Context context = RuntimeEnvironment.getApplication();
		TrackFPS fps = new TrackFPS();
		fps.update(30);
		fps.update(60);
		// Average (30 + 60 + 45) / 3 = 45, minimum 30, maximum 60.
		fps.update(45);
		fps.saveToPref(context, "fps", "run");

		TrackFPS loaded = new TrackFPS();
		// The stats are saved as a string under "run" in the "fps" preferences, and a new tracker
		// read from it gives the same values.
		loaded.loadFromString(context.getSharedPreferences("fps", Context.MODE_PRIVATE).getString("run", ""));
		for (TrackFPS stats : new TrackFPS[] {fps, loaded}) {
			assertEquals(45f, stats.getAverage(), 0.001f);
			assertEquals(30f, stats.getMin(), 0.001f);
			assertEquals(60f, stats.getMax(), 0.001f);
		}
	}

	@Test
	public void uriParserEncodesAUrlIntoBothUriKinds() throws Exception {
		URI uri = URIParser.parse("http://example.com/some page?q=jelly bean");
		// Spaces in the path and the query are encoded as %20.
		assertEquals("http://example.com/some%20page?q=jelly%20bean", uri.toString());

		Uri android = URIParser.getAndroidUriFromURI(uri);
		assertEquals("http://example.com/some%20page?q=jelly%20bean", android.toString());
		// The Android Uri decodes its path and query parameter back to plain spaces.
		assertEquals("/some page", android.getPath());
		assertEquals("jelly bean", android.getQueryParameter("q"));
		assertTrue(URIParser.isURIEqual(uri, new URI(android.toString())));

		// A fragment after the query is kept as written.
		assertEquals("http://example.com/page?q=1#top", URIParser.parse("http://example.com/page?q=1#top").toString());
	}

	@Test
	public void jsonUtilsReadsAndWritesWithDefaultsAndAnyCase() {
		JSONObject data = JsonUtils.create("{\"Flavor\":\"Rotten Egg\",\"Count\":3}");
		JsonUtils.put(data, "Edition", 6);
		// Text that is not JSON still gives an array that addArray can fill.
		JSONArray list = JsonUtils.createArray("not json");
		JsonUtils.addArray(list, "Buttered Popcorn");
		JsonUtils.put(data, "list", list);

		JSONObject back = JsonUtils.create(data.toString());
		// With the last flag true, "flavor" finds the key "Flavor"; without it, the default comes
		// back.
		assertEquals("Rotten Egg", JsonUtils.getString(back, "flavor", "none", true));
		assertEquals("none", JsonUtils.getString(back, "flavor", "none"));
		assertEquals(3, JsonUtils.getInt(back, "COUNT", true));
		assertEquals(6, JsonUtils.getInt(back, "Edition"));
		assertEquals(7, JsonUtils.getInt(back, "missing", 7));
		// "Flavor" holds text rather than a number, so the default 0.5 is returned.
		assertEquals(0.5f, JsonUtils.getFloat(back, "Flavor", 0.5f), 0f);
		assertEquals("Buttered Popcorn", JsonUtils.getArrayString(JsonUtils.getJSONArray(back, "LIST", true), 0));
		// The array has one entry, so index 1 gives the default "-".
		assertEquals("-", JsonUtils.getArrayString(list, 1, "-"));
	}

	@Test
	public void batteryCheckReportsRealAndSimulatedLevels() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// A level of 45 on a scale of 100, charging, which the listener reports as "0.450 true".
		context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 45)
				.putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
		final List<String> ticks = new ArrayList<>();
		BatteryCheckTask task = new BatteryCheckTask(context);
		task.setBatteryCheckListener((level, charging) -> ticks.add(String.format("%.3f %b", level, charging)));

		task.startChecking();
		shadowOf(Looper.getMainLooper()).idle();
		// Starting reads the sticky broadcast at once, giving one tick.
		assertEquals(List.of("0.450 true"), ticks);
		task.stopChecking();

		ticks.clear();
		task.setSimulationMode(true);
		task.startChecking();
		shadowOf(Looper.getMainLooper()).idle();
		// A simulated battery starts full and drains 0.05 a second of wall-clock time.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		task.stopChecking();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		// Two ticks: full at start, then one after about 0.2 s of real time, near 1 - 0.05 × 0.2 =
		// 0.99, reported as not charging; the idle after stopping adds none.
		assertEquals(2, ticks.size());
		assertEquals("1.000 true", ticks.get(0));
		assertTrue(ticks.get(1), ticks.get(1).matches("0\\.9\\d\\d false"));
	}
}
