package valrarix._engine30;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLSurface;

import android.view.SurfaceHolder;

public final class EGLUtil
{
	/**
	 * Ties a SurfaceHolder to its size and to the EGL window surface made for it. The UI thread
	 * sets the holder and the size, and the render thread creates the EGL surface.
	 */
	public static class EGLSurfaceHolder
	{
		private volatile SurfaceHolder surface = null;
		private volatile int width = 0;
		private volatile int height = 0;
		private volatile EGLSurface eglSurface = EGL10.EGL_NO_SURFACE;

		public void setSurface(SurfaceHolder surface)
		{
			this.surface = surface;
		}

		/**
		 * The object eglCreateWindowSurface takes as its native window, or null before setSurface.
		 */
		public SurfaceHolder getSurface()
		{
			return surface;
		}

		public void onSurfaceResized(int width, int height)
		{
			this.width = width;
			this.height = height;
		}

		public int getWidth()
		{
			return width;
		}

		public int getHeight()
		{
			return height;
		}

		/**
		 * EGL10.EGL_NO_SURFACE when no EGL surface exists, never null.
		 */
		public EGLSurface getEGLSurface()
		{
			return eglSurface;
		}

		public void onEGLSurfaceCreated(EGLSurface eglSurface)
		{
			this.eglSurface = eglSurface;
		}

		/**
		 * The SurfaceHolder is dropped too, so the holder stays pending until the next
		 * surfaceCreated sets it again.
		 */
		public void onEGLSurfaceDestroyed()
		{
			eglSurface = EGL10.EGL_NO_SURFACE;
			surface = null;
		}

		@Override
		public String toString()
		{
			return String.format("EGLSurfaceHolder(surface %s, egl surface %s, %d x %d)", surface, eglSurface, width, height);
		}
	}
}
