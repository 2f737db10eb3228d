/*
 * Stand-in for the device's EGL context class under Robolectric (see
 * javax.microedition.khronos.egl.EGLContext). EGL10's EGL_NO_CONTEXT is one of these, and
 * android-all's makes a GLImpl, which needs the device's native GL library. This one holds nothing.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;

public class EGLContextImpl extends EGLContext {
	public EGLContextImpl(long context) {
	}
}
