/*
 * Runs an OpenGL ES 2 render loop on its own thread through EGL. run() initializes the default
 * display, creates a root context on a pbuffer-capable config, then loops: it blocks while paused,
 * and under eglLock it lazily creates a drawing context, adopts the surface holder published by
 * onSurfaceCurrent, binds context and surface, and draws frames throttled to the renderer's
 * maximum frequency. The loop and onSurfaceDestroyed share eglSurfaceHolder under eglLock, while
 * onPause, onResume and finish reach the loop through pauseLock. finish() sets the flag, wakes the
 * loop and joins, after which run() destroys both contexts and terminates the display.
 */
package valrarix._engine30;

import java.util.concurrent.atomic.AtomicReference;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

import android.opengl.EGL14;

import valrarix._engine30.EGLUtil.EGLSurfaceHolder;

public final class RendererThread extends Thread {

	/**
	 * EGL attribute key for the client API version; paired with 2 in eglContextAttribs to request
	 * an OpenGL ES 2 context.
	 */
	private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

	/**
	 * Resolved once when the class loads, so every instance and the static checkEGL share the same
	 * EGL handle and default display.
	 */
	private static final EGL10 egl = (EGL10)EGLContext.getEGL();
	
	private static final EGLDisplay eglDisplay = egl.eglGetDisplay( EGL11.EGL_DEFAULT_DISPLAY );
	
	private static final int[] eglContextAttribs = {
		EGL_CONTEXT_CLIENT_VERSION, 2,
		EGL11.EGL_NONE
	};
	
	private final BaseRenderer renderer;
	
	/**
	 * Starts paused, so the loop waits on pauseLock until onResume is called.
	 */
	private boolean paused = true;
	/**
	 * Set by finish(); the loop, updateContext and updateSurface check it so nothing new is
	 * created once shutdown begins.
	 */
	private boolean finished = false;
	private final Object pauseLock = new Object();

	private final Object eglLock = new Object();

	/**
	 * eglContext is the drawing context, eglContextCurrent is what updateBinding last made
	 * current, and eglContextPreviousValid is the last non-empty context for which the renderer
	 * got a context-changed call.
	 */
	private EGLContext eglContext = EGL11.EGL_NO_CONTEXT;
	private EGLContext eglContextCurrent = EGL11.EGL_NO_CONTEXT;
	private EGLContext eglContextPreviousValid = EGL11.EGL_NO_CONTEXT;
	private EGLConfig eglConfig;
	
	/**
	 * Created once in run() and passed as the share context whenever eglContext is created; at
	 * shutdown it is made current on a pbuffer if no window surface is bound.
	 */
	private EGLContext eglContextRoot = EGL11.EGL_NO_CONTEXT;
	
	/**
	 * Written from the UI thread by onSurfaceCurrent and conditionally cleared by
	 * onSurfaceDestroyed; the loop adopts it in updateSurface and compares it with
	 * eglSurfaceHolder to abort a frame when the surface changes.
	 */
	private final AtomicReference<EGLSurfaceHolder> eglSurfaceHolderPending = new AtomicReference<EGLUtil.EGLSurfaceHolder>();
	/**
	 * Holder the loop has adopted; it is only assigned while eglLock is held.
	 */
	private EGLSurfaceHolder eglSurfaceHolder;
	private EGLSurface eglSurfaceCurrent = EGL11.EGL_NO_SURFACE;

	public RendererThread( BaseRenderer renderer ) {
		super(RendererThread.class.getName());
		this.renderer = renderer;
	}
	
	public void onPause() {
		Utility.logD("RendererThread.onPause()");
		
		synchronized(pauseLock) {
			paused = true;
		}
	}
	
	public void onResume() {
		Utility.logD("RendererThread.onResume()");
		
		synchronized(pauseLock) {
			paused = false;
			pauseLock.notifyAll();
		}
	}
	
