/*
 * Stand-in for the device's GPU under Robolectric: the GLES20 queries that the engine reads. Every
 * shader compiles and every program links, and the IntBuffer forms of glGen* hand out new names.
 * Robolectric's own shadow answers only the int[] forms; the other GL calls stay no-ops.
 */
package device;

import android.opengl.GLES20;

import java.nio.IntBuffer;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

@Implements(GLES20.class)
public class DeviceGLES20 extends ShadowGLES20 {
	private static final AtomicInteger lastName = new AtomicInteger();

	@Implementation
	protected static void glGetShaderiv(int shader, int pname, IntBuffer params) {
		params.put(params.position(), GLES20.GL_COMPILE_STATUS == pname ? GLES20.GL_TRUE : 0);
	}

	@Implementation
	protected static void glGetProgramiv(int program, int pname, IntBuffer params) {
		params.put(params.position(), GLES20.GL_LINK_STATUS == pname ? GLES20.GL_TRUE : 0);
	}

	@Implementation
	protected static void glGenBuffers(int n, IntBuffer buffers) {
		generate(n, buffers);
	}

	@Implementation
	protected static void glGenTextures(int n, IntBuffer textures) {
		generate(n, textures);
	}

	@Implementation
	protected static void glGenFramebuffers(int n, IntBuffer framebuffers) {
		generate(n, framebuffers);
	}

	@Implementation
	protected static void glGenRenderbuffers(int n, IntBuffer renderbuffers) {
		generate(n, renderbuffers);
	}

	private static void generate(int n, IntBuffer names) {
		for(int i = 0; i < n; i++) {
			names.put(names.position() + i, lastName.incrementAndGet());
		}
	}
}
