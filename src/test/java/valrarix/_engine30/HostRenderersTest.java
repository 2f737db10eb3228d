/*
 * Drives the engine's wallpaper and dream hosts under Robolectric through the same lifecycle calls
 * the Android system makes. The tests check that the renderer each host creates draws frames,
 * learns its surface size, gets multi-touch pointers and is destroyed along with its host. Each
 * test builds the service with a ServiceController, makes the calls itself (surface created and
 * sized, visibility, touch, dream attach and detach), then inspects a CountingRenderer. Wallpaper
 * tests reach the renderer through the service's renderer field; the dream test reads the static
 * Dream.renderer. Frame counts are awaited on a latch with a timeout rather than expected at once.
 */
package valrarix._engine30;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IRemoteCallback;
import android.os.Looper;
import android.service.dreams.DreamService;
import android.service.dreams.IDreamService;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class HostRenderersTest {
	/** Counts its frames and keeps the pointer and action of each multi-touch. */
	static class CountingRenderer extends BaseRenderer {
		/**
		 * await returns true only once three frames have been counted, so a single stray draw does
		 * not pass the frame checks.
		 */
		final CountDownLatch frames = new CountDownLatch(3);
		/**
		 * Each entry is {pointer id, action} exactly as onMultiTouch received it. The list is
		 * thread-safe, so the test can read it while entries are being added.
		 */
		final List<int[]> touches = new CopyOnWriteArrayList<>();
		/**
		 * Volatile so the test thread sees the flag set wherever onDestroy runs.
		 */
		volatile boolean destroyed;

		@Override
		public void onDrawFrame() {
			frames.countDown();
		}

		@Override
		public void onMultiTouch(float x, float y, int i, int action) {
			touches.add(new int[] {i, action});
		}

		@Override
		public void onDestroy() {
			// Calls super first so the base renderer's own teardown still runs before the flag is
			// raised.
			super.onDestroy();
			destroyed = true;
		}
	}

	public static class Wallpaper extends BaseWallpaperService<CountingRenderer> {
		@Override
		protected CountingRenderer createRenderer() {
			return new CountingRenderer();
		}
	}

	public static class Dream extends BaseDreamService {
		/**
		 * Static because Robolectric creates the dream, and the test has no other handle on the
		 * renderer it makes. Each createRenderer call overwrites it, so it holds the latest
		 * renderer.
		 */
		static CountingRenderer renderer;

		@Override
		protected BaseRenderer createRenderer() {
			return renderer = new CountingRenderer();
		}
	}

	@Test
	public void wallpaperEngineShowsTheServiceRenderer() throws InterruptedException {
		final ServiceController<Wallpaper> service = Robolectric.buildService(Wallpaper.class).create();
		// The renderer is read right after create, before any engine exists; the engine must then
		// show this same instance.
		final CountingRenderer renderer = service.get().renderer;
		// As Android's wallpaper service drives an attached engine: its surface, the size, shown.
		final WallpaperService.Engine engine = service.get().onCreateEngine();
		final SurfaceHolder holder = engine.getSurfaceHolder();
		// The order mirrors the system: surface created, then sized, then shown.
		engine.onSurfaceCreated(holder);
		// These 480 and 800 are the values surfaceWidth and surfaceHeight must report below.
		engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, 480, 800);
		engine.onVisibilityChanged(true);

		// Fails with "frames drawn" if three frames have not arrived within 10 s.
		assertTrue("frames drawn", renderer.frames.await(10, TimeUnit.SECONDS));
		assertEquals(480, renderer.surfaceWidth());
		assertEquals(800, renderer.surfaceHeight());

		// Hides the engine and drops its surface before destroying the service, as the system
		// does; the renderer must then be destroyed with the service.
		engine.onVisibilityChanged(false);
		engine.onSurfaceDestroyed(holder);
		service.destroy();
		assertTrue(renderer.destroyed);
	}

	@Test
	public void hidingAnEngineThatWasNotShownLastStopsItsSensors() {
		final ServiceController<Wallpaper> service = Robolectric.buildService(Wallpaper.class).create();
		try {
			final SensorManager sensors = (SensorManager) service.get().getSystemService(Context.SENSOR_SERVICE);
			// Without a registered accelerometer there would be no listener to leave behind, and
			// the empty-listener check would pass trivially.
			shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
			// The home-screen engine uses the accelerometer; a preview is then shown over it, and the home screen hides.
			@SuppressWarnings("unchecked")
			final BaseWallpaperService<CountingRenderer>.BaseWallpaperEngine home =
					(BaseWallpaperService<CountingRenderer>.BaseWallpaperEngine) service.get().onCreateEngine();
			home.setAccelerometerEventsEnabled(true);
			home.onVisibilityChanged(true);
			// The second engine becomes the most recently shown one; hiding home afterwards must
			// still remove home's sensor listener.
			service.get().onCreateEngine().onVisibilityChanged(true);
			home.onVisibilityChanged(false);

			assertTrue(shadowOf(sensors).getListeners().isEmpty());
		} finally {
			// Destroyed in finally so a failed assertion still tears the service down.
			service.destroy();
		}
	}

	@Test
	public void wallpaperPassesThePointerAndItsActionToTheRenderer() {
		final ServiceController<Wallpaper> service = Robolectric.buildService(Wallpaper.class).create();
		try {
			final WallpaperService.Engine engine = service.get().onCreateEngine();
			engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBX_8888, 480, 800);
			// A second finger, pointer 7, goes down.
			final MotionEvent.PointerProperties[] pointers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
			pointers[1].id = 7;
			final MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
			coords[1].x = 100;
			// POINTER_DOWN with pointer index 1 packed above ACTION_POINTER_INDEX_SHIFT. The
			// renderer must get id 7, the id of the pointer at index 1, and the masked action.
			final int action = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
			engine.onTouchEvent(MotionEvent.obtain(0, 0, action, 2, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0));

			// The first recorded touch; the engine must translate the index into the pointer's id.
			assertArrayEquals(new int[] {7, MotionEvent.ACTION_POINTER_DOWN}, service.get().renderer.touches.get(0));
		} finally {
			service.destroy();
		}
	}

	@Test
	public void dreamShowsItsRendererInTheDreamWindow() throws Exception {
		final ServiceController<Dream> service = Robolectric.buildService(Dream.class).create();
		// Binding with SERVICE_INTERFACE returns the IDreamService binder the system would use to
		// attach the dream.
		final IDreamService dream = IDreamService.Stub.asInterface(service.get().onBind(new Intent(DreamService.SERVICE_INTERFACE)));
		// As Android's dream manager shows a dream, and later stops it.
		dream.attach(new Binder(), false, false, new IRemoteCallback.Stub() {
			@Override
			public void sendResult(Bundle data) {
			}
		});
		// Idles so the work that attach posted to the main looper runs before the renderer is
		// read.
		shadowOf(Looper.getMainLooper()).idle();

		final CountingRenderer renderer = Dream.renderer;
		assertTrue("frames drawn", renderer.frames.await(10, TimeUnit.SECONDS));
		// The renderer's surface must match the dream window's width.
		assertEquals(service.get().getWindow().getDecorView().getWidth(), renderer.surfaceWidth());

		dream.detach();
		// Detach is handled through the main looper, so the looper is idled before destroyed is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(renderer.destroyed);
		service.destroy();
	}
}
