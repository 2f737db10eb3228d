/*
 * Stand-in for the device's GPU under Robolectric: the GLES20 queries that the engine reads. Every
 * shader compiles and every program links, and the IntBuffer forms of glGen* hand out new names.
 * The strings name this stand-in, and textures keep the parameters set on them while bound (one
 * texture unit). Robolectric's own shadow answers only the int[] forms; the other GL calls stay
 * no-ops.
 */
package device;

import android.opengl.GLES20;

import java.nio.IntBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

@Implements(GLES20.class)
public class DeviceGLES20 extends ShadowGLES20 {
	private static final AtomicInteger lastName = new AtomicInteger();
	/** The texture bound to each target, and the parameters of each texture by name. */
	private static final Map<Integer, Integer> boundTextures = new ConcurrentHashMap<>();
	private static final Map<Integer, Map<Integer, Integer>> textureParameters = new ConcurrentHashMap<>();

	@Implementation
	protected static String glGetString(int name) {
		switch(name) {
		case GLES20.GL_VENDOR:
		case GLES20.GL_RENDERER:
			return "Robolectric device stand-in";
		case GLES20.GL_VERSION:
			return "OpenGL ES 2.0";
		case GLES20.GL_EXTENSIONS:
			return "";
		default:
			return null;
		}
	}

	@Implementation
	protected static void glBindTexture(int target, int texture) {
		boundTextures.put(target, texture);
	}

	@Implementation
	protected static void glTexParameterf(int target, int pname, float param) {
		glTexParameteri(target, pname, (int)param);
	}

	@Implementation
	protected static void glTexParameteri(int target, int pname, int param) {
		textureParameters.computeIfAbsent(boundTextures.getOrDefault(target, 0), name -> new ConcurrentHashMap<>()).put(pname, param);
	}

	@Implementation
	protected static void glGetTexParameteriv(int target, int pname, int[] params, int offset) {
		final Map<Integer, Integer> parameters = textureParameters.get(boundTextures.getOrDefault(target, 0));
		final Integer value = null == parameters ? null : parameters.get(pname);
		params[offset] = null != value ? value : initialTextureParameter(pname);
	}

	/** GL's initial value of a texture parameter: the filters, else a wrap mode. */
	private static int initialTextureParameter(int pname) {
		switch(pname) {
		case GLES20.GL_TEXTURE_MIN_FILTER:
			return GLES20.GL_NEAREST_MIPMAP_LINEAR;
		case GLES20.GL_TEXTURE_MAG_FILTER:
			return GLES20.GL_LINEAR;
		default:
			return GLES20.GL_REPEAT;
		}
	}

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
