/*
 * Reads a DirectX DDS texture stream into a DDS object. load reads the magic word and the 124-byte
 * header, then the extended DX10 header if there is one. It maps the format to one of three
 * block-compressed codes and reads the compressed blocks of the first mip level. Unsupported data
 * and read errors make the static load return null.
 */
package valrarix._engine30;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loader for DirectX texture files
 */
public class DDSLoader {
	/**
	 * Four-character codes packed so that they match the little-endian integers in the file after
	 * byte reversal.
	 */
	private static final int DXT1;
	private static final int DXT2;
	private static final int DXT3;
	private static final int DXT4;
	private static final int DXT5;
	private static final int DX10;
	static {
		DXT1 = makeFourCC('D', 'X', 'T', '1');
		DXT2 = makeFourCC('D', 'X', 'T', '2');
		DXT3 = makeFourCC('D', 'X', 'T', '3');
		DXT4 = makeFourCC('D', 'X', 'T', '4');
		DXT5 = makeFourCC('D', 'X', 'T', '5');
		DX10 = makeFourCC('D', 'X', '1', '0');
	}

	/**
	 * Any exception, including an unsupported format or a truncated stream, is caught, and null is
	 * returned in place of a partial object.
	 */
	public static DDS load(InputStream strm) {
		DDS dds = new DDS();
		try {
			dds.load(new DataInputStream(strm));
		} catch(Exception ex) {
			dds = null;
		}
		return dds;
	}

	/**
	 * The first character goes in the lowest byte; for example 'D' ends up in bits 0 to 7.
	 */
	private static int makeFourCC(char ch0, char ch1, char ch2, char ch3) {
		return ch0 | (ch1 << 8) | (ch2 << 16) | (ch3 << 24);
	}

	public static class DDS {
		public int format;
		public int width;
		public int height;
		public int mipCount;
		public byte[] pixels;

		public static final int BC1 = 71;
		public static final int BC2 = 74;
		public static final int BC3 = 77;

		/**
		 * Formats other than the three block codes give 0.
		 */
		public int getGLESFormat() {
			if(BC1 == format)
				return 0x83F0;
			else if(BC2 == format)
				return 0x83F2;
			else if(BC3 == format)
				return 0x83F3;
			else
				return 0;
		}

		public void load(DataInputStream strm) throws IOException {
			// file code, unused
			strm.readInt();
			loadHeader(strm);
			// The extended header holds a format code that is compared directly with BC1, BC2 and
			// BC3, so no fourCC mapping is done.
			if(DX10 == format) {
				loadPixelFormatDX10(strm);
			} else {
				if(DXT1 == format) format = BC1;
				if(DXT2 == format) format = BC2;
				if(DXT3 == format) format = BC2;
				if(DXT4 == format) format = BC3;
				if(DXT5 == format) format = BC3;
			}
			// Only the three block formats continue; any other value throws, and the static load
			// catches that and returns null.
			boolean supported = 71 == format || 74 == format || 77 == format;
			if(!supported) {
				Utility.logD("Unsupported DDS format: " + format);
				throw new RuntimeException();
			}
			// bytes per 4x4 block
			int colorSize = 71 == format ? 8 : 16;
			// Width and height are rounded up to whole 4x4 blocks. Example: a 10x6 BC1 image gives
			// 3 by 2 blocks times 8 bytes, which is 48 bytes. The mip levels after the first are
			// not read.
			int blockCountX = Math.max(1, (width+3)/4);
			int blockCountY = Math.max(1, (height+3)/4);
			pixels = new byte[blockCountX * colorSize * blockCountY];
			strm.readFully(pixels);
		}

		private void loadHeader(DataInputStream strm) throws IOException {
			strm.readInt(); // size
			strm.readInt(); // flags
			height = strm.readInt();
			// DataInputStream reads integers big-endian, while DDS fields are little-endian, so
			// each value that is kept is byte-reversed.
			height = Integer.reverseBytes(height);
			width = strm.readInt();
			width = Integer.reverseBytes(width);
			strm.readInt(); // linear size
			strm.readInt(); // depth
			mipCount = strm.readInt();
			mipCount = Integer.reverseBytes(mipCount);
			// Skips the reserved words so that the pixel format block starts at its fixed offset.
			for(int i=0; i<11; i++) {
				strm.readInt();
			}

			loadPixelFormat(strm);
			strm.readInt(); // caps
			strm.readInt(); // caps2
			strm.readInt(); // caps3
			strm.readInt(); // caps4
			strm.readInt(); // unused
		}

		private void loadPixelFormat(DataInputStream strm) throws IOException {
			strm.readInt(); // size
			strm.readInt(); // flags
			format = strm.readInt();
			format = Integer.reverseBytes(format);
			strm.readInt(); // bit count
			strm.readInt(); // mask R
			strm.readInt(); // mask G
			strm.readInt(); // mask B
			strm.readInt(); // mask A
		}

		private void loadPixelFormatDX10(DataInputStream strm) throws IOException {
			format = strm.readInt();
			format = Integer.reverseBytes(format);
			strm.readInt(); // resource dimension
			strm.readInt(); // misc flag
			strm.readInt(); // array size
			strm.readInt(); // misc flags 2
		}
	}
}