	public void onSurfaceDestroyed(EGLSurfaceHolder eglSurface) {
		Utility.logD( String.format(
				"RendererThread.onSurfaceDestroyed( %s, %s )",
				eglSurface.toString(),
				(eglSurface == eglSurfaceHolder) ? "current" : "not current") );
		
		// Withdraw the holder from the pending slot only if it is still the one published, so a
		// newer holder set by onSurfaceCurrent is kept.
		eglSurfaceHolderPending.compareAndSet(eglSurface, null);
		
		// Pause the loop before destroying the surface it uses, remembering whether it was running
		// so it is resumed only in that case; entering eglLock also waits for any frame in
		// progress.
		if( eglSurface == eglSurfaceHolder ) {
			boolean resume = !paused;
			onPause();
				synchronized(eglLock) {
					eglSurfaceHolder = null;
					egl.eglDestroySurface(eglDisplay, eglSurface.getEGLSurface());
					checkEGL();
				}
			if(resume) onResume();
		}
		else {
			synchronized(eglLock) {
				// The loop may have adopted this holder since the check above.
				if( eglSurface == eglSurfaceHolder ) eglSurfaceHolder = null;
				egl.eglDestroySurface(eglDisplay, eglSurface.getEGLSurface());
				checkEGL();
			}
		}
		
		eglSurface.onEGLSurfaceDestroyed();
	}
	
	public void onSurfaceCurrent(EGLSurfaceHolder eglSurfaceHolder) {
		Utility.logD( String.format("BaseRenderer.onSurfaceCurrent( %s )", eglSurfaceHolder.toString()) );
		
		// Only publishes the holder; the loop adopts it on its next pass through updateSurface.
		eglSurfaceHolderPending.set(eglSurfaceHolder);
	}
	
