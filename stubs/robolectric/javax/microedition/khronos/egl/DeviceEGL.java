/*
 * Stand-in for the device's EGL display under Robolectric (see EGLContext): one display with one
 * config, RGBA 8888 with depth and stencil, for windows and pbuffers with OpenGL ES 2. Contexts and
 * surfaces are plain objects, so every call succeeds and nothing is drawn. Only the members that
 * the engine calls are answered; any other throws.
 */
package javax.microedition.khronos.egl;

import android.opengl.EGL14;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

final class DeviceEGL implements InvocationHandler {
	private static final int[] CONFIG_ATTRIBUTES = {
		EGL10.EGL_RED_SIZE, 8,
		EGL10.EGL_GREEN_SIZE, 8,
		EGL10.EGL_BLUE_SIZE, 8,
		EGL10.EGL_ALPHA_SIZE, 8,
		EGL10.EGL_DEPTH_SIZE, 24,
		EGL10.EGL_STENCIL_SIZE, 8,
		EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT | EGL10.EGL_PBUFFER_BIT,
		EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
	};

	private final EGLDisplay display = new EGLDisplay() {};
	private final EGLConfig config = new EGLConfig() {};
	/** EGL keeps the last error per thread, and eglGetError clears it. */
	private final ThreadLocal<Integer> error = ThreadLocal.withInitial(() -> EGL10.EGL_SUCCESS);

	static EGL10 create() {
		return (EGL10)Proxy.newProxyInstance(EGL10.class.getClassLoader(), new Class<?>[] { EGL10.class }, new DeviceEGL());
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) {
		switch(method.getName()) {
		case "eglGetDisplay":
			return display;
		case "eglInitialize": {
			final int[] version = (int[])args[1];
			version[0] = 1;
			version[1] = 4;
			return true;
		}
		case "eglChooseConfig":
			return chooseConfig((int[])args[1], (EGLConfig[])args[2], (int)args[3], (int[])args[4]);
		case "eglGetConfigAttrib": {
			final Integer value = attribute((int)args[2]);
			if(null == value) return false;
			((int[])args[3])[0] = value;
			return true;
		}
		case "eglCreateContext":
			return new EGLContext() {};
		case "eglCreatePbufferSurface":
			return new EGLSurface() {};
		case "eglCreateWindowSurface":
			// A device needs a window to draw to: the SurfaceHolder of a created surface.
			if(null == args[2]) {
				error.set(EGL10.EGL_BAD_NATIVE_WINDOW);
				return EGL10.EGL_NO_SURFACE;
			}
			return new EGLSurface() {};
		case "eglMakeCurrent":
		case "eglSwapBuffers":
		case "eglDestroySurface":
		case "eglDestroyContext":
		case "eglTerminate":
			return true;
		case "eglGetError": {
			final int last = error.get();
			error.set(EGL10.EGL_SUCCESS);
			return last;
		}
		default:
			throw new UnsupportedOperationException("DeviceEGL." + method.getName());
		}
	}

	/**
	 * Sizes match when the config has at least as many bits; surface and renderable types match
	 * when the config has every bit asked for.
	 */
	private boolean chooseConfig(int[] wanted, EGLConfig[] configs, int configsSize, int[] count) {
		boolean matches = true;
		for(int i = 0; wanted[i] != EGL10.EGL_NONE; i += 2) {
			final Integer value = attribute(wanted[i]);
			if(null == value) return false;
			final boolean mask = EGL10.EGL_SURFACE_TYPE == wanted[i] || EGL10.EGL_RENDERABLE_TYPE == wanted[i];
			matches &= mask ? (value & wanted[i + 1]) == wanted[i + 1] : value >= wanted[i + 1];
		}
		count[0] = matches && (null == configs || configsSize > 0) ? 1 : 0;
		if(null != configs && 1 == count[0]) configs[0] = config;
		return true;
	}

	/** The config's value, or null with EGL_BAD_ATTRIBUTE for an attribute that it lacks. */
	private Integer attribute(int name) {
		for(int i = 0; i < CONFIG_ATTRIBUTES.length; i += 2) {
			if(CONFIG_ATTRIBUTES[i] == name) return CONFIG_ATTRIBUTES[i + 1];
		}
		error.set(EGL10.EGL_BAD_ATTRIBUTE);
		return null;
	}
}
