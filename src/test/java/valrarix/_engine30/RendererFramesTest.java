/*
 * Drives a BaseRenderer through RendererSurfaceView under Robolectric and checks what three drawn
 * frames left behind. PlaneRenderer builds a shader program when the context changes; on each
 * frame it advances a GlobalTime, adds the delta to a running total, looks up a mesh and counts
 * down a latch. The test thread waits on that latch, destroys the view and then reads the recorded
 * values.
 */
package valrarix._engine30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RendererFramesTest {
	/** Loads what the spinner loads, and keeps the time that each frame sees. */
	static class PlaneRenderer extends BaseRenderer {
		final CountDownLatch frames = new CountDownLatch(3);
		/**
		 * Written on the render thread and read by the test thread, hence a concurrent list; the
		 * volatile fields below serve the same hand-off.
		 */
		final List<Float> times = new CopyOnWriteArrayList<>();
		final GlobalTime time = new GlobalTime();
		volatile Mesh plane;
		volatile boolean destroyed;
		float elapsed;

		@Override
		public void onContextChanged() {
			rm.shaderManager.createProgram("simple", "simple_vs", "simple_ps");
		}

		@Override
		public void onDrawFrame() {
			time.updateTime();
			elapsed += time.sTimeDelta;
			plane = rm.meshManager.getMeshByName("plane_2x2");
			times.add(elapsed);
			// Counting down last means that once await returns, the third time is already in the
			// list that the test indexes at 2.
			frames.countDown();
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			destroyed = true;
		}
	}

	@Test
	public void surfaceViewRunsTheRendererFrames() throws InterruptedException {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AppContext.setContext(activity);
		PlaneRenderer renderer = new PlaneRenderer();
		RendererSurfaceView view = new RendererSurfaceView(activity, renderer);
		activity.setContentView(view);
		view.onCreate();
		view.onResume();
		shadowOf(Looper.getMainLooper()).idle();

		try {
			assertTrue("frames drawn", renderer.frames.await(10, TimeUnit.SECONDS));
		} finally {
			// In finally so the view is destroyed even when the frames time out.
			view.onDestroy();
		}

		assertEquals(view.getWidth(), renderer.surfaceWidth());
		assertEquals(view.getHeight(), renderer.surfaceHeight());
		for(ShadowLog.LogItem item : ShadowLog.getLogs()) {
			assertFalse(item.msg, item.msg.startsWith("CreateProgram: Error"));
		}
		assertNotNull(renderer.plane);
		// Holds only if the time delta of the third frame is above zero.
		assertTrue(renderer.times.get(2) > renderer.times.get(1));
		assertTrue(renderer.destroyed);
	}
}