	@Override
	public void run() {
		if(null == egl) throw new RuntimeException("Invalid EGL handle");
		if( EGL10.EGL_NO_DISPLAY == eglDisplay || null == eglDisplay ) throw new RuntimeException("Invalid EGL display");
		
		{
			final int[] iEGLVersion = new int[2];
			// Fills the array with the EGL major and minor version, which are not used further.
			egl.eglInitialize(eglDisplay, iEGLVersion);
			checkEGL();
		}
		
		// A 2x2 pbuffer is used only where no window surface is available: for early enumeration
		// and for making the root context current at shutdown.
		final int[] eglPbufferAttribs = { 
			EGL11.EGL_WIDTH, 2,
			EGL11.EGL_HEIGHT, 2,
			EGL11.EGL_NONE
		};

		EGLConfig eglConfigRoot;
		
		{
			final int[] eglConfigAttribs = {
				EGL11.EGL_SURFACE_TYPE, EGL11.EGL_PBUFFER_BIT,
				EGL11.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
				EGL11.EGL_NONE
			};
			
			{
				final int[] iConfigs = new int[1];
				// The first call, with a null array, only counts matching configs; the second
				// fills an array of that size, and the first match becomes the root config. If
				// nothing matches, the array is empty and indexing it throws.
				egl.eglChooseConfig( eglDisplay, eglConfigAttribs, null, 0, iConfigs );
				checkEGL();
				final EGLConfig[] eglConfigs = new EGLConfig[iConfigs[0]];
				egl.eglChooseConfig( eglDisplay, eglConfigAttribs, eglConfigs, eglConfigs.length, iConfigs );
				checkEGL();
				eglConfigRoot = eglConfigs[0];
			}
		}
		
		{
			eglContextRoot = egl.eglCreateContext(eglDisplay, eglConfigRoot, EGL11.EGL_NO_CONTEXT, eglContextAttribs);
			checkEGL();
			// The root context is made current on a throwaway pbuffer just long enough for
			// GL20.gl.enumerate(), then unbound before the pbuffer is destroyed.
			if(enumerateEarly) {
				final EGLSurface eglSurfaceEarlyDisplay = egl.eglCreatePbufferSurface(eglDisplay, eglConfigRoot, eglPbufferAttribs);
				checkEGL();
				final boolean bMadeCurrent = egl.eglMakeCurrent(eglDisplay, eglSurfaceEarlyDisplay, eglSurfaceEarlyDisplay, eglContextRoot);
				checkEGL();
				if(bMadeCurrent) GL20.gl.enumerate();
				egl.eglMakeCurrent(eglDisplay, EGL11.EGL_NO_SURFACE, EGL11.EGL_NO_SURFACE, EGL11.EGL_NO_CONTEXT);
				egl.eglDestroySurface(eglDisplay, eglSurfaceEarlyDisplay);
			}
		}
		
		// The drawing config comes from the renderer and may differ from the root config; window
		// surfaces and eglContext are created with it.
		eglConfig = renderer.getConfigChooser().chooseConfig(egl, eglDisplay);
		checkEGL();		
		
		long lastUpdateTime = 0;
		
		while( !finished ) {
			{
				// Frames owed this pass: one after each resume so a frame is drawn at once, plus
				// one when the frame interval has elapsed.
				int pendingFrames = 0;
				synchronized(pauseLock) {
					// Waiting in a loop means a wakeup that leaves paused set waits again;
					// renderer.onPause runs before each wait.
					while( paused ) {
						renderer.onPause();
						
						try {
							Utility.logD("RendererThread - Pausing");
							pauseLock.wait();
						} catch( InterruptedException e ) {}
						
						if( !paused ) {
							Utility.logD("RendererThread - Resuming");
							renderer.onResume();
							++pendingFrames;
						}
					}
				}
				
				// updateBinding compares the outcome of context creation and surface adoption with
				// what is current and calls eglMakeCurrent only on a change.
				synchronized(eglLock) {
					updateContext();
					updateSurface();
					updateBinding();

					if( EGL11.EGL_NO_SURFACE != eglSurfaceCurrent && !finished && null != eglSurfaceHolder ) {
						// For example, a maximum of 60 Hz gives an interval of about 16.67 ms in
						// nanoseconds.
						final long lFrameIntervalNS = (long)( 1.0f / renderer.getRenderFrequencyMax() * 1e9 );
						if( (System.nanoTime() - lastUpdateTime) >= lFrameIntervalNS ) ++pendingFrames;
						
						while( pendingFrames > 0 ) {
							lastUpdateTime = System.nanoTime();
							
							final int w = eglSurfaceHolder.getWidth();
							final int h = eglSurfaceHolder.getHeight();
	
							// Tell the renderer about a size change since its last known size
							// before drawing.
							if( renderer.surfaceWidth() != w || renderer.surfaceHeight() != h ) renderer.onSurfaceChanged(w, h);
							
							renderer.onDrawFrame();
							GL20.checkGLError();
							
							// If a different holder was published or this one withdrawn while
							// drawing, skip the swap and leave the loop so the next pass picks up
							// the change.
							if(eglSurfaceHolderPending.get() != eglSurfaceHolder) {
								Utility.logD("RendererThread frame aborted! (surface changed)");
								break;
							}
							
							boolean bEGLSwapOK = egl.eglSwapBuffers(eglDisplay, eglSurfaceCurrent);
							int iEGLSwapError = checkEGL();
							
							// On context loss, destroy the context and clear both fields; the next
							// pass's updateContext creates a new one, and updateBinding then
							// reports the context change to the renderer.
							if( !bEGLSwapOK && EGL11.EGL_CONTEXT_LOST == iEGLSwapError ) {
								SysLog.writeD("RendererThread - EGL_CONTEXT_LOST");
								egl.eglDestroyContext( eglDisplay, eglContext );
								checkEGL();
							    eglContext = EGL11.EGL_NO_CONTEXT;
							    eglContextCurrent = EGL11.EGL_NO_CONTEXT;
							}
							
							if( --pendingFrames == 0 ) {
								// Remaining interval in ms, minus 0.5 and truncated: a 16.67 ms
								// interval after a 10 ms frame gives 6.67 - 0.5 = 6.17, so 6 ms.
								// The sleep runs while eglLock is held, so onSurfaceDestroyed
								// waits for it.
								final int sleepMS = (int)( (lFrameIntervalNS - (System.nanoTime() - lastUpdateTime)) * 1e-6 - 0.5 );
								if( sleepMS > 0 ) {
									try {
										sleep( sleepMS );
									} catch( InterruptedException e ) {
										
									}
								} 
							}
						}
					}
				}
			}
		}
		
		// The renderer's onDestroy runs with a context current; if no window surface is bound, the
		// root context is made current on a pbuffer.
		if( EGL11.EGL_NO_CONTEXT != eglContext ) {
			if( EGL11.EGL_NO_SURFACE == eglSurfaceCurrent ) {
				eglSurfaceCurrent = egl.eglCreatePbufferSurface( eglDisplay, eglConfigRoot, eglPbufferAttribs );
				checkEGL();
				egl.eglMakeCurrent( eglDisplay, eglSurfaceCurrent, eglSurfaceCurrent, eglContextRoot );
				checkEGL();
			}
			
			renderer.onDestroy();
			egl.eglMakeCurrent(eglDisplay, EGL11.EGL_NO_SURFACE, EGL11.EGL_NO_SURFACE, EGL11.EGL_NO_CONTEXT);
			checkEGL();
			egl.eglDestroySurface( eglDisplay, eglSurfaceCurrent );
			checkEGL();
			// Notify the holder only when the surface just destroyed is its own, not the shutdown
			// pbuffer.
			if( null != eglSurfaceHolder && eglSurfaceHolder.getEGLSurface() == eglSurfaceCurrent ) eglSurfaceHolder.onEGLSurfaceDestroyed();
		}

		// Teardown of both contexts and the display runs whether or not a drawing context existed.
		egl.eglMakeCurrent(eglDisplay, EGL11.EGL_NO_SURFACE, EGL11.EGL_NO_SURFACE, EGL11.EGL_NO_CONTEXT);
		checkEGL();
		egl.eglDestroyContext( eglDisplay, eglContext );
		checkEGL();
		egl.eglDestroyContext( eglDisplay, eglContextRoot );
		checkEGL();
		egl.eglTerminate(eglDisplay);
		checkEGL();
	}
	
