// Stand-in for com.waynejo.androidndkgif.GifDecoder: the served AAR loads a native library that a
// JVM cannot load. This reads every frame of an animated GIF through the JDK's javax.imageio at
// load(), composing each onto the logical screen as its disposal method says.
package com.waynejo.androidndkgif;

import android.graphics.Bitmap;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.NodeList;

public class GifDecoder {

    private final List<Bitmap> frames = new ArrayList<>();
    private final List<Integer> delays = new ArrayList<>();
    private int width;
    private int height;

    /**
     * Decodes all frames. A file that cannot be read as a GIF throws UncheckedIOException.
     */
    public boolean load(String path) {
        try (ImageInputStream input = ImageIO.createImageInputStream(new File(path))) {
            Iterator<ImageReader> readers = input == null ? null : ImageIO.getImageReaders(input);
            if (readers == null || !readers.hasNext()) {
                throw new IOException("Not an image: " + path);
            }
            ImageReader reader = readers.next();
            try {
                reader.setInput(input);
                int count = reader.getNumImages(true);
                IIOMetadataNode screen = child((IIOMetadataNode) reader.getStreamMetadata()
                        .getAsTree("javax_imageio_gif_stream_1.0"), "LogicalScreenDescriptor");
                width = Integer.parseInt(screen.getAttribute("logicalScreenWidth"));
                height = Integer.parseInt(screen.getAttribute("logicalScreenHeight"));
                int[] canvas = new int[width * height];
                for (int i = 0; i < count; i++) {
                    BufferedImage image = reader.read(i);
                    IIOMetadataNode metadata = (IIOMetadataNode) reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
                    IIOMetadataNode descriptor = child(metadata, "ImageDescriptor");
                    IIOMetadataNode control = child(metadata, "GraphicControlExtension");
                    int left = Integer.parseInt(descriptor.getAttribute("imageLeftPosition"));
                    int top = Integer.parseInt(descriptor.getAttribute("imageTopPosition"));
                    String disposal = control != null ? control.getAttribute("disposalMethod") : "none";
                    int[] previous = canvas.clone();
                    for (int y = 0; y < image.getHeight() && top + y < height; y++) {
                        for (int x = 0; x < image.getWidth() && left + x < width; x++) {
                            int pixel = image.getRGB(x, y);
                            if ((pixel >>> 24) != 0) {
                                canvas[(top + y) * width + left + x] = pixel;
                            }
                        }
                    }
                    frames.add(Bitmap.createBitmap(canvas, width, height, Bitmap.Config.ARGB_8888));
                    delays.add(control != null ? Integer.parseInt(control.getAttribute("delayTime")) * 10 : 0);
                    if ("restoreToBackgroundColor".equals(disposal)) {
                        for (int y = top; y < Math.min(top + image.getHeight(), height); y++) {
                            for (int x = left; x < Math.min(left + image.getWidth(), width); x++) {
                                canvas[y * width + x] = 0;
                            }
                        }
                    } else if ("restoreToPrevious".equals(disposal)) {
                        canvas = previous;
                    }
                }
            } finally {
                reader.dispose();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Success always gives true here, because a failure leaves through the
        // UncheckedIOException above; the library's load reports a file it cannot decode by
        // returning false instead.
        return true;
    }

    private static IIOMetadataNode child(IIOMetadataNode parent, String name) {
        NodeList nodes = parent.getElementsByTagName(name);
        return nodes.getLength() > 0 ? (IIOMetadataNode) nodes.item(0) : null;
    }

    public int frameNum() {
        return frames.size();
    }

    /**
     * In milliseconds.
     */
    public int delay(int index) {
        return delays.get(index);
    }

    public Bitmap frame(int index) {
        return frames.get(index);
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }
}
