/*
 * Base class for texture loaders tied to one file extension. The name-based load finds the file's
 * bytes, copies them into a direct ByteBuffer positioned at 0 and passes it to the subclass's
 * buffer-based load to decode and upload. Any exception along that path becomes a null result, and
 * the array-filling overload turns null into false.
 */
package valrarix._engine30;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public abstract class TextureLoader {
	protected final String type; // file extension
	
    protected abstract TextureManager.TextureInfo load(ByteBuffer buffer, int textureTarget, boolean generatePVRTCMips);

    public TextureLoader(String type) {
        this.type = type;
    }
    
    /**
     * dimensions and originalDimensions need at least two entries each; they are written only when
     * loading succeeds.
     */
    public boolean load(String name, int textureTarget, int[] dimensions, int[] originalDimensions, boolean generatePVRTCMips) {
        TextureManager.TextureInfo im = load(name, textureTarget, generatePVRTCMips);
        if(im == null) return false;
		dimensions[0] = im.width;
		dimensions[1] = im.height;
		originalDimensions[0] = im.originalWidth;
		originalDimensions[1] = im.originalHeight;
        return im == null? false: true;
    }

    public TextureManager.TextureInfo load(String name, int textureTarget, boolean generatePVRTCMips) {
        TextureManager.TextureInfo im = null;
        try {
            final ByteBuffer byteBuffer = read(name);
            // Exceptions thrown by the subclass, such as format rejections, are swallowed here and
            // give null.
            im = load(byteBuffer, textureTarget, generatePVRTCMips);
        } catch (Exception e) {
        	//Return null
        }
        return im;
    }

    private ByteBuffer read(String name) throws IOException {
        InputStream inputStream = null;
        ByteBuffer byteBuffer;

        // Sources are tried in order: a mapped raw resource "name_type", a raw resource stream, an
        // asset "name.type", then an app file "name.type".
        byteBuffer = AppContext.mapResourceRaw(name + "_" + type);
        if (byteBuffer != null) return byteBuffer;
        
        try {
        	inputStream = AppContext.openResourceRaw(name + "_" + type);
        } catch (Exception e) {
            try {
                inputStream = AppContext.openAsset(name + "." + type);
            } catch (Exception e1) {
                try {
                    inputStream = AppContext.getContext().openFileInput(name + "." + type);
                } catch (Exception ex) {
                }
            }
        }
        
        byte[] tmpByte = Utility.readAll(inputStream);

        // Copied into a direct buffer and rewound to 0 so the subclass reads from the first byte.
        byteBuffer = ByteBuffer.allocateDirect(tmpByte.length);
        byteBuffer.put(tmpByte);
        ((Buffer) byteBuffer).position(0);
        
        try {
        	inputStream.close();
        }catch(Exception e){}
        
        return byteBuffer;
    }
}