	public void finish() {
		Utility.logD("RendererThread.finish() - begin");
		
		// Set before onResume so a paused loop wakes, sees the flag and leaves; join then blocks
		// until run() has returned.
		finished = true;
		onResume();

		try {
			join();
		} catch( InterruptedException e ) { Thread.currentThread().interrupt(); }
		
		Utility.logD("RendererThread.finish() - end");
	}
	
	private void updateContext() {
		// Does nothing while a context exists or after finish; on failure eglContext stays
		// EGL_NO_CONTEXT, so creation is retried on the next pass.
		if( EGL11.EGL_NO_CONTEXT != eglContext ) return;
		if( finished ) return;

		// This local shadows the field of the same name; only eglContext is assigned here.
		EGLContext eglContextCurrent = egl.eglCreateContext(eglDisplay, eglConfig, eglContextRoot, eglContextAttribs);
		
		int iEGLError = checkEGL();
		
		if( EGL11.EGL_NO_CONTEXT != eglContextCurrent && null != eglContextCurrent && 
				EGL11.EGL_SUCCESS == iEGLError) {
			Utility.logD("RendererThread.updateContext() - created context");
			eglContext = eglContextCurrent;
		}
	}
	
	private void updateSurface() {
		// A holder is adopted only once it has a Surface and a positive size; until then the loop
		// keeps whatever holder it had.
		EGLSurfaceHolder holder = eglSurfaceHolderPending.get();
		if(null == holder) return;

		if(null == holder.getSurface()) {
			return;
		}
		
		if( holder.getWidth() > 0 && holder.getHeight() > 0 ) {
			// A holder whose EGL surface already exists is adopted without creating another, and
			// only when its Surface differs from the adopted one.
			if( EGL11.EGL_NO_SURFACE != holder.getEGLSurface() ) {
				// Already have our surface created
				if(null == eglSurfaceHolder || holder.getSurface() != eglSurfaceHolder.getSurface()) {
					Utility.logD("RendererThread.updateSurface() - using existing " + holder.toString());
					
					eglSurfaceHolder = holder;
				}
			}
			else if( !finished ) {
				// On failure the holder is not adopted, and creation is retried on the next pass.
				EGLSurface eglSurfaceCurrent = egl.eglCreateWindowSurface(eglDisplay, eglConfig, holder.getSurface(), null);
				int iEGLError = checkEGL();
	
				if( EGL11.EGL_NO_SURFACE != eglSurfaceCurrent && null != eglSurfaceCurrent &&
						EGL11.EGL_SUCCESS == iEGLError) {
					Utility.logD("RendererThread.updateSurface() - created surface");

					holder.onEGLSurfaceCreated(eglSurfaceCurrent);

					eglSurfaceHolder = holder;
				}
			}
		}
	}
	
