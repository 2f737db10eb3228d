/*
 * Stand-in for the device's native ETC1 codec under Robolectric (android.opengl.ETC1, which
 * ETC1Util calls): PKM headers, and images of RGB888 pixels encoded into 4x4 blocks of the
 * OES_compressed_ETC1_RGB8_texture format and decoded back. The encoder writes individual-mode
 * blocks, each half with its average colour and the modifier table that fits it best; the decoder
 * also reads differential-mode blocks. Robolectric leaves these natives empty.
 */
package device;

import android.opengl.ETC1;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ETC1.class)
public class DeviceETC1 {
	private static final int[][] MODIFIERS = {
		{2, 8, -2, -8}, {5, 17, -5, -17}, {9, 29, -9, -29}, {13, 42, -13, -42},
		{18, 60, -18, -60}, {24, 80, -24, -80}, {33, 106, -33, -106}, {47, 183, -47, -183},
	};
	private static final byte[] MAGIC = {'P', 'K', 'M', ' ', '1', '0'};

	@Implementation
	protected static int getEncodedDataSize(int width, int height) {
		return ((width + 3) / 4) * ((height + 3) / 4) * ETC1.ENCODED_BLOCK_SIZE;
	}

	@Implementation
	protected static void formatHeader(Buffer header, int width, int height) {
		final ByteBuffer out = (ByteBuffer)header;
		final int at = out.position();
		for(int i = 0; i < MAGIC.length; i++) out.put(at + i, MAGIC[i]);
		putShort(out, at + 6, 0); // ETC1_RGB_NO_MIPMAPS
		putShort(out, at + 8, (width + 3) & ~3);
		putShort(out, at + 10, (height + 3) & ~3);
		putShort(out, at + 12, width);
		putShort(out, at + 14, height);
	}

	@Implementation
	protected static boolean isValid(Buffer header) {
		final ByteBuffer in = (ByteBuffer)header;
		final int at = in.position();
		for(int i = 0; i < MAGIC.length; i++) {
			if(in.get(at + i) != MAGIC[i]) return false;
		}
		final int width = getShort(in, at + 12);
		final int height = getShort(in, at + 14);
		return 0 == getShort(in, at + 6) && getShort(in, at + 8) == ((width + 3) & ~3) && getShort(in, at + 10) == ((height + 3) & ~3);
	}

	@Implementation
	protected static int getWidth(Buffer header) {
		return getShort((ByteBuffer)header, header.position() + 12);
	}

	@Implementation
	protected static int getHeight(Buffer header) {
		return getShort((ByteBuffer)header, header.position() + 14);
	}

	/** Pixels past the image's edge repeat its last row and column. */
	@Implementation
	protected static void encodeImage(Buffer in, int width, int height, int pixelSize, int stride, Buffer out) {
		checkPixelSize(pixelSize);
		final ByteBuffer pixels = (ByteBuffer)in;
		final ByteBuffer blocks = (ByteBuffer)out;
		final int[] block = new int[16 * 3];
		int at = blocks.position();
		for(int by = 0; by < height; by += 4) {
			for(int bx = 0; bx < width; bx += 4) {
				for(int i = 0; i < 16; i++) {
					final int x = Math.min(bx + i / 4, width - 1);
					final int y = Math.min(by + i % 4, height - 1);
					for(int c = 0; c < 3; c++) block[i * 3 + c] = pixels.get(pixels.position() + y * stride + x * 3 + c) & 0xFF;
				}
				final long bits = encodeBlock(block);
				for(int b = 0; b < 8; b++) blocks.put(at + b, (byte)(bits >>> (56 - 8 * b)));
				at += ETC1.ENCODED_BLOCK_SIZE;
			}
		}
	}

	@Implementation
	protected static void decodeImage(Buffer in, Buffer out, int width, int height, int pixelSize, int stride) {
		checkPixelSize(pixelSize);
		final ByteBuffer blocks = (ByteBuffer)in;
		final ByteBuffer pixels = (ByteBuffer)out;
		final int[] block = new int[16 * 3];
		int at = blocks.position();
		for(int by = 0; by < height; by += 4) {
			for(int bx = 0; bx < width; bx += 4) {
				long bits = 0;
				for(int b = 0; b < 8; b++) bits = bits << 8 | (blocks.get(at + b) & 0xFF);
				decodeBlock(bits, block);
				at += ETC1.ENCODED_BLOCK_SIZE;
				for(int i = 0; i < 16; i++) {
					final int x = bx + i / 4;
					final int y = by + i % 4;
					if(x >= width || y >= height) continue;
					for(int c = 0; c < 3; c++) pixels.put(pixels.position() + y * stride + x * 3 + c, (byte)block[i * 3 + c]);
				}
			}
		}
	}

