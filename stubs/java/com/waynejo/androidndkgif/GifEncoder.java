// Stand-in for com.waynejo.androidndkgif.GifEncoder: the served AAR loads a native library that a
// JVM cannot load. This writes the animated GIF through the JDK's javax.imageio, one full frame per
// call, looping forever.
package com.waynejo.androidndkgif;

import android.graphics.Bitmap;

import java.awt.image.BufferedImage;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

public class GifEncoder {

    public enum EncodingType {
        ENCODING_TYPE_FAST
    }

    private static final String IMAGE_METADATA_FORMAT = "javax_imageio_gif_image_1.0";

    private int width;
    private int height;
    private FileOutputStream file;
    private ImageOutputStream output;
    private ImageWriter writer;
    private boolean firstFrame;

    /**
     * ImageIO encodes on the calling thread alone.
     */
    public void setThreadCount(int threadCount) {
    }

    public void init(int width, int height, String path, EncodingType encodingType) throws FileNotFoundException {
        this.width = width;
        this.height = height;
        file = new FileOutputStream(path);
        output = new MemoryCacheImageOutputStream(file);
        writer = ImageIO.getImageWritersByFormatName("gif").next();
        writer.setOutput(output);
        firstFrame = true;
    }

    /**
     * Adds a frame of the size given to init() that shows for delayMs (kept in hundredths of a
     * second, as GIF stores it). False if the size differs or writing fails.
     */
    public boolean encodeFrame(Bitmap bitmap, int delayMs) {
        if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
            return false;
        }
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, width, height, pixels, 0, width);
        try {
            IIOMetadata metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), null);
            IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(IMAGE_METADATA_FORMAT);
            IIOMetadataNode control = new IIOMetadataNode("GraphicControlExtension");
            control.setAttribute("disposalMethod", "none");
            control.setAttribute("userInputFlag", "FALSE");
            control.setAttribute("transparentColorFlag", "FALSE");
            control.setAttribute("delayTime", Integer.toString(delayMs / 10));
            control.setAttribute("transparentColorIndex", "0");
            root.appendChild(control);
            if (firstFrame) {
                IIOMetadataNode loop = new IIOMetadataNode("ApplicationExtension");
                loop.setAttribute("applicationID", "NETSCAPE");
                loop.setAttribute("authenticationCode", "2.0");
                loop.setUserObject(new byte[] {1, 0, 0});
                IIOMetadataNode extensions = new IIOMetadataNode("ApplicationExtensions");
                extensions.appendChild(loop);
                root.appendChild(extensions);
                writer.prepareWriteSequence(null);
                firstFrame = false;
            }
            metadata.setFromTree(IMAGE_METADATA_FORMAT, root);
            writer.writeToSequence(new IIOImage(image, null, metadata), null);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Writes the trailer and closes the file.
     */
    public void close() {
        try {
            if (!firstFrame) {
                writer.endWriteSequence();
            }
            output.close();
            file.close();
        } catch (IOException e) {
            // The file is left as far as it was written.
        } finally {
            writer.dispose();
        }
    }
}
