package valrarix._engine30;

import android.opengl.GLES20;

/**
 * The engine's GL entry point. Every call goes through GL20.gl, which carries the GLES20 methods
 * and constants, plus the limits that enumerate() reads from the current context. Loading this
 * class makes no GL call, so it may happen on any thread.
 */
public class GL20 extends GLES20
{
	public static final GL20 gl = new GL20();

	/**
	 * GL_OES_vertex_half_float vertex data type. Not part of GLES20.
	 */
	public static final int GL_HALF_FLOAT_OES = 0x8D61;

	/**
	 * Used until enumerate() reads the real GL_MAX_TEXTURE_SIZE.
	 */
	private static final int TEXTURE_DIMENSION_MAX_DEFAULT = 1024;

	private static volatile boolean enumerated = false;
	private static volatile boolean oesHalfFloatSupported = false;
	private static volatile int textureDimensionMax = TEXTURE_DIMENSION_MAX_DEFAULT;

	/**
	 * Reads the limits and extensions of the current context. A query that gives nothing, as
	 * without a current context, keeps the defaults.
	 */
	public void enumerate()
	{
		final int[] maxSize = new int[1];
		glGetIntegerv(GL_MAX_TEXTURE_SIZE, maxSize, 0);
		if(maxSize[0] > 0) textureDimensionMax = maxSize[0];

		final String extensions = glGetString(GL_EXTENSIONS);
		oesHalfFloatSupported = extensions != null && extensions.contains("GL_OES_vertex_half_float");

		enumerated = true;
		SysLog.writeD("GL20.enumerate() - max texture size " + textureDimensionMax + ", OES half float " + oesHalfFloatSupported);
	}

	/**
	 * False before enumerate().
	 */
	public boolean isOESHalfFloatSupported()
	{
		return oesHalfFloatSupported;
	}

	public static boolean isEnumerated()
	{
		return enumerated;
	}

	public static int getTextureDimensionMax()
	{
		return textureDimensionMax;
	}

	/**
	 * The exponent of getTextureDimensionMax(): 2048 gives 11.
	 */
	public static int getTextureDimensionMaxPower()
	{
		return 31 - Integer.numberOfLeadingZeros(textureDimensionMax);
	}

	/**
	 * True for the texture formats that ES 2.0 takes without an extension.
	 */
	public static boolean isTextureFormatSupported(int glFormat)
	{
		switch(glFormat)
		{
			case GL_ALPHA:
			case GL_RGB:
			case GL_RGBA:
			case GL_LUMINANCE:
			case GL_LUMINANCE_ALPHA:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Called when a context is bound or unbound. GL20 caches no per-context GL state; the
	 * enumerated limits are kept, because a context moved to a new surface is not enumerated
	 * again, and a new context runs enumerate() from RenderManager.onContextChanged.
	 */
	public static void resetState()
	{
	}

	/**
	 * Logs every pending GL error. Never throws, since the render loop does not catch.
	 */
	public static void checkGLError()
	{
		int err;
		while((err = glGetError()) != GL_NO_ERROR)
		{
			SysLog.writeD(String.format("GL error 0x%x", err));
		}
	}
}
