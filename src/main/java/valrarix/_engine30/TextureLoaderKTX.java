/*
 * Parses a KTX container held in a ByteBuffer and uploads its ETC1 mip levels with
 * glCompressedTexImage2D. load checks the identifier, sets the buffer's byte order from the
 * endianness field, then builds a Header that records each mip level's offset and size. Files that
 * are not 2D or not ETC1 are logged and rejected by throwing, which the base class turns into a
 * null result. The optional original size lets callers report an image size that differs from the
 * stored texture.
 */
package valrarix._engine30;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class TextureLoaderKTX extends TextureLoader {
    /**
     * A value of -1 means the texture's own width is reported; the same holds for the height.
     */
    protected final int originalWidth;
    protected final int originalHeight;
    /**
     * A KTX texture loader with no scaling
     */
    public TextureLoaderKTX() {
        super("ktx");
        originalWidth = -1;
        originalHeight = -1;
    }

    /**
     * A texture loader that allows for scaling to the 'original image size'.
     * This is useful if you compress assets to a power of two size, but you
     * want to use a non-power of two size image.
     * @param origWidth original image width, or -1 to use the texture width
     * @param origHeight original image height, or -1 to use the texture height
     */
    protected TextureLoaderKTX(int origWidth, int origHeight) {
        super("ktx");
        originalWidth = origWidth;
        originalHeight = origHeight;
    }

    @Override
    protected TextureManager.TextureInfo load(ByteBuffer buffer, int textureTarget, boolean generateMips) {
        if(!checkFormat(buffer)) throw new RuntimeException("Invalid .ktx format");

        // Must run before Header is built, since every getInt there uses the buffer's byte order.
        setByteOrder(buffer);

        final Header header = new Header(buffer);

        // Accepts only a single-face, non-array, depth-free image with a nonzero height.
        if((header.numberOfFaces > 1) || (header.numberOfArrayElements > 0) || (header.pixelDepth > 0) || (header.pixelHeight == 0)) {
            SysLog.writeV(" - Error: skipping non-2D texture in .ktx file:\n" + header);
            throw new RuntimeException();
        } else if((header.glType != 0) || (header.glTypeSize != 1) || (header.glFormat != 0) || (header.glInternalFormat != 36196 /*ETC1_RGB8_OES*/)) {
            SysLog.writeV(" - Error: skipping non-ETC1 texture in .ktx file:\n" + header);
            throw new RuntimeException();
        }

        // Reads and clears any earlier GL error so that errors checked after each upload belong to
        // that upload.
        int error = GL20.gl.glGetError();

        if(error != GLES20.GL_NO_ERROR) {
            SysLog.writeD(String.format(" - TextureLoader detected error before uploading mips: 0x%x", error));
        }

        // Without generateMips only the base level is sent: 9 levels give 1, and a file with no
        // levels uploads nothing.
        int numMips = generateMips? header.mips.length : Math.min(1, header.mips.length);

        //Send ETC1 texture mips to the GPU
        for(int i=0; i<numMips; i++) {
            final Header.Mip mip = header.mips[i];
            ((Buffer) buffer).position(mip.bufferOffset);
            // Each level halves the size, with a minimum of 1: width 256 at level 3 is 32, and at
            // level 9 the shift gives 0, raised to 1.
            int width = Math.max(1, header.pixelWidth >> mip.level);
            int height = Math.max(1, header.pixelHeight >> mip.level);
            GL20.gl.glCompressedTexImage2D(textureTarget, mip.level, header.glInternalFormat, width , height,
                    0, mip.sizeBytes, buffer);
            error = GL20.gl.glGetError();
            if(error != GLES20.GL_NO_ERROR) {
                SysLog.writeD(String.format(" - Error %d uploading mip level 0x%x to OpenGL!", error, mip.level));
                // The throw makes the base class return null for the whole texture.
                throw new RuntimeException();
            }
            GL20.gl.glFinish();
        }
        // A single level takes a filter without mipmaps; cube faces get theirs from the caller.
        if(numMips == 1 && textureTarget == GLES20.GL_TEXTURE_2D) GL20.gl.glTexParameterf(textureTarget, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);

        // The size from the file is reported as the texture size; the original size falls back to
        // it when unset.
        return new TextureManager.TextureInfo(0, textureTarget, header.pixelWidth, header.pixelHeight,
                originalWidth>-1? originalWidth : header.pixelWidth,
                originalHeight>-1? originalHeight : header.pixelHeight, false);
    }

    private static boolean checkFormat(ByteBuffer buffer) {
        final byte validHeader[] = {(byte)0xAB, 0x4B, 0x54, 0x58, 0x20, 0x31, 0x31, (byte)0xBB, 0x0D, 0x0A, 0x1A, 0x0A,};

        // A buffer shorter than the identifier is rejected before reading, which avoids an
        // underflow exception.
        if(buffer.limit() < validHeader.length) return false;
        byte header[] = new byte[validHeader.length];
        ((Buffer) buffer).position(0);
        buffer.get(header);

        return Arrays.equals(validHeader, header);
    }

    private static void setByteOrder(ByteBuffer data) {
        // detect endianess
        final int endianTest = data.getInt(12);

        // The file stores 0x04030201 in its own byte order, so reading 0x01020304 means the
        // buffer's order is the opposite and must be flipped.
        if(0x01020304 == endianTest) {
            // swap
            data.order(data.order() == ByteOrder.BIG_ENDIAN ?
                    ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
        }
    }

    private static class Header {
        public final int glType;
        public final int glTypeSize;
        public final int glFormat;
        public final int glInternalFormat;
        public final int glBaseInternalFormat;

        public final int pixelWidth;
        public final int pixelHeight;
        public final int pixelDepth;
        public final int numberOfArrayElements;
        public final int numberOfFaces;
        public final int numberOfMipmapLevels;

        public final Mip mips[];

        /**
         * Reads thirteen 32-bit fields in sequence from offset 16: the eleven stored here, the
         * level count and the key-value length.
         */
        public Header(ByteBuffer buffer) {
            //Start after the identifier (12 bytes) and the endianness field (4 bytes)
            ((Buffer) buffer).position(16);

            glType = buffer.getInt();
            glTypeSize = buffer.getInt();
            glFormat = buffer.getInt();
            glInternalFormat = buffer.getInt();
            glBaseInternalFormat = buffer.getInt();

            pixelWidth = buffer.getInt();
            pixelHeight = buffer.getInt();
            pixelDepth = buffer.getInt();
            numberOfArrayElements = buffer.getInt();
            numberOfFaces = buffer.getInt();
            numberOfMipmapLevels = buffer.getInt();

            int bytesOfKeyValueData = buffer.getInt();
            // skip the key-value pairs
            ((Buffer) buffer).position(buffer.position()+bytesOfKeyValueData);

            // construct the list of mips
            mips = new Mip[numberOfMipmapLevels];
            for(int i=0; i<numberOfMipmapLevels; i++) {
                // Each level begins with its byte count; the recorded offset points just past that
                // count, where the compressed data starts.
                final int imageSize = buffer.getInt();
                mips[i] = new Mip(i, imageSize, buffer.position());
                // skip the image
                ((Buffer) buffer).position(buffer.position() + imageSize);
            }
        }

        /**
         * Used only to describe a rejected file in the log messages.
         */
        @Override
        public String toString() {
            String mipString = "";
            for(int i=0; i<numberOfMipmapLevels; i++) {
                final Mip mip = mips[i];
                mipString += String.format("\nmip level %d offset: %d size: %d",
                        mip.level, mip.bufferOffset, mip.sizeBytes);
            }
            return String.format(
                    "glType: %x\n"+
                            "glTypeSize: %d\n"+
                            "glFormat: %x\n"+
                            "glInternalFormat: %x\n"+
                            "glBaseInternalFormat: %x\n"+
                            "Dimensions: %dx%dx%d\n"+
                            "Array Elements: %d\n"+
                            "Cube Map Faces: %d\n"+
                            "Mipmap Levels: %d%s",
                    glType, glTypeSize, glFormat,
                    glInternalFormat, glBaseInternalFormat,
                    pixelWidth, pixelHeight, pixelDepth,
                    numberOfArrayElements, numberOfFaces,
                    numberOfMipmapLevels, mipString);
        }

        /**
         * One mip level: its index, its byte count and the absolute buffer offset of its data.
         */
        public static class Mip {
            public final int level;
            public final int sizeBytes;
            public final int bufferOffset;

            public Mip(int level, int size, int offset) {
                this.level = level;
                this.sizeBytes = size;
                this.bufferOffset = offset;
            }
        }
    }
}
