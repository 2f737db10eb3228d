/*
 * Loads an ETC1 texture by streaming the file straight into Android's ETC1Util rather than through
 * the base class's buffer path; the buffer-based load here always returns null. It looks up the
 * raw resource "name_type", then the asset "name.type", then the app file "name.type", uploads
 * level 0 to the given target and reports success through a TextureInfo whose original size equals
 * the texture size.
 */
package valrarix._engine30;

import android.opengl.ETC1Util;
import android.opengl.GLES20;
import android.os.Build;

import java.io.InputStream;
import java.nio.ByteBuffer;

public class TextureLoaderETC1 extends TextureLoader {
    public TextureLoaderETC1() {
        super("etc1");
    }

    public TextureLoaderETC1(String type) {
        super(type);
        // Only the constructor taking a type checks the platform level before accepting it.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            throw new RuntimeException("TextureLoaderETC1 requires SDK 8 or better!");
        }
    }

    @Override
    protected TextureManager.TextureInfo load(ByteBuffer buffer, int textureTarget, boolean generateMips) { return null; }

    @Override
    public TextureManager.TextureInfo load(String name, int textureTarget, boolean generateMips) {
        TextureManager.TextureInfo im = null;
        InputStream inputStream = null;
        try {
            // Each fallback is tried only when the previous open throws; if all fail, the stream
            // stays null and null is returned.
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
        
        if(inputStream != null) {
            try {
                int error;
                final ETC1Util.ETC1Texture t = ETC1Util.createTexture(inputStream);
                // GL_RGB with GL_UNSIGNED_BYTE is the format ETC1Util uses if it has to decompress
                // on a device without ETC1 support.
                ETC1Util.loadTexture(textureTarget, 0, 0, GLES20.GL_RGB, GLES20.GL_UNSIGNED_BYTE, t);
                error = GL20.gl.glGetError();
                // A GL error is logged and leaves im null, so the caller sees a failed load.
                if(error != GLES20.GL_NO_ERROR) {
                    SysLog.writeD("Error loading etc1 texture 0x%x", error);
                } else {
                    im = new TextureManager.TextureInfo(0, textureTarget, t.getWidth(), t.getHeight(), t.getWidth(), t.getHeight(), false);
                }
            } catch (Exception e) {
                //Return null
            } finally {
                try {
                    // Closed whether the upload worked or threw.
                    inputStream.close();
                } catch (Exception e) {
                }
            }
        }

        return im;
    }
}
