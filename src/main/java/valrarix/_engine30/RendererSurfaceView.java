/*
 * Hosts the renderer on an Android SurfaceView by forwarding the owner's lifecycle calls to a
 * RendererThread and feeding SurfaceHolder callbacks into one EGLSurfaceHolder that is reused
 * across surface recreations. surfaceCreated attaches the Surface to that holder and publishes it
 * to the thread. surfaceChanged records the new size and tells the optional listener.
 * surfaceDestroyed asks the thread to tear down the EGL surface.
 */
package valrarix._engine30;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public final class RendererSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

	private final EGLUtil.EGLSurfaceHolder eglSurfaceHolder = new EGLUtil.EGLSurfaceHolder();
	private final RendererThread rendererThread;
	private RenderSizeListener sizeListener;
	
	public RendererSurfaceView( Context context, BaseRenderer renderer ) {
		super(context);
		
		getHolder().addCallback(this);

		rendererThread = new RendererThread(renderer);
	}
	
	public void onCreate() {
		rendererThread.start();
	}
	
	public void onDestroy() {
		rendererThread.finish();
	}
	
	public void onPause() {
		rendererThread.onPause();
	}
	
	public void onResume() {
		rendererThread.onResume();
	}

	@Override
	public void surfaceChanged( SurfaceHolder surfaceHolder, int format, int width, int height ) {
		Utility.logD(String.format("RendererSurfaceView.surfaceChanged(%d, %d)", width, height));
		
		eglSurfaceHolder.onSurfaceResized(width, height);
		
		// Read the field once so a concurrent setSizeListener(null) cannot clear it between the
		// check and the call.
		final RenderSizeListener listener = sizeListener;
		if(null != listener) {
			listener.onRenderSizeChanged(width, height);
		}
	}

	@Override
	public void surfaceCreated( SurfaceHolder surfaceHolder ) {
		Utility.logD("RendererSurfaceView.surfaceCreated()");
		
		eglSurfaceHolder.setSurface(surfaceHolder);
		rendererThread.onSurfaceCurrent( eglSurfaceHolder );
	}

	@Override
	public void surfaceDestroyed( SurfaceHolder surfaceHolder ) {
		Utility.logD("RendererSurfaceView.surfaceDestroyed()");
		
		rendererThread.onSurfaceDestroyed(eglSurfaceHolder);		
	}
	
	public void setSizeListener(RenderSizeListener listener) {
		sizeListener = listener;
	}
	
	public interface RenderSizeListener {
		public void onRenderSizeChanged(int width, int height);
	}
}