	private void updateBinding() {
		// Bind context and surface together only when both exist; otherwise unbind everything.
		final EGLSurface eglSurfaceCurrent = (null != eglSurfaceHolder ? eglSurfaceHolder.getEGLSurface() : EGL11.EGL_NO_SURFACE);
		final boolean shouldBind = EGL11.EGL_NO_CONTEXT != eglContext && EGL11.EGL_NO_SURFACE != eglSurfaceCurrent;
		final EGLContext toBind = (shouldBind ? eglContext : EGL11.EGL_NO_CONTEXT);
		final EGLSurface toBindSurface = (shouldBind ? eglSurfaceCurrent : EGL11.EGL_NO_SURFACE);
		
		// Compared with the last successful binding, so eglMakeCurrent runs only on a change and a
		// failed call is retried on the next pass.
		boolean contextDiffers = toBind != this.eglContextCurrent;
		boolean surfaceDiffers = toBindSurface != this.eglSurfaceCurrent;
		if( contextDiffers || surfaceDiffers ) {
			final boolean bound = egl.eglMakeCurrent(eglDisplay, toBindSurface, toBindSurface, toBind);
			checkEGL();
			if( bound ) {
				Utility.logD( "RendererThread.updateBinding() - bound " + (
						EGL11.EGL_NO_SURFACE == toBindSurface ? "EGL_NO_SURFACE" : "a context and surface") );
				
				if(EGL11.EGL_NO_CONTEXT != toBind) {
					this.eglContextCurrent = toBind;
					this.eglSurfaceCurrent = toBindSurface;
					
					// Only a newly bound context that differs from the last valid one resets GL
					// state and gets the size and context-changed calls; rebinding the same
					// context to a new surface skips them.
					if(this.eglContextCurrent != this.eglContextPreviousValid) {
						GL20.resetState();
						
						// Flush any pending GL commands before switching context
						GL20.gl.glFinish();
						
						renderer.onSurfaceChanged(eglSurfaceHolder.getWidth(), eglSurfaceHolder.getHeight());
						Utility.logD("RendererThread - onContextChanged() called");
						renderer.onContextChangedInternal();
						Utility.logD("RendererThread - onContextChanged() finished");
						
						this.eglContextPreviousValid = this.eglContextCurrent;
					}
				}
				else {
					GL20.resetState();
					
					// Flush any pending GL commands before unbinding
					GL20.gl.glFinish();
					
					this.eglContextCurrent = toBind;
					this.eglSurfaceCurrent = toBindSurface;
				}
			}
		}
	}
	
	/**
	 * Reads the EGL error, logs it with a stack trace when it is not EGL_SUCCESS, and returns it
	 * so callers such as the swap path can branch on it.
	 */
	private static int checkEGL() {
		int err = egl.eglGetError();
		
		if( EGL11.EGL_SUCCESS != err ) {
			SysLog.writeD(String.format("EGL error 0x%x at:", err));
			
			final StackTraceElement[] stack = Utility.getStackTrace();
			// Skip the first stack entry
			for(int i = 1; i < stack.length; ++i) {
				final StackTraceElement ste = stack[i]; 
				SysLog.writeD(String.format("    %s.%s()   (%s: %d)",
				ste.getClassName(), ste.getMethodName(), ste.getFileName(), ste.getLineNumber()));
			}
		}
		
		return err;
	}
	
	/**
	 * Read once near the start of run(), so it must be set before the thread starts to take
	 * effect.
	 */
	public static boolean enumerateEarly = false;
}
