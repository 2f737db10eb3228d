package valrarix._engine30;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.Display;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

/**
 * Static helpers shared by the engine.
 */
public final class Utility
{
	/**
	 * Engine trace. Callers format the message themselves.
	 */
	public static void logD(String msg)
	{
		SysLog.writeD(msg);
	}

	/**
	 * Reads the stream to its end; available() may report less than the whole.
	 */
	public static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] chunk = new byte[8192];
		int n;
		while ((n = in.read(chunk)) != -1) bos.write(chunk, 0, n);
		return bos.toByteArray();
	}

	public static float clamp(float value, float min, float max)
	{
		if(value < min) return min;
		if(value > max) return max;
		return value;
	}

	/**
	 * The new*Buffer helpers give direct buffers in native byte order, as GL needs for client
	 * arrays and out-parameters.
	 */
	public static ByteBuffer newByteBuffer(int bytes)
	{
		return ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder());
	}

	public static IntBuffer newIntBuffer(int count)
	{
		return newByteBuffer(count * 4).asIntBuffer();
	}

	public static FloatBuffer newFloatBuffer(int count)
	{
		return newByteBuffer(count * 4).asFloatBuffer();
	}

	public static ShortBuffer newShortBuffer(int count)
	{
		return newByteBuffer(count * 2).asShortBuffer();
	}

	/**
	 * Puts count floats from src, starting at srcOffset, at the buffer's position, which advances.
	 */
	public static void putArrayToBuffer(float[] src, int srcOffset, FloatBuffer dst, int count)
	{
		dst.put(src, srcOffset, count);
	}

	/**
	 * IEEE 754 binary16 bits of value, rounded to nearest even. Values past the half range become
	 * infinity, and values below the smallest subnormal become zero.
	 */
	public static short convertFloat32toFloat16(float value)
	{
		final int bits = Float.floatToRawIntBits(value);
		final int sign = (bits >>> 16) & 0x8000;
		final int exponent = (bits >>> 23) & 0xFF;
		final int mantissa = bits & 0x7FFFFF;

		// Infinity stays infinity and NaN stays NaN
		if(exponent == 0xFF) return (short)(sign | 0x7C00 | (mantissa != 0 ? 0x200 : 0));

		final int halfExponent = exponent - 127 + 15;
		if(halfExponent >= 0x1F) return (short)(sign | 0x7C00);

		int half;
		int shift;
		int bitsToRound;
		if(halfExponent <= 0)
		{
			// Subnormal half: the implicit leading 1 becomes part of the mantissa.
			if(halfExponent < -10) return (short) sign;
			shift = 14 - halfExponent;
			bitsToRound = mantissa | 0x800000;
			half = bitsToRound >> shift;
		}
		else
		{
			shift = 13;
			bitsToRound = mantissa;
			half = (halfExponent << 10) | (mantissa >> shift);
		}

		// A carry out of the mantissa moves into the exponent, which is the right result, up to
		// infinity.
		final int remainder = bitsToRound & ((1 << shift) - 1);
		final int halfway = 1 << (shift - 1);
		if(remainder > halfway || (remainder == halfway && (half & 1) != 0)) half++;

		return (short)(sign | half);
	}

	/**
	 * The exponent of the power of two nearest to value, ties going to the smaller: 1024 gives 10,
	 * 1500 gives 10 and 1600 gives 11. Values of 1 or less give 0.
	 */
	public static int closestPowerOfTwo(int value)
	{
		if(value <= 1) return 0;
		final int exponent = 31 - Integer.numberOfLeadingZeros(value);
		final long lower = 1L << exponent;
		return (value - lower > (lower << 1) - value) ? exponent + 1 : exponent;
	}

	/**
	 * True if triangle triA lies before triangle triB along axis (0 = x, 1 = y, 2 = z), comparing
	 * the centroids of their frame 0 positions.
	 */
	public static boolean compareTriangleOnAxis(Mesh.Data data, int axis, int triA, int triB)
	{
		return triangleAxisSum(data, axis, triA) < triangleAxisSum(data, axis, triB);
	}

	private static float triangleAxisSum(Mesh.Data data, int axis, int tri)
	{
		float sum = 0;
		for(int i = 0; i < 3; i++)
		{
			final int vertex = data.indices[tri * 3 + i] & 0xFFFF;
			sum += data.positions[vertex * 3 + axis];
		}
		return sum;
	}

	/**
	 * One of Surface.ROTATION_0, _90, _180 or _270.
	 */
	public static int getDisplayRotation(Display display)
	{
		return display.getRotation();
	}

	/**
	 * Pixel x to normalized device x: 0 gives -1 and width gives 1.
	 */
	public static float normalizeTouchX(float x, float width)
	{
		return 2f * x / width - 1f;
	}

	/**
	 * Pixel y, which grows downwards, to normalized device y: 0 gives 1 and height gives -1.
	 */
	public static float normalizeTouchY(float y, float height)
	{
		return 1f - 2f * y / height;
	}

	/**
	 * Rounds a value of 0 or more to the nearest int.
	 */
	public static int quickRound(float value)
	{
		return (int)(value + 0.5f);
	}

	/**
	 * The caller's stack; element 0 is this method.
	 */
	public static StackTraceElement[] getStackTrace()
	{
		return new Throwable().getStackTrace();
	}

	/**
	 * Reads a rectangle of the current GL framebuffer, which must be bound on this thread. GL rows
	 * run bottom to top, so they are flipped for the bitmap.
	 */
	public static Bitmap glScreenshot(int x, int y, int width, int height)
	{
		final ByteBuffer rgba = newByteBuffer(width * height * 4);
		GL20.gl.glReadPixels(x, y, width, height, GL20.GL_RGBA, GL20.GL_UNSIGNED_BYTE, rgba);

		final int[] argb = new int[width * height];
		for(int row = 0; row < height; row++)
		{
			final int src = (height - 1 - row) * width * 4;
			for(int col = 0; col < width; col++)
			{
				final int i = src + col * 4;
				argb[row * width + col] = ((rgba.get(i + 3) & 0xFF) << 24) | ((rgba.get(i) & 0xFF) << 16)
						| ((rgba.get(i + 1) & 0xFF) << 8) | (rgba.get(i + 2) & 0xFF);
			}
		}
		return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
	}

	/**
	 * Copies the raw sound into the shared Ringtones folder as fileName, adds it to the media
	 * store as a ringtone named by nameStringID, makes it the default ringtone and toasts the
	 * message. Setting the default needs the WRITE_SETTINGS permission; any failure toasts
	 * ringtone_default_set_error_message instead.
	 */
	public static void installAndSetRingtone(Context context, String fileName, int rawResourceID, int nameStringID, int messageStringID)
	{
		final ContentResolver resolver = context.getContentResolver();

		final ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, context.getString(nameStringID));
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
		values.put(MediaStore.MediaColumns.MIME_TYPE, getRawMimeType(context, rawResourceID));
		values.put(MediaStore.Audio.AudioColumns.ARTIST, context.getString(R.string.ringtone_default_artist));
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, false);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, false);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		try
		{
			Uri uri;
			if(Build.VERSION.SDK_INT >= 29)
			{
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_RINGTONES);
				uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				copyRawResource(context, rawResourceID, resolver.openOutputStream(uri));
			}
			else
			{
				final File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES);
				dir.mkdirs();
				final File file = new File(dir, fileName);
				copyRawResource(context, rawResourceID, new FileOutputStream(file));
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			}

			RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, uri);
			Toast.makeText(context, messageStringID, Toast.LENGTH_SHORT).show();
		}
		catch(Exception e)
		{
			SysLog.writeD("Utility.installAndSetRingtone() failed: " + e);
			Toast.makeText(context, R.string.ringtone_default_set_error_message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The MIME type for the extension of the raw resource's file, "audio/ogg" if it has none known.
	 */
	private static String getRawMimeType(Context context, int rawResourceID)
	{
		final TypedValue value = new TypedValue();
		context.getResources().getValue(rawResourceID, value, true);
		final String path = value.string != null ? value.string.toString() : "";
		final String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path));
		return type != null ? type : "audio/ogg";
	}

	private static void copyRawResource(Context context, int rawResourceID, OutputStream out) throws IOException
	{
		try
		{
			final InputStream in = context.getResources().openRawResource(rawResourceID);
			try
			{
				final byte[] buffer = new byte[8192];
				int read;
				while((read = in.read(buffer)) > 0)
				{
					out.write(buffer, 0, read);
				}
			}
			finally
			{
				in.close();
			}
		}
		finally
		{
			out.close();
		}
	}
}
