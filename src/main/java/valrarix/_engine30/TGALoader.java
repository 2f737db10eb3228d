package valrarix._engine30;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Reads TGA images of type 2 (true colour, 24 or 32 bits), 3 (grey, 8 bits) and 10 (run-length
 * encoded true colour). The pixels come out tightly packed as grey, RGB or RGBA bytes with the top
 * row first, the same row order as a Bitmap upload.
 */
public class TGALoader
{
	public static class TGA
	{
		/** 8, 24 or 32 */
		public int bpp;
		public int width;
		public int height;
		/** Direct buffer of width * height * bpp / 8 bytes, at position 0 */
		public ByteBuffer imageData;
	}

	private static final int TYPE_TRUE_COLOR = 2;
	private static final int TYPE_GREY = 3;
	private static final int TYPE_TRUE_COLOR_RLE = 10;

	public TGA loadTGA(InputStream stream) throws IOException
	{
		final DataInputStream in = new DataInputStream(stream);
		final byte[] header = new byte[18];
		in.readFully(header);

		final int idLength = header[0] & 0xFF;
		final int colorMapType = header[1] & 0xFF;
		final int imageType = header[2] & 0xFF;
		final int colorMapLength = readShortLE(header, 5);
		final int colorMapEntryBits = header[7] & 0xFF;
		final int width = readShortLE(header, 12);
		final int height = readShortLE(header, 14);
		final int bpp = header[16] & 0xFF;
		final int descriptor = header[17] & 0xFF;

		final boolean supported = (imageType == TYPE_GREY) ? bpp == 8
				: (imageType == TYPE_TRUE_COLOR || imageType == TYPE_TRUE_COLOR_RLE) && (bpp == 24 || bpp == 32);
		if(!supported) throw new IOException("Unsupported TGA type " + imageType + " with " + bpp + " bits per pixel");

		// The image ID and any colour map come before the pixels and are not used here.
		skipFully(in, idLength);
		if(colorMapType != 0) skipFully(in, colorMapLength * ((colorMapEntryBits + 7) / 8));

		final int pixelBytes = bpp / 8;
		final byte[] pixels = new byte[width * height * pixelBytes];
		if(imageType == TYPE_TRUE_COLOR_RLE) readRLE(in, pixels, pixelBytes);
		else in.readFully(pixels);

		// Bit 5 set means the file stores the top row first, bit 4 that rows run right to left.
		final boolean topOrigin = (descriptor & 0x20) != 0;
		final boolean rightOrigin = (descriptor & 0x10) != 0;

		final ByteBuffer out = Utility.newByteBuffer(pixels.length);
		for(int row = 0; row < height; row++)
		{
			final int srcRow = topOrigin ? row : height - 1 - row;
			for(int col = 0; col < width; col++)
			{
				final int src = (srcRow * width + (rightOrigin ? width - 1 - col : col)) * pixelBytes;
				if(pixelBytes == 1)
				{
					out.put(pixels[src]);
				}
				else
				{
					// The file stores BGR(A).
					out.put(pixels[src + 2]);
					out.put(pixels[src + 1]);
					out.put(pixels[src]);
					if(pixelBytes == 4) out.put(pixels[src + 3]);
				}
			}
		}
		out.position(0);

		final TGA tga = new TGA();
		tga.bpp = bpp;
		tga.width = width;
		tga.height = height;
		tga.imageData = out;
		return tga;
	}

	/**
	 * Each packet starts with a byte whose low 7 bits give the count less one. With the high bit
	 * set, one pixel follows and is repeated; otherwise count pixels follow as they are.
	 */
	private static void readRLE(DataInputStream in, byte[] pixels, int pixelBytes) throws IOException
	{
		int offset = 0;
		while(offset < pixels.length)
		{
			final int packet = in.readUnsignedByte();
			final int count = (packet & 0x7F) + 1;
			final int length = count * pixelBytes;
			if(offset + length > pixels.length) throw new IOException("TGA run past the end of the image");

			if((packet & 0x80) != 0)
			{
				in.readFully(pixels, offset, pixelBytes);
				for(int i = pixelBytes; i < length; i++)
				{
					pixels[offset + i] = pixels[offset + i - pixelBytes];
				}
			}
			else
			{
				in.readFully(pixels, offset, length);
			}
			offset += length;
		}
	}

	private static int readShortLE(byte[] data, int offset)
	{
		return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
	}

	private static void skipFully(DataInputStream in, int count) throws IOException
	{
		if(in.skipBytes(count) != count) throw new IOException("TGA ends early");
	}
}
