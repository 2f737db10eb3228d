/*
 * Stand-in for the device's EGL entry point, for tests under Robolectric. Robolectric never loads
 * javax.* classes into its sandbox, so android-all's EGLContext would run uninstrumented, and its
 * EGLImpl needs the device's native EGL library. This class comes first on the test class path and
 * hands out DeviceEGL, a display without a GPU, instead.
 */
package javax.microedition.khronos.egl;

public abstract class EGLContext {
	private static final EGL EGL_INSTANCE = DeviceEGL.create();

	public static EGL getEGL() {
		return EGL_INSTANCE;
	}
}