	/** Pixel i of a block is at column i / 4 and row i % 4; the two halves are columns 0-1 and 2-3. */
	private static long encodeBlock(int[] block) {
		long bits = 0;
		for(int half = 0; half < 2; half++) {
			final int[] base = new int[3];
			for(int c = 0; c < 3; c++) {
				int sum = 0;
				for(int i = half * 8; i < half * 8 + 8; i++) sum += block[i * 3 + c];
				final int base4 = Math.min(15, Math.round(sum / 8f / 17f));
				bits |= (long)base4 << (60 - 8 * c - 4 * half);
				base[c] = base4 * 17;
			}
			long bestError = Long.MAX_VALUE;
			int bestTable = 0;
			int bestIndices = 0;
			for(int table = 0; table < MODIFIERS.length; table++) {
				long error = 0;
				int indices = 0;
				for(int i = half * 8; i < half * 8 + 8; i++) {
					int bestPixelError = Integer.MAX_VALUE;
					int bestIndex = 0;
					for(int index = 0; index < 4; index++) {
						int pixelError = 0;
						for(int c = 0; c < 3; c++) {
							final int d = clamp(base[c] + MODIFIERS[table][index]) - block[i * 3 + c];
							pixelError += d * d;
						}
						if(pixelError < bestPixelError) {
							bestPixelError = pixelError;
							bestIndex = index;
						}
					}
					error += bestPixelError;
					indices |= ((bestIndex >> 1) << (16 + i)) | ((bestIndex & 1) << i);
				}
				if(error < bestError) {
					bestError = error;
					bestTable = table;
					bestIndices = indices;
				}
			}
			bits |= (long)bestTable << (37 - 3 * half);
			bits |= bestIndices & 0xFFFFFFFFL;
		}
		return bits;
	}

	private static void decodeBlock(long bits, int[] block) {
		final boolean differential = 0 != ((bits >>> 33) & 1);
		final boolean flip = 0 != ((bits >>> 32) & 1);
		final int[][] base = new int[2][3];
		for(int c = 0; c < 3; c++) {
			if(differential) {
				final int base5 = (int)(bits >>> (59 - 8 * c)) & 0x1F;
				final int delta = ((int)(bits >>> (56 - 8 * c)) & 0x7) << 29 >> 29;
				base[0][c] = (base5 << 3) | (base5 >> 2);
				base[1][c] = ((base5 + delta) << 3) | ((base5 + delta) >> 2);
			} else {
				base[0][c] = 17 * ((int)(bits >>> (60 - 8 * c)) & 0xF);
				base[1][c] = 17 * ((int)(bits >>> (56 - 8 * c)) & 0xF);
			}
		}
		for(int i = 0; i < 16; i++) {
			final int half = (flip ? i % 4 : i / 4) / 2;
			final int table = (int)(bits >>> (37 - 3 * half)) & 0x7;
			final int index = (int)(((bits >>> (16 + i)) & 1) << 1 | ((bits >>> i) & 1));
			for(int c = 0; c < 3; c++) block[i * 3 + c] = clamp(base[half][c] + MODIFIERS[table][index]);
		}
	}

	/**
	 * encodeImage and decodeImage both call this check first, so a pixel size of 2 throws here.
	 * android.opengl.ETC1 instead accepts both 2-byte RGB565 and 3-byte RGB888 pixels. The pixel
	 * offsets in both methods are also worked out with three bytes per pixel, so they fit only
	 * after this check has passed.
	 */
	private static void checkPixelSize(int pixelSize) {
		if(3 != pixelSize) throw new IllegalArgumentException("This ETC1 stand-in takes RGB888 pixels only");
	}

	private static int clamp(int value) {
		return Math.max(0, Math.min(255, value));
	}

	private static void putShort(ByteBuffer buffer, int at, int value) {
		buffer.put(at, (byte)(value >> 8));
		buffer.put(at + 1, (byte)value);
	}

	private static int getShort(ByteBuffer buffer, int at) {
		return (buffer.get(at) & 0xFF) << 8 | (buffer.get(at + 1) & 0xFF);
	}
}
