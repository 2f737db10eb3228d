package valrarix._engine30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs a job in the frames of a renderer, drawn by its RendererThread in a RendererSurfaceView of
 * an activity, as an app runs one. The renderer's camera is set and looks along +y.
 */
final class Frames {
	interface Job {
		/** Returns true once the job is done; no more frames are given to it. */
		boolean frame(JobRenderer renderer) throws Exception;
	}

	static final class JobRenderer extends BaseRenderer {
		final Camera camera = new Camera(Camera.MODE_PERSPECTIVE);
		private final Job job;
		private volatile boolean done;
		private volatile Throwable failure;

		JobRenderer(Job job) {
			this.job = job;
		}

		@Override
		public void onContextChanged() {
			rm.setCamera(camera);
		}

		@Override
		public void onDrawFrame() {
			if(done || null != failure) return;
			try {
				done = job.frame(this);
			} catch(Throwable t) {
				failure = t;
			}
		}
	}

	/** Draws frames until the job is done, within 10 s, letting the main looper run meanwhile. */
	static void draw(Job job) throws Exception {
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AppContext.setContext(activity);
		final JobRenderer renderer = new JobRenderer(job);
		final RendererSurfaceView view = new RendererSurfaceView(activity, renderer);
		activity.setContentView(view);
		view.onCreate();
		view.onResume();
		try {
			final long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
			while(!renderer.done && null == renderer.failure && System.nanoTime() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(5);
			}
		} finally {
			view.onDestroy();
		}
		if(renderer.failure instanceof Exception) throw (Exception)renderer.failure;
		if(null != renderer.failure) throw new AssertionError(renderer.failure);
		assertTrue("job done", renderer.done);
	}

	/** The engine's log lines that tell of an error. */
	static void assertNoEngineErrors() {
		final List<String> errors = new ArrayList<>();
		for(ShadowLog.LogItem item : ShadowLog.getLogsForTag("engine30")) {
			if(item.msg.toLowerCase(Locale.ROOT).contains("error")) errors.add(item.msg);
		}
		assertEquals(new ArrayList<String>(), errors);
	}
}
