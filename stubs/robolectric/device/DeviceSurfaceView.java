/*
 * Stand-in for the window surface that Android makes for a SurfaceView, under Robolectric. As on a
 * device, SurfaceView.updateSurface (run on layout and on visibility changes) creates the surface
 * once the view is shown with a size, then reports each new size; its holder gives the Surface.
 * It is never destroyed. Robolectric's own shadow calls no callback and gives no Surface.
 */
package device;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class DeviceSurfaceView extends ShadowSurfaceView {
	private final WindowSurfaceHolder holder = new WindowSurfaceHolder();
	private int width = 0;
	private int height = 0;

	@Implementation
	protected void updateSurface() {
		final int w = realView.getWidth();
		final int h = realView.getHeight();
		if(!realView.isShown() || w <= 0 || h <= 0) return;

		if(null == holder.surface) {
			holder.surface = new Surface(new SurfaceTexture(0));
			for(SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
		}
		if(w != width || h != height) {
			width = w;
			height = h;
			holder.emitSurfaceChanged(holder.getRequestedFormat(), w, h);
		}
	}

	@Override
	@Implementation
	protected SurfaceHolder getHolder() {
		return holder;
	}

	private static final class WindowSurfaceHolder extends FakeSurfaceHolder {
		private Surface surface;

		@Override
		public Surface getSurface() {
			return surface;
		}
	}
}
