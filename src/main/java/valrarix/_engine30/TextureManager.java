/*
 * Loads images from several sources into OpenGL ES textures and keeps a map from a caller-chosen
 * path string to a TextureInfo. Each TextureInfo holds the GL name, the target, the uploaded size,
 * the source size and an error flag. Each load method generates a texture name, binds it and sets
 * filtering and wrapping. It then hands the pixels to a format-specific helper that uploads into
 * the bound texture, and records the result. When the sources fail, an 8x8 placeholder is uploaded
 * instead, so a requested path normally stays mapped until unload. Lookups go through a one-entry
 * cache of the last path and info, which unload clears. Static helpers decode and downscale
 * bitmaps from files, URLs and content URIs and store them in app-private storage as a JPEG plus a
 * small size sidecar that the cached-image loaders read back.
 */
package valrarix._engine30;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.opengl.GLUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;

public class TextureManager {
    /**
     * Indexed together with extForCubeFace: face i is read from basePath plus extForCubeFace[i]
     * and uploaded to glTypeForCubeFace[i], so "_f" fills positive Z, "_b" negative Z, "_l"
     * negative X and "_r" positive X. Keep both arrays in the same order when editing either.
     */
    private static final int[] glTypeForCubeFace = new int[] { GL20.gl.GL_TEXTURE_CUBE_MAP_POSITIVE_Z, GL20.gl.GL_TEXTURE_CUBE_MAP_NEGATIVE_Z, GL20.gl.GL_TEXTURE_CUBE_MAP_NEGATIVE_X, GL20.gl.GL_TEXTURE_CUBE_MAP_POSITIVE_X, GL20.gl.GL_TEXTURE_CUBE_MAP_POSITIVE_Y, GL20.gl.GL_TEXTURE_CUBE_MAP_NEGATIVE_Y };
    private static final String[] extForCubeFace = new String[] { "_f", "_b", "_l", "_r", "_u", "_d" };

    /**
     * Suffix appended to a path to find a raw resource holding DDS data; loadTextureFromPath tries
     * it before the drawable and plain raw resources of the same name.
     */
    private static final String DDS_EXT = "_dds";

    /**
     * Suffix of the sidecar file stored beside each cached image in app-private storage; it holds
     * two ints and a float (width, height, ratio) in DataOutputStream order, written by
     * copyBitmapToCache and read by getImageRatio and loadCachedImage.
     */
    private static final String SIZE_FILE_SUFFIX = "_size";
    // change this to whatever size bitmap you want to limit to, default set to 1M pixels
    public static final int MAX_TEXTURE_SIZE_BYTES = 1024 * 1024;
    // change to max dimension, default set to 1024
    public static final int MAX_TEXTURE_DIMENSION_DEFAULT = 1024;

    /**
     * Maps each path to its texture. Failed loads are stored too, with the placeholder and
     * errorDuringLoad set, so isLoaded and the early returns in the load methods treat them as
     * loaded until unload removes them.
     */
    private HashMap<String,TextureInfo> texIDs = new HashMap<String,TextureInfo>();
    
    /**
     * One-entry lookup cache for getTextureInfo; both fields are set together on a map hit and
     * cleared together by unload(String) when the path matches.
     */
    private String lastPath = null;
    private TextureInfo lastInfo = null;
    
    /**
     * Tried first for every 2D path and used for every cube face; one instance serves all calls.
     */
    private final TextureLoaderKTX loaderKTX = new TextureLoaderKTX();
    private TextureLoaderETC1 loaderETC1 = null;
    
    /**
     * True for any path in the map, including paths whose load fell back to the placeholder image.
     */
    public boolean isLoaded(String path) {
        return texIDs.containsKey(path);
    }

    /**
     * May trigger a load through getTextureInfo when the path is not yet mapped.
     */
    public int getTextureID(String path) {
        return getTextureInfo(path).glID;
    }

    /**
     * Reads through the cache, then the map, and on a miss loads the path with mipmaps and repeat
     * wrapping, then returns whatever that load stored. The fast path compares references, so it
     * hits only when the caller passes the same String instance as the last map hit; an equal but
     * distinct string falls through to the map, which compares by value.
     */
    public TextureInfo getTextureInfo(String path) {
        if (lastPath == path) {        	
        	return lastInfo;        	
        }
        
        final TextureInfo result = this.texIDs.get(path);
        if (result != null) { 
        	lastInfo = result;
        	lastPath = path;
            return result;
        }
        // A miss here is not an error: the load below stores either the decoded texture or the
        // placeholder, then the map is read again.
        SysLog.writeV("TextureManager couldn't find texture: "+path+", attempting load...");
        loadTextureFromPath(path);
        return this.texIDs.get(path);
    }

    /**
     * Returns a snapshot array of the keys; later loads or unloads do not change it.
     */
    public String[] getTextureList() {
        Set<String> k = this.texIDs.keySet();
        return k.toArray(new String[k.size()]);
    }

    /**
     * Binds to the target stored in the info, so cube maps bind as GL_TEXTURE_CUBE_MAP and the
     * rest as GL_TEXTURE_2D; an unmapped path is loaded first.
     */
    public void bindTextureID(String path) {
        final TextureInfo info = this.getTextureInfo(path);
        GL20.gl.glBindTexture(info.glType, info.glID);
    }

    public synchronized void unload() {
        // The keys are copied to an array first because unload(String) removes entries from the
        // map, which would break an iterator over the live key set.
        for (Object k : this.texIDs.keySet().toArray()) unload((String)k);
    }

    /**
     * Deletes the GL texture name and the map entry; returns false without touching GL when the
     * path is not in the map.
     */
    public synchronized boolean unload(String path) {
        if (!this.isLoaded(path)) { SysLog.writeV("TextureManager doesn't need to unload "+path); return false; }
        SysLog.writeV("TextureManager unloading "+path);
        int texID = this.texIDs.get(path).glID;
        // The single name is put into a direct native-order buffer of one int and rewound to
        // position 0 so the delete call reads it from the start.
        final ByteBuffer bb = ByteBuffer.allocateDirect(1*4);
        bb.order(ByteOrder.nativeOrder());
        final IntBuffer buffer = bb.asIntBuffer();        
        buffer.put(texID);
        buffer.position(0);
        GL20.gl.glDeleteTextures(1, buffer);
        this.texIDs.remove(path);
        
        // Clears the lookup cache so getTextureInfo cannot return the deleted texture. This
        // compares by value, so it clears whenever the cached key equals this path.
        if (this.lastPath != null && this.lastPath.equals(path)) {
        	this.lastPath = null;
        	this.lastInfo = null;
        }
        
        return true;
    }

    /**
     * Defaults to mipmaps on and repeat wrapping.
     */
    public synchronized int loadTextureFromPath(String path) {
        return loadTextureFromPath(path, true);
    }

    public synchronized int loadTextureFromPath(String path, boolean allowMipmaps) {
        return loadTextureFromPath(path, allowMipmaps, false);
    }

    /**
     * Returns width divided by height of the image at path, inverted when the EXIF orientation is
     * a 90 or 270 degree rotation. It first reads the size sidecar of a cached image under that
     * name in app-private storage; if that fails in any way it decodes only the image bounds. For
     * a 400x300 image the result is about 1.333, or 0.75 when rotated.
     */
    public float getImageRatio(String path) {
        Context c = AppContext.getContext();
        try {        	
            // The sidecar layout matches copyBitmapToCache: width, height, then the stored ratio;
            // only the ratio feeds the result.
            FileInputStream fis = c.openFileInput(path+SIZE_FILE_SUFFIX);
            DataInputStream dis = new DataInputStream(fis);
            int width = dis.readInt();
            int height = dis.readInt();
            float ratio = dis.readFloat();
            dis.close();
            SysLog.writeV("Reading cached size data: "+width+" x "+height+" = "+ratio);
            
            int orientation = ExifInterface.ORIENTATION_NORMAL;
            try {
                // EXIF is read from path as a filesystem path, not from app-private storage; when
                // that fails the orientation stays normal.
                ExifInterface exif = new ExifInterface(path);
                orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL );
            }
            catch (Exception e) {
                SysLog.writeV("getImageRatio()  - No EXIF data");
            }
            
            final boolean rotated = (orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_ROTATE_270);
            if (rotated) {
                SysLog.writeV("getImageRatio()  - EXIF rotate");
                // The stored ratio is inverted rather than recomputed: a stored 1.5 becomes about
                // 0.667.
                return (1.0f/ratio);
            }
            else {
                SysLog.writeV("getImageRatio()  - EXIF no rotation");
                return ratio;
            }
            
        }
        catch (Exception vnf) {
            // Only the header is decoded, filling outWidth and outHeight without allocating
            // pixels.
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            try {
                // Tries app-private storage first; any failure there, including a missing file,
                // falls back to decoding path from the filesystem.
                FileInputStream fis = c.openFileInput(path);
                BitmapFactory.decodeStream(fis, null, opts);
                fis.close();
            }
            catch (Exception filenfe) {
                BitmapFactory.decodeFile(path, opts);
            }
            
            int orientation = ExifInterface.ORIENTATION_NORMAL;
            try {
                ExifInterface exif = new ExifInterface(path);
                orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL );
            }
            catch (Exception e) {
                SysLog.writeV("getImageRatio()  - No EXIF data");
            }
            
            final boolean rotated = (orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_ROTATE_270);
            if (rotated) {
                SysLog.writeV("getImageRatio()  - EXIF rotate");
                // Height over width because a 90 or 270 degree rotation swaps the displayed sides.
                return (float)opts.outHeight/opts.outWidth;
            }
            else {
                SysLog.writeV("getImageRatio()  - EXIF no rotate");
                return (float)opts.outWidth/opts.outHeight;
            }
        }
    }

    /**
     * Builds a cube map from six faces named basePath plus each suffix in extForCubeFace, all read
     * through the KTX loader. A face that fails or throws gets the 8x8 placeholder, so every face
     * receives an image, and errorDuringLoad stays false even when placeholders were used. iw and
     * ow are shared by all six faces, so the recorded size is that of the last face. An already
     * mapped basePath returns its existing name.
     */
    public synchronized int loadCubeFromPath(String basePath) {
        if (this.isLoaded(basePath)) { SysLog.writeV("TextureManager already loaded "+basePath); return this.getTextureID(basePath); }
        SysLog.writeV("TextureManager reading cubemap "+basePath);
        final ByteBuffer bb = ByteBuffer.allocateDirect(1*4);
        bb.order(ByteOrder.nativeOrder());
        final IntBuffer buffer = bb.asIntBuffer();
        GL20.gl.glGenTextures(1, buffer);
        int texID = buffer.get(0);
        // The texture is bound to the cube target before the loads because each face upload goes
        // to the currently bound cube map through its face target.
        GL20.gl.glBindTexture(GL20.gl.GL_TEXTURE_CUBE_MAP, texID);
        int[] iw = new int[2], ow = new int[2];
        for (int i=0;i<6;i++) {
            boolean loaded = false;
            try {
                loaded = loaderKTX.load(basePath+extForCubeFace[i], glTypeForCubeFace[i], iw, ow, false);
            }
            catch (Exception e) {}
            if (!loaded) {
                SysLog.writeV(" - ERROR: failed to read "+basePath+extForCubeFace[i]+", using default image");
                makeDefaultImage(texID, glTypeForCubeFace[i], iw);
                // The placeholder has no separate source size, so its 8x8 is also used as the
                // original size.
                ow[0] = iw[0];
                ow[1] = iw[1];
            }
        }
        // Linear filtering without mipmaps and edge clamping are set once after all faces, since
        // each face was loaded with mipmaps off.
        GL20.gl.glTexParameterf(GL20.gl.GL_TEXTURE_CUBE_MAP, GL20.gl.GL_TEXTURE_MIN_FILTER, GL20.gl.GL_LINEAR);
        GL20.gl.glTexParameterf(GL20.gl.GL_TEXTURE_CUBE_MAP, GL20.gl.GL_TEXTURE_MAG_FILTER, GL20.gl.GL_LINEAR);
        GL20.gl.glTexParameterf(GL20.gl.GL_TEXTURE_CUBE_MAP, GL20.gl.GL_TEXTURE_WRAP_S, GL20.gl.GL_CLAMP_TO_EDGE);
        GL20.gl.glTexParameterf(GL20.gl.GL_TEXTURE_CUBE_MAP, GL20.gl.GL_TEXTURE_WRAP_T, GL20.gl.GL_CLAMP_TO_EDGE);
        this.texIDs.put(basePath, new TextureInfo(texID, GL20.gl.GL_TEXTURE_CUBE_MAP, iw[0], iw[1], ow[0], ow[1], false));
        return texID;
    }

    /**
     * Resolves path through a chain of sources, stopping at the first that uploads: the KTX
     * loader, a raw resource named path plus DDS_EXT, a drawable resource, a raw resource read as
     * TGA, an image cached in app-private storage, and finally path as a filesystem file. Repeat
     * wrapping (clampToEdgeTextures false) makes the bitmap sources resize to powers of two, in
     * line with the OpenGL ES 2.0 rule that non-power-of-two textures only support edge clamping.
     * On total failure the placeholder is stored with errorDuringLoad true.
     */
    public synchronized int loadTextureFromPath(String path, boolean allowMipmaps, boolean clampToEdgeTextures) {
        // An already mapped path returns its existing name; the new arguments such as allowMipmaps
        // and clampToEdgeTextures are not applied.
        if (this.isLoaded(path)) { SysLog.writeV("TextureManager already loaded "+path); return this.getTextureID(path); }
        SysLog.writeV("TextureManager reading "+path);
        final ByteBuffer bb = ByteBuffer.allocateDirect(1*4);
        bb.order(ByteOrder.nativeOrder());
        final IntBuffer buffer = bb.asIntBuffer();
        GL20.gl.glGenTextures(1, buffer);
        int texID = buffer.get(0);
        GL20.gl.glBindTexture(GL20.gl.GL_TEXTURE_2D, texID);
        // The minifying filter is chosen before any data exists; the single-level loaders below
        // reset it to GL_LINEAR so the texture stays complete without further mip levels.
        if (allowMipmaps) GL20.gl.glTexParameterf(GL20.gl.GL_TEXTURE_2D, GL20.gl.GL_TEXTURE_MIN_FILTER, GL20.gl.GL_LINEAR_MIPMAP_NEAREST);
        else GL20.gl.glTexParameterf(GL20.gl.GL_TEXTURE_2D, GL20.gl.GL_TEXTURE_MIN_FILTER, GL20.gl.GL_LINEAR);
        GL20.gl.glTexParameterf(GL20.gl.GL_TEXTURE_2D, GL20.gl.GL_TEXTURE_MAG_FILTER, GL20.gl.GL_LINEAR);
        if (clampToEdgeTextures) {
            GL20.gl.glTexParameterf(GL20.gl.GL_TEXTURE_2D, GL20.gl.GL_TEXTURE_WRAP_S, GL20.gl.GL_CLAMP_TO_EDGE);
            GL20.gl.glTexParameterf(GL20.gl.GL_TEXTURE_2D, GL20.gl.GL_TEXTURE_WRAP_T, GL20.gl.GL_CLAMP_TO_EDGE);
        }
        else {
            GL20.gl.glTexParameterf(GL20.gl.GL_TEXTURE_2D, GL20.gl.GL_TEXTURE_WRAP_S, GL20.gl.GL_REPEAT);
            GL20.gl.glTexParameterf(GL20.gl.GL_TEXTURE_2D, GL20.gl.GL_TEXTURE_WRAP_T, GL20.gl.GL_REPEAT);
        }
        boolean loaded = false;
        // iw receives the uploaded size and ow the source size; each loader fills both on success.
        int[] iw = new int[2], ow = new int[2];
        loaded = loaderKTX.load(path, GL20.gl.GL_TEXTURE_2D, iw, ow, allowMipmaps);
        
        if (!loaded) {
            try {
                // A resource ID of 0 means no such resource; the DDS resource is checked first, so
                // a path with both a DDS variant and a drawable uses the DDS data.
                int id = AppContext.getResourceID(path,"drawable");
                int raw = AppContext.getResourceID(path,"raw");
                int dds = AppContext.getResourceID(path+DDS_EXT,"raw");
                if (dds != 0) loaded = loadDDS(dds, iw, ow);
                else if (id != 0) loaded = loadDrawable(id, iw, ow, allowMipmaps, !clampToEdgeTextures);
                else if (raw != 0) loaded = loadTGA(raw,GL20.gl.GL_TEXTURE_2D, iw, ow);
                else if (!loaded) {
                    // Reached only when none of the three resources exists: the cached copy in
                    // app-private storage is tried before the filesystem path.
                    loaded = loadCachedPath(path, iw, ow, allowMipmaps, !clampToEdgeTextures);
                    if (!loaded) loaded = loadRawPath(path, iw, ow, allowMipmaps, !clampToEdgeTextures);
                }
            }
            catch (Exception e) { loaded = false; }
        }                
        if (loaded) {
            this.texIDs.put(path, new TextureInfo(texID, GL20.gl.GL_TEXTURE_2D, iw[0], iw[1], ow[0], ow[1], false));
            return texID;
        }
        // The placeholder is uploaded into the texture already bound above, reusing texID, so the
        // caller still receives a usable texture name.
        SysLog.writeD(" - ERROR: failed to read "+path+", using default image");
        makeDefaultImage(texID, GL20.gl.GL_TEXTURE_2D, iw);
        // Both size pairs are the placeholder's 8x8, since no source size is known.
        this.texIDs.put(path, new TextureInfo(texID, GL20.gl.GL_TEXTURE_2D, iw[0], iw[1], iw[0], iw[1], true));
        return texID;
    }


    
    /**
     * Defaults to no mipmaps and repeat wrapping.
     */
    public synchronized int loadTextureFromBitmap(String path, Bitmap bitmap) {
        return loadTextureFromBitmap(path, bitmap, false, false);
    }

    public synchronized int loadTextureFromBitmap(String path, Bitmap bitmap, boolean allowMipmaps) {
        return loadTextureFromBitmap(path, bitmap, allowMipmaps, false);
    }

    /**
     * Uploads a caller-supplied bitmap under path, with the same parameter setup as
     * loadTextureFromPath. Repeat wrapping resizes the bitmap to powers of two, and when the size
     * changes the passed bitmap is recycled by forceToSanity and must not be used afterwards. A
     * null bitmap gives the placeholder; since loadBitmap returns before writing ow, the stored
     * original size is then 0 by 0.
     */
    public synchronized int loadTextureFromBitmap(String path, Bitmap bitmap, boolean allowMipmaps, boolean clampToEdgeTextures) {
        if (this.isLoaded(path)) { SysLog.writeV("TextureManager already loaded Bitmap "+path); return this.getTextureID(path); }
        SysLog.writeV("TextureManager reading Bitmap "+path);
        final ByteBuffer bb = ByteBuffer.allocateDirect(1*4);
        bb.order(ByteOrder.nativeOrder());
        final IntBuffer buffer = bb.asIntBuffer();
        GL20.gl.glGenTextures(1, buffer);
        final int texID = buffer.get(0);
        GL20.gl.glBindTexture(GL20.gl.GL_TEXTURE_2D, texID);
        if (allowMipmaps) GL20.gl.glTexParameterf(GL20.gl.GL_TEXTURE_2D, GL20.gl.GL_TEXTURE_MIN_FILTER, GL20.gl.GL_LINEAR_MIPMAP_NEAREST);
        else GL20.gl.glTexParameterf(GL20.gl.GL_TEXTURE_2D, GL20.gl.GL_TEXTURE_MIN_FILTER, GL20.gl.GL_LINEAR);
        GL20.gl.glTexParameterf(GL20.gl.GL_TEXTURE_2D, GL20.gl.GL_TEXTURE_MAG_FILTER, GL20.gl.GL_LINEAR);
        if (clampToEdgeTextures) {
            GL20.gl.glTexParameterf(GL20.gl.GL_TEXTURE_2D, GL20.gl.GL_TEXTURE_WRAP_S, GL20.gl.GL_CLAMP_TO_EDGE);
            GL20.gl.glTexParameterf(GL20.gl.GL_TEXTURE_2D, GL20.gl.GL_TEXTURE_WRAP_T, GL20.gl.GL_CLAMP_TO_EDGE);
        }
        else {
            GL20.gl.glTexParameterf(GL20.gl.GL_TEXTURE_2D, GL20.gl.GL_TEXTURE_WRAP_S, GL20.gl.GL_REPEAT);
            GL20.gl.glTexParameterf(GL20.gl.GL_TEXTURE_2D, GL20.gl.GL_TEXTURE_WRAP_T, GL20.gl.GL_REPEAT);
        }
        int[] iw = new int[2], ow = new int[2];
        // Wrap mode drives sizing: clamping keeps the size apart from the dimension cap and even
        // rounding, while repeating snaps both sides to powers of two.
        boolean loaded = loadBitmap(bitmap, iw, ow, allowMipmaps, !clampToEdgeTextures);        
        if (loaded) {
            this.texIDs.put(path, new TextureInfo(texID, GL20.gl.GL_TEXTURE_2D, iw[0], iw[1], ow[0], ow[1], false));
            return texID;
        }
        SysLog.writeD(" - ERROR: failed to read "+path+", using default image");
        makeDefaultImage(texID, GL20.gl.GL_TEXTURE_2D, iw);
        this.texIDs.put(path, new TextureInfo(texID, GL20.gl.GL_TEXTURE_2D, iw[0], iw[1], ow[0], ow[1], true));
        return texID;
    }
    
    /**
     * Defaults to no mipmaps and repeat wrapping.
     */
    public synchronized int loadTextureFromTextureLoader(String path, TextureLoader l) {
        return loadTextureFromTextureLoader(path, false, false, l);
    }

    /**
     * Delegates decoding and upload to a caller-supplied loader, which receives the bound 2D
     * target and must fill iw and ow. A null loader, or one that returns false, yields the
     * placeholder with errorDuringLoad true and the original size left at 0 by 0.
     */
    public synchronized int loadTextureFromTextureLoader(String path, boolean allowMipmaps, boolean clampToEdgeTextures, TextureLoader l) {
        if (this.isLoaded(path)) { SysLog.writeV("TextureManager already loaded "+path); return this.getTextureID(path); }
        SysLog.writeV("TextureManager reading "+path+" from TextureLoader");
        final ByteBuffer bb = ByteBuffer.allocateDirect(1*4);
        bb.order(ByteOrder.nativeOrder());
        final IntBuffer buffer = bb.asIntBuffer();
        GL20.gl.glGenTextures(1, buffer);
        int texID = buffer.get(0);
        GL20.gl.glBindTexture(GL20.gl.GL_TEXTURE_2D, texID);
        if (allowMipmaps) GL20.gl.glTexParameterf(GL20.gl.GL_TEXTURE_2D, GL20.gl.GL_TEXTURE_MIN_FILTER, GL20.gl.GL_LINEAR_MIPMAP_NEAREST);
        else GL20.gl.glTexParameterf(GL20.gl.GL_TEXTURE_2D, GL20.gl.GL_TEXTURE_MIN_FILTER, GL20.gl.GL_LINEAR);
        GL20.gl.glTexParameterf(GL20.gl.GL_TEXTURE_2D, GL20.gl.GL_TEXTURE_MAG_FILTER, GL20.gl.GL_LINEAR);
        if (clampToEdgeTextures) {
            GL20.gl.glTexParameterf(GL20.gl.GL_TEXTURE_2D, GL20.gl.GL_TEXTURE_WRAP_S, GL20.gl.GL_CLAMP_TO_EDGE);
            GL20.gl.glTexParameterf(GL20.gl.GL_TEXTURE_2D, GL20.gl.GL_TEXTURE_WRAP_T, GL20.gl.GL_CLAMP_TO_EDGE);
        }
        else {
            GL20.gl.glTexParameterf(GL20.gl.GL_TEXTURE_2D, GL20.gl.GL_TEXTURE_WRAP_S, GL20.gl.GL_REPEAT);
            GL20.gl.glTexParameterf(GL20.gl.GL_TEXTURE_2D, GL20.gl.GL_TEXTURE_WRAP_T, GL20.gl.GL_REPEAT);
        }
        boolean loaded = false;
        int[] iw = new int[2], ow = new int[2];
        if (l != null) loaded = l.load(path, GL20.gl.GL_TEXTURE_2D, iw, ow, allowMipmaps);
        
        if (loaded) {
            this.texIDs.put(path, new TextureInfo(texID, GL20.gl.GL_TEXTURE_2D, iw[0], iw[1], ow[0], ow[1], false));
            return texID;
        }
        SysLog.writeD(" - ERROR: failed to read "+path+", using default image");
        makeDefaultImage(texID, GL20.gl.GL_TEXTURE_2D, iw);
        this.texIDs.put(path, new TextureInfo(texID, GL20.gl.GL_TEXTURE_2D, iw[0], iw[1], ow[0], ow[1], true));
        return texID;
    }
    
    /**
     * Sets one filter for both minifying and magnifying and one wrap mode for both axes, loading
     * the path first if it is not mapped. The target is unbound afterwards, so whatever texture
     * was bound to that target before this call is no longer bound.
     */
    public synchronized void setTextureParams(String path, int glTexFilter, int glTexWrap) {
        TextureInfo tInfo = getTextureInfo(path);
        GL20.gl.glBindTexture(tInfo.glType, tInfo.glID);
        GL20.gl.glTexParameteri(tInfo.glType, GL20.gl.GL_TEXTURE_WRAP_S, glTexWrap);
        GL20.gl.glTexParameteri(tInfo.glType, GL20.gl.GL_TEXTURE_WRAP_T, glTexWrap);
        GL20.gl.glTexParameteri(tInfo.glType, GL20.gl.GL_TEXTURE_MIN_FILTER, glTexFilter);
        GL20.gl.glTexParameteri(tInfo.glType, GL20.gl.GL_TEXTURE_MAG_FILTER, glTexFilter);
        GL20.gl.glBindTexture(tInfo.glType, 0);
    }
    
    /**
     * Infers format and size from the byte count alone: a length divisible by 4 is read as RGBA,
     * otherwise a length divisible by 3 as RGB, and the pixel count must be a perfect square. For
     * example 64 bytes give 16 RGBA pixels and a 4x4 texture, 27 bytes give 9 RGB pixels and 3x3,
     * and 48 bytes are taken as 12 RGBA pixels and rejected as not square. Each rejection calls
     * the five-argument overload with null data, which stores the placeholder.
     */
    public synchronized int loadTextureFromRawData(String path, byte[] bs) {
        if (bs == null) return loadTextureFromRawData(path, null, 0, 0, GL20.gl.GL_RGB);
        int len = bs.length;
        int glFormat = 0;
        int pixels = 0;
        if (len % 4 != 0) {
            if (len % 3 != 0) {
                SysLog.writeD("ERROR: Reading raw texture data only supports RGB or RGBA ("+path+")");
                return loadTextureFromRawData(path, null, 0, 0, GL20.gl.GL_RGB);
            }
            pixels = len / 3;
            glFormat = GL20.gl.GL_RGB;
        }
        else {
            pixels = len / 4;
            glFormat = GL20.gl.GL_RGBA;
        }
        // The float square root is compared with its floor, so only whole roots pass.
        final float sqrt = (float)Math.sqrt((double)pixels);
        if (sqrt != (float)Math.floor((double)sqrt)) {            
            SysLog.writeD("ERROR: Raw texture data must be a square! ("+path+")");
            return loadTextureFromRawData(path, null, 0, 0, GL20.gl.GL_RGB);
        }
        final int squareSize = (int) sqrt;
        return loadTextureFromRawData(path, bs, squareSize, squareSize, glFormat);
    }

    /**
     * Uploads tightly packed unsigned-byte RGB or RGBA data of exactly width*height*3 or
     * width*height*4 bytes at level 0, with linear filtering and repeat wrapping. Null data,
     * another format or a length mismatch log an error and store the placeholder; its original
     * size is then 0 by 0, since ow is never filled on that path.
     */
    public synchronized int loadTextureFromRawData(String path, byte[] bs, int width, int height, int glFormat) {
        if (this.isLoaded(path)) { SysLog.writeV("TextureManager already loaded raw data "+path); return this.getTextureID(path); }
        SysLog.writeV("TextureManager reading raw data "+path);
        final ByteBuffer bb = ByteBuffer.allocateDirect(1*4);
        bb.order(ByteOrder.nativeOrder());
        final IntBuffer buffer = bb.asIntBuffer();
        GL20.gl.glGenTextures(1, buffer);
        int texID = buffer.get(0);
        GL20.gl.glBindTexture(GL20.gl.GL_TEXTURE_2D, texID);
        GL20.gl.glTexParameterf(GL20.gl.GL_TEXTURE_2D, GL20.gl.GL_TEXTURE_MIN_FILTER, GL20.gl.GL_LINEAR);
        GL20.gl.glTexParameterf(GL20.gl.GL_TEXTURE_2D, GL20.gl.GL_TEXTURE_MAG_FILTER, GL20.gl.GL_LINEAR);
        GL20.gl.glTexParameterf(GL20.gl.GL_TEXTURE_2D, GL20.gl.GL_TEXTURE_WRAP_S, GL20.gl.GL_REPEAT);
        GL20.gl.glTexParameterf(GL20.gl.GL_TEXTURE_2D, GL20.gl.GL_TEXTURE_WRAP_T, GL20.gl.GL_REPEAT);
        boolean loaded = false;
        if (bs == null) SysLog.writeD("ERROR: Cannot load null data for "+path);
        else loaded = true;
        if (loaded) {
            if (glFormat != GL20.gl.GL_RGB && glFormat != GL20.gl.GL_RGBA) {
                SysLog.writeD("ERROR: Raw texture must be RGB or RGBA ("+path+")");
                loaded = false;
            }
        }
        if (loaded) {
            // Example: width 4, height 2 and RGBA expect 4 * 2 * 4 = 32 bytes.
            final int leng = width * height * (glFormat == GL20.gl.GL_RGB ? 3 : 4);
            if (bs.length != leng) {
                SysLog.writeD("ERROR: Raw texture data does not conform to the specified width, height, and color format! ("+path+")");
                loaded = false;
            }
        }
        if (loaded) {
            // The bytes are copied into a direct native-order buffer and rewound so the upload
            // starts at the first byte.
            final ByteBuffer bb2 = ByteBuffer.allocateDirect(bs.length);
            bb2.order(ByteOrder.nativeOrder());
            bb2.put(bs);
            bb2.position(0);
            GL20.gl.glTexParameterf(GL20.gl.GL_TEXTURE_2D, GL20.gl.GL_TEXTURE_MIN_FILTER, GL20.gl.GL_LINEAR);
            GL20.gl.glTexImage2D(GL20.gl.GL_TEXTURE_2D, 0, glFormat, width, height, 0, glFormat, GL20.gl.GL_UNSIGNED_BYTE, bb2);
            GL20.gl.glFinish();
            // Raw data is not resized, so the uploaded and original sizes are the same.
            this.texIDs.put(path, new TextureInfo(texID, GL20.gl.GL_TEXTURE_2D, width, height, width, height, false));
            return texID;
        }
        final int[] iw = new int[2];
        final int[] ow = new int[2];
        SysLog.writeD(" - ERROR: failed to read "+path+", using default image");
        makeDefaultImage(texID, GL20.gl.GL_TEXTURE_2D, iw);
        this.texIDs.put(path, new TextureInfo(texID, GL20.gl.GL_TEXTURE_2D, iw[0], iw[1], ow[0], ow[1], true));
        return texID;
    }
    
    // Builds a texture whose mip levels are filled with progressively darker grey
    public void makeMipTest(String path, int squareSize) {
        // Does nothing when path is already mapped, so an existing texture is never replaced.
        if (this.isLoaded(path)) { SysLog.writeV("TextureManager already contains "+path); return; }
        
        int texID = generateTextureId();
        GL20.gl.glBindTexture(GL20.gl.GL_TEXTURE_2D, texID);
        GL20.gl.glTexParameterf(GL20.gl.GL_TEXTURE_2D, GL20.gl.GL_TEXTURE_MIN_FILTER, GL20.gl.GL_NEAREST_MIPMAP_NEAREST);
        GL20.gl.glTexParameterf(GL20.gl.GL_TEXTURE_2D, GL20.gl.GL_TEXTURE_MAG_FILTER, GL20.gl.GL_NEAREST);
        GL20.gl.glTexParameterf(GL20.gl.GL_TEXTURE_2D, GL20.gl.GL_TEXTURE_WRAP_S, GL20.gl.GL_CLAMP_TO_EDGE);
        GL20.gl.glTexParameterf(GL20.gl.GL_TEXTURE_2D, GL20.gl.GL_TEXTURE_WRAP_T, GL20.gl.GL_CLAMP_TO_EDGE);
        // Throws when GL20 reports it is not enumerated, after the texture name has already been
        // generated and bound.
        if (!GL20.isEnumerated()) throw new RuntimeException();
        // Example: squareSize 100 snaps to 128, as |100-128| = 28 is smaller than |100-64| = 36.
        final int potSize = closestPowerOfTwo(squareSize);
        
        final int[] buffer = new int[potSize * potSize];
        final IntBuffer bb = Utility.newIntBuffer(buffer.length);
        // The level count follows from the side: potSize 8 gives maxMip 3 and levels of 8, 4, 2
        // and 1 texels per side.
        final int maxMip = (int) Math.round(Math.log(potSize) / Math.log(2.0));
        int w = potSize;
        for (int i=0;i<=maxMip;i++) {
            // Grey falls linearly from 255 at level 0 to 0 at the last level; for maxMip 3 the
            // values are 255, 170, 85 and 0. With potSize 1, maxMip is 0, the division yields NaN
            // and the cast gives 0, so the single level is black.
            final int val = (int)(255.0f*(1.0f - (float)i / (float)maxMip));
            // The whole array is filled each level, but only the first w*w values are copied,
            // since each level is a quarter of the one above.
            Arrays.fill(buffer, 0xFF000000 | (val << 16) | (val << 8) | val);
            bb.position(0);
            bb.put(buffer, 0, w*w);
            bb.position(0);
            GL20.gl.glTexImage2D(GL20.gl.GL_TEXTURE_2D, i, GL20.gl.GL_RGBA, w, w, 0, GL20.gl.GL_RGBA, GL20.gl.GL_UNSIGNED_BYTE, bb);
            w >>= 1;
        }
        // The recorded size is squareSize as passed, not the power-of-two size actually uploaded.
        this.texIDs.put(path, new TextureInfo(texID, GL20.gl.GL_TEXTURE_2D, squareSize, squareSize, squareSize, squareSize, false));
    }

    /**
     * Uploads the 8x8 RGB table below into level 0 of imgType on whatever texture the caller has
     * bound and reports 8x8 through size. Callers pass a face target for cube maps and
     * GL_TEXTURE_2D otherwise, and must bind the texture before calling.
     */
    private void makeDefaultImage(int texID, int imgType, int[] size) {
        int[] img = new int[] {
            127,  0,  0,    0,127,  0,    0,  0,127,  127,127,  0,  127,  0,  0,    0,127,  0,    0,  0,127,  127,127,  0,
              0,127,  0,    0,  0,127,  127,127,  0,  127,  0,  0,    0,127,  0,    0,  0,127,  127,127,  0,  127,  0,  0,
              0,  0,127,  127,127,  0,  127,  0,  0,    0,127,  0,    0,  0,127,  127,127,  0,  127,  0,  0,    0,127,  0,
            127,127,  0,  127,  0,  0,    0,127,  0,    0,  0,127,  127,127,  0,  127,  0,  0,    0,127,  0,    0,  0,127,
            127,  0,  0,    0,127,  0,    0,  0,127,  127,127,  0,  127,  0,  0,    0,127,  0,    0,  0,127,  127,127,  0,
              0,127,  0,    0,  0,127,  127,127,  0,  127,  0,  0,    0,127,  0,    0,  0,127,  127,127,  0,  127,  0,  0,
              0,  0,127,  127,127,  0,  127,  0,  0,    0,127,  0,    0,  0,127,  127,127,  0,  127,  0,  0,    0,127,  0,
            127,127,  0,  127,  0,  0,    0,127,  0,    0,  0,127,  127,127,  0,  127,  0,  0,    0,127,  0,    0,  0,127,
        };
        // One byte per table entry: 8 x 8 pixels x 3 channels = 192 values.
        ByteBuffer bb = ByteBuffer.allocateDirect(img.length*1);
        bb.order(ByteOrder.nativeOrder());
        for (int i=0;i<img.length;i++) bb.put((byte)img[i]);
        bb.position(0);

        // A linear minifying filter lets the single level form a complete 2D texture without
        // mipmaps.
        GL20.gl.glTexParameterf(GL20.gl.GL_TEXTURE_2D, GL20.gl.GL_TEXTURE_MIN_FILTER, GL20.gl.GL_LINEAR);
        GL20.gl.glTexImage2D(imgType, 0, GL20.gl.GL_RGB, 8, 8, 0, GL20.gl.GL_RGB, GL20.gl.GL_UNSIGNED_BYTE, bb);
        size[0] = 8;
        size[1] = 8;
    }

    /**
     * Decodes a drawable resource by id without dithering, uploads it through loadBitmap and
     * recycles the decoded bitmap. The stream is closed even when decoding throws; a null decode
     * result makes loadBitmap return false.
     */
    private boolean loadDrawable(int id, int[] iw, int[] ow, boolean allowMipmaps, boolean forcePowerOfTwo) {
        InputStream is = AppContext.openResourceRaw(id);
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inDither = false;
            bitmap = BitmapFactory.decodeStream(is, null, opts);
        }
        finally {
            try { is.close(); }
            catch (Exception e) { SysLog.writeD(" - ERROR: failed at BitmapFactory.decodeStream!"); }
        }
        boolean result = loadBitmap(bitmap, iw, ow, allowMipmaps, forcePowerOfTwo);
        if (bitmap != null) bitmap.recycle();
        return result;
    }

    /**
     * Decodes path from the filesystem through getSizedArbitraryBitmap, so the image is first
     * subsampled to the pixel and dimension limits and EXIF-oriented; ow therefore records the
     * decoded size, not the file's full size. Only level 0 is uploaded, whatever allowMipmaps
     * says.
     */
    private boolean loadRawPath(String path, int[] iw, int[] ow, boolean allowMipmaps, boolean forcePowerOfTwo) {
        Bitmap bitmap = getSizedArbitraryBitmap(path);
        if (bitmap != null) {
            ow[0] = bitmap.getWidth();
            ow[1] = bitmap.getHeight();
            Bitmap scaledBitmap = forceToSanity(bitmap, forcePowerOfTwo);
            iw[0] = scaledBitmap.getWidth();
            iw[1] = scaledBitmap.getHeight();
            // Replaces any mipmap minifying filter set by the caller, since no further levels are
            // uploaded and a mipmap filter would leave the texture incomplete.
            GL20.gl.glTexParameterf(GL20.gl.GL_TEXTURE_2D, GL20.gl.GL_TEXTURE_MIN_FILTER, GL20.gl.GL_LINEAR);
            GLUtils.texImage2D(GL20.gl.GL_TEXTURE_2D, 0, scaledBitmap, 0);
            GL20.gl.glFinish();
            // The uploaded bitmap is recycled here, as texImage2D has already copied its pixels
            // into the texture.
            scaledBitmap.recycle();
            return true;
        }
        return false;
    }

    /**
     * Reads a cached image from app-private storage via loadCachedImage, which fills iw and ow (ow
     * from the size sidecar when present), then uploads level 0 only with a linear minifying
     * filter.
     */
    private boolean loadCachedPath(String path, int[] iw, int[] ow, boolean allowMipmaps, boolean forcePowerOfTwo) {
        Bitmap bitmap = loadCachedImage(path, iw, ow, forcePowerOfTwo);
        if (bitmap == null) return false;
        GL20.gl.glTexParameterf(GL20.gl.GL_TEXTURE_2D, GL20.gl.GL_TEXTURE_MIN_FILTER, GL20.gl.GL_LINEAR);
        GLUtils.texImage2D(GL20.gl.GL_TEXTURE_2D, 0, bitmap, 0);
        GL20.gl.glFinish();
        return true;
    }

    /**
     * Uploads TGA data at level 0, choosing luminance for 8 bits per pixel, RGB for 24 and RGBA
     * for any other depth. Any exception from parsing or upload returns false and leaves iw and ow
     * untouched.
     */
    private boolean loadTGA(InputStream in, int glType, int[] iw, int[] ow) {
        GL20.gl.glTexParameterf(GL20.gl.GL_TEXTURE_2D, GL20.gl.GL_TEXTURE_MIN_FILTER, GL20.gl.GL_LINEAR);
        try {
            final TGALoader.TGA tga = (new TGALoader()).loadTGA(in);
            if (tga.bpp == 8) GL20.gl.glTexImage2D(glType, 0, GL20.gl.GL_LUMINANCE, tga.width, tga.height, 0, GL20.gl.GL_LUMINANCE, GL20.gl.GL_UNSIGNED_BYTE, tga.imageData);
            else if (tga.bpp == 24) GL20.gl.glTexImage2D(glType, 0, GL20.gl.GL_RGB, tga.width, tga.height, 0, GL20.gl.GL_RGB, GL20.gl.GL_UNSIGNED_BYTE, tga.imageData);
            else GL20.gl.glTexImage2D(glType, 0, GL20.gl.GL_RGBA, tga.width, tga.height, 0, GL20.gl.GL_RGBA, GL20.gl.GL_UNSIGNED_BYTE, tga.imageData);
            GL20.gl.glFinish();
            iw[0] = tga.width;
            iw[1] = tga.height;
            ow[0] = tga.width;
            ow[1] = tga.height;
            return true;
        }
        catch (Exception e) { return false; }
    }

    private boolean loadTGA(int id, int glType, int[] iw, int[] ow) {        
        // try-with-resources closes the resource stream whether or not the upload succeeds.
        try (InputStream in = AppContext.openResourceRaw(id)) { return loadTGA(in, glType, iw, ow); }
        catch (Exception e) { e.printStackTrace(); return false; }
    }
    
    /**
     * Reads a DDS resource and uploads it as one compressed level, with the GL format taken from
     * the parsed data; a null parse result returns false. Source and uploaded sizes are equal, as
     * compressed data is not resized.
     */
    private boolean loadDDS(int id, int[] iw, int[] ow) {
        InputStream in = AppContext.openResourceRaw(id);
        DDSLoader.DDS d = DDSLoader.load(in);
        try { in.close(); } catch (Exception e) { }
        if (d == null) return false;
        GL20.gl.glTexParameterf(GL20.gl.GL_TEXTURE_2D, GL20.gl.GL_TEXTURE_MIN_FILTER, GL20.gl.GL_LINEAR);
        ByteBuffer bpixels = Utility.newByteBuffer(d.pixels.length);
        bpixels.put(d.pixels);
        bpixels.position(0);
        GL20.gl.glCompressedTexImage2D(GL20.gl.GL_TEXTURE_2D, 0, d.getGLESFormat(), d.width, d.height, 0, d.pixels.length, bpixels);
        GL20.gl.glFinish();
        iw[0] = d.width;
        iw[1] = d.height;
        ow[0] = d.width;
        ow[1] = d.height;
        return true;
    }

    /**
     * Uploads a bitmap and, when allowed, a full mip chain. ow gets the size as passed and iw the
     * size after forceToSanity, which may replace and recycle the bitmap passed in. A bitmap whose
     * GL internal format is not supported is copied to ARGB_8888 first.
     */
    private boolean loadBitmap(Bitmap bitmap, int[] iw, int[] ow, boolean allowMipmaps, boolean forcePowerOfTwo) {
        if (bitmap == null) { SysLog.writeV(" - bitmap was null!"); return false; }
        ow[0] = bitmap.getWidth();
        ow[1] = bitmap.getHeight();
        Bitmap scaledBitmap = forceToSanity(bitmap, forcePowerOfTwo);
        int w = scaledBitmap.getWidth();
        int h = scaledBitmap.getHeight();
        // Internal format of the level-0 bitmap, used below to keep later mip levels in RGBA when
        // the base is RGBA.
        int glFormat = GLUtils.getInternalFormat(scaledBitmap);
        if (!GL20.isTextureFormatSupported(glFormat)) {
            scaledBitmap = scaledBitmap.copy(Bitmap.Config.ARGB_8888, false);
            SysLog.writeV(String.format(" - unsupported format (0x%x) converted to RGBA.", glFormat));            
        }
        
        iw[0] = scaledBitmap.getWidth();
        iw[1] = scaledBitmap.getHeight();
        
        GLUtils.texImage2D(GL20.gl.GL_TEXTURE_2D, 0, scaledBitmap, 0);
        GL20.gl.glFinish();
        if (allowMipmaps) {
            SysLog.writeV("  - Using mipmaps");
            int level = 0;
            // Each level halves both sides, clamped at 1, until 1x1, scaling from the previous
            // level: 256x64 gives levels 1 to 8 of 128x32, 64x16, 32x8, 16x4, 8x2, 4x1, 2x1 and
            // 1x1.
            while (w > 1 || h > 1) {
                level++;
                w = Math.max(1, w/2);
                h = Math.max(1, h/2);
                scaledBitmap = Bitmap.createScaledBitmap(scaledBitmap, w, h, true);
                int newFormat = GLUtils.getInternalFormat(scaledBitmap);
                // Scaling can change the internal format; when the base level was RGBA the new
                // level is copied back to ARGB_8888 to match it.
                if (glFormat != newFormat) {
                    if (glFormat == GL20.gl.GL_RGBA) scaledBitmap = scaledBitmap.copy(Bitmap.Config.ARGB_8888, false);
                }                
                GLUtils.texImage2D(GL20.gl.GL_TEXTURE_2D, level, scaledBitmap, 0);
                GL20.gl.glFinish();
            }
        }
        return true;
    }

    /**
     * Returns the power of two nearest to size among candidates from 1 up to 2 to the power max;
     * the cap comes from the GL limit once GL20 is enumerated. Ties keep the smaller candidate
     * because only a strictly smaller distance replaces best: 48 is 16 from both 32 and 64 and
     * yields 32. A size of 0 or below yields 0, since no candidate is closer than the starting
     * best of 0.
     */
    private static int closestPowerOfTwo(int size) {        	
        int max = (GL20.isEnumerated() ? GL20.getTextureDimensionMaxPower() : Utility.closestPowerOfTwo(MAX_TEXTURE_DIMENSION_DEFAULT));
        int best = 0;
        int current = 1;
        for (int i = 0; i <= max; i++) {
            if (Math.abs(size - current) < Math.abs(size - best)) { best = current; }
            current *= 2;
        }
        return best;
    }

    // returns TRUE if both bitmap's width and height are powers of two
    private static boolean bitmapIsPowerOfTwo(Bitmap bitmap) {
        // Only the powers 2 through 4096 are checked, so a side of 1, or of 8192 and above, counts
        // as not a power of two.
        final int height = bitmap.getHeight();
        final int width = bitmap.getWidth();
        boolean widthOK = false, heightOK = false;
        int current = 2;
        for (int i = 0; i < 12; i++) {
            if (width == current) widthOK = true;
            if (height == current) heightOK = true;
            current *= 2;
        }
        return (widthOK && heightOK);
    }

    /**
     * Picks a target size and returns a scaled copy, recycling the input, or the input itself when
     * the size is unchanged; callers must not use the passed bitmap after a resize. With
     * forcePowerOfTwo the longer side (height on a tie) snaps to the nearest power of two, and the
     * other side is scaled by the same factor and snapped too, so 1000x600 becomes 1024x512 (600
     * scales to 614, nearer 512). Otherwise an oversized side is capped with the aspect kept and
     * both sides are made even.
     */
    private static Bitmap forceToSanity(Bitmap bitmap, boolean forcePowerOfTwo) {
    	int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // max is used only by the non-power-of-two branch; the power-of-two branch is capped
        // inside closestPowerOfTwo.
        int max = GL20.isEnumerated() ? GL20.getTextureDimensionMax() : MAX_TEXTURE_DIMENSION_DEFAULT;
        if (forcePowerOfTwo) {
            if (w > h) {            	
                w = closestPowerOfTwo(w);
                h = closestPowerOfTwo((int)((float)h*((float)w / (float)bitmap.getWidth())));
            }
            else {
                h = closestPowerOfTwo(h);
                w = closestPowerOfTwo((int)((float)w*((float)h / (float)bitmap.getHeight())));
            }
        }
        else {
            // Example with a 2048 limit: 3000x2000 scales the height to 1365 and sets the width to
            // 2048; the odd height then drops to 1364.
            if (w >= h && w > max) {
                h = (int)((float)h*((float)max / (float)w));
                w = max;
            }
            else if (h > w && h > max) {
                w = (int)((float)w*((float)max / (float)h));
                h = max;                
            }
            // Odd sides drop by one pixel even when no cap applied, so 301x201 becomes 300x200.
            if (w%2 != 0) w -= 1;
            if (h%2 != 0) h -= 1;
        }
        if (w == bitmap.getWidth() && h == bitmap.getHeight()) {
            SysLog.writeV("  - loading image at "+w+" x "+h);
            return bitmap;
        }
        SysLog.writeV("  - scaling image to "+w+" x "+h+" (original "+bitmap.getWidth()+" x "+bitmap.getHeight()+")");
        Bitmap bmTemp = Bitmap.createScaledBitmap(bitmap, w, h, true);
        bitmap.recycle();
        return bmTemp;
    }
    
    /**
     * Checks, in order, the texture map, a drawable resource, a raw resource, a raw resource with
     * the suffix _etc1, a filesystem file and a file in app-private storage; the first hit returns
     * true. A null path returns false.
     */
    public boolean fileExistsOrIsLoaded(String path) {
    	if (path == null) return false;
    	
    	// Any exception from the map lookup is ignored and the remaining sources are checked.
    	try { if (this.texIDs.get(path) != null) return true; }
    	catch (Exception e) { }    	
    	
    	if (AppContext.getResourceID(path, "drawable") != 0) return true;
    	if (AppContext.getResourceID(path, "raw") != 0) return true;    	
    	if (AppContext.getResourceID(path+"_etc1", "raw") != 0) return true;
    	if (new File(path).exists()) return true;
    	try {
    		FileInputStream fis = AppContext.getContext().openFileInput(path);
    		fis.close();
    		return true;
    	}
    	catch (Exception e) { return false; }
    }

    /**
     * Uses the default pixel limit.
     */
    public static Bitmap getSizedArbitraryBitmap(String path) {
        return getSizedArbitraryBitmap(path, MAX_TEXTURE_SIZE_BYTES);
    }

    /**
     * Decodes an image file subsampled so that its longer side fits the GL maximum and its pixel
     * count fits maxSize, then applies the EXIF orientation. maxSize is compared with width times
     * height in pixels. Returns null when the bounds pass reports a zero side.
     */
    public static Bitmap getSizedArbitraryBitmap(String path, int maxSize) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        Bitmap bitmap = BitmapFactory.decodeFile(path, bounds);
        if ((bounds.outWidth == 0) || (bounds.outHeight == 0)) return null;
        String log = "  - ";
        int scale = 1;
        int max = (GL20.isEnumerated() ? GL20.getTextureDimensionMax() : MAX_TEXTURE_DIMENSION_DEFAULT);
        // The sample size first doubles until the longer side divided by it fits the GL maximum; a
        // square image takes the height branch, which gives the same result.
        if (bounds.outWidth > bounds.outHeight) {
            while ((bounds.outWidth / scale) > max) scale *= 2;
        } else {
            while ((bounds.outHeight / scale) > max) scale *= 2;
        }
        if (scale > 1) log = "  - Reduced for glMaxTextureSize: " + scale + " - ";
        // The next loop raises the sample size one step at a time until the subsampled pixel count
        // is at most maxSize. With a 2048 limit and the default 1,048,576 pixels, 4000x3000 needs
        // 2 for the side, but 2000x1500 is 3,000,000 pixels, 3 gives 1333x1000 = 1,333,000, and 4
        // gives 1000x750 = 750,000, so the sample size is 4.
        final int dimensionScale = scale;
        while (((bounds.outHeight / scale) * (bounds.outWidth / scale)) > maxSize) scale++;
        if (scale != dimensionScale) log += "Reduced for overall size: " + scale + " - ";
        bounds.inJustDecodeBounds = false;
        // BitmapFactory applies inSampleSize in powers of two, rounding other values down, so a
        // computed 3 decodes like 2.
        bounds.inSampleSize = scale;
        bitmap = BitmapFactory.decodeFile(path, bounds);
        // The matrix starts as identity and gains one flip or rotation from the EXIF tag;
        // transposed and transverse orientations fall to the default case and leave it unchanged.
        Matrix matrix = new Matrix();
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        try {
            ExifInterface exif = new ExifInterface(path);
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL );
        }
        catch (Exception e) { log += "No EXIF data"; }
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.postScale(-1, 1);
                log += "EXIF orientation: FLIP_HORIZONTAL";
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.postScale(1, -1);
                log += "EXIF orientation: FLIP_VERTICAL";
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.postRotate(90);
                log += "EXIF orientation: ROTATE_90";
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.postRotate(180);
                log += "EXIF orientation: ROTATE_180";
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.postRotate(270);
                log += "EXIF orientation: ROTATE_270";
                break;
            default:
                log += "EXIF orientation: " + orientation;
                break;
        }
        SysLog.writeV(log);
        // The bitmap is redrawn through the matrix with filtering; for a 90 or 270 degree rotation
        // width and height swap, so a 1000x750 decode comes out 750x1000.
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        return bitmap;
    }

    public static Bitmap getSizedArbitraryBitmapFromUri(Uri uri) throws MalformedURLException, IOException {
        return getSizedArbitraryBitmapFromUri(uri, MAX_TEXTURE_SIZE_BYTES);
    }

    /**
     * Same sizing as getSizedArbitraryBitmap, but reading from the URL form of uri and without
     * EXIF handling. The stream is opened twice, as the bounds pass consumes it and the pixel
     * decode needs a fresh one. Returns null when the bounds pass reports a zero side.
     */
    public static Bitmap getSizedArbitraryBitmapFromUri(Uri uri, int maxSize) throws MalformedURLException, IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        InputStream is = new URL(uri.toString()).openStream();
        Bitmap bitmap = BitmapFactory.decodeStream(is, null, bounds);
        if ((bounds.outWidth == 0) || (bounds.outHeight == 0)) { is.close(); return null; }
        String log = "  - ";
        int scale = 1;
        int max = (GL20.isEnumerated() ? GL20.getTextureDimensionMax() : MAX_TEXTURE_DIMENSION_DEFAULT);
        if (bounds.outWidth > bounds.outHeight) {
            while ((bounds.outWidth / scale) > max) scale *= 2;
        } else {
            while ((bounds.outHeight / scale) > max) scale *= 2;
        }
        if (scale > 1) log = "  - Reduced for glMaxTextureSize: " + scale + " - ";
        final int dimensionScale = scale;
        while (((bounds.outHeight / scale) * (bounds.outWidth / scale)) > maxSize) scale++;
        if (scale != dimensionScale) log += "Reduced for overall size: " + scale + " - ";
        bounds.inJustDecodeBounds = false;
        bounds.inSampleSize = scale;
        is.close();
        is = new URL(uri.toString()).openStream();
        bitmap = BitmapFactory.decodeStream(is, null, bounds);
        // The identity matrix leaves the image as decoded.
        Matrix matrix = new Matrix();
        is.close();
        SysLog.writeV(log);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        return bitmap;
    }

    public static Bitmap getSizedArbitraryBitmapFromContent(Context context, Uri uri) throws FileNotFoundException, IOException {
        return getSizedArbitraryBitmapFromContent(context, uri, MAX_TEXTURE_SIZE_BYTES);
    }

    /**
     * Same sizing, reading through a content-resolver file descriptor opened for read. Returns
     * null when the resolver gives no descriptor or the bounds report a zero side. The descriptor
     * is closed and reopened between the two decodes.
     */
    public static Bitmap getSizedArbitraryBitmapFromContent(Context context, Uri uri, int maxSize) throws FileNotFoundException, IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        AssetFileDescriptor fileDescriptor1 = context.getContentResolver().openAssetFileDescriptor(uri, "r");
        if (fileDescriptor1 == null) return null;
        Bitmap bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor1.getFileDescriptor(), null, bounds);
        if ((bounds.outWidth == 0) || (bounds.outHeight == 0)) { fileDescriptor1.close(); return null; }
        String log = "  - ";
        int scale = 1;
        int max = (GL20.isEnumerated() ? GL20.getTextureDimensionMax() : MAX_TEXTURE_DIMENSION_DEFAULT);
        if (bounds.outWidth > bounds.outHeight) {
            while ((bounds.outWidth / scale) > max) scale *= 2;
        } else {
            while ((bounds.outHeight / scale) > max) scale *= 2;
        }
        if (scale > 1) log = "  - Reduced for glMaxTextureSize: " + scale + " - ";
        final int dimensionScale = scale;
        while (((bounds.outHeight / scale) * (bounds.outWidth / scale)) > maxSize) scale++;
        if (scale != dimensionScale) log += "Reduced for overall size: " + scale + " - ";
        bounds.inJustDecodeBounds = false;
        bounds.inSampleSize = scale;
        fileDescriptor1.close();
        fileDescriptor1 = context.getContentResolver().openAssetFileDescriptor(uri, "r");
        if (fileDescriptor1 == null) return null;
        bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor1.getFileDescriptor(), null, bounds);
        Matrix matrix = new Matrix();
        fileDescriptor1.close();
        SysLog.writeV(log);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        return bitmap;
    }

    public static Bitmap getSizedArbitraryBitmapFromContentResolver(Context context, Uri uri) throws MalformedURLException, IOException {
        return getSizedArbitraryBitmapFromContentResolver(context, uri, MAX_TEXTURE_SIZE_BYTES);
    }
 

    /**
     * Same sizing, reading from a content-resolver input stream that is opened twice, once for
     * bounds and once for pixels; no EXIF orientation is applied.
     */
    public static Bitmap getSizedArbitraryBitmapFromContentResolver(Context context,  Uri uri, int maxSize) throws MalformedURLException, IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        InputStream is = context.getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(is, null, bounds);
        if ((bounds.outWidth == 0) || (bounds.outHeight == 0)) { is.close(); return null; }
        String log = "  - ";
        int scale = 1;
        int max = (GL20.isEnumerated() ? GL20.getTextureDimensionMax() : MAX_TEXTURE_DIMENSION_DEFAULT);
        if (bounds.outWidth > bounds.outHeight) {
            while ((bounds.outWidth / scale) > max) scale *= 2;
        } else {
            while ((bounds.outHeight / scale) > max) scale *= 2;
        }
        if (scale > 1) log = "  - Reduced for glMaxTextureSize: " + scale + " - ";
        final int dimensionScale = scale;
        while (((bounds.outHeight / scale) * (bounds.outWidth / scale)) > maxSize) scale++;
        if (scale != dimensionScale) log += "Reduced for overall size: " + scale + " - ";
        bounds.inJustDecodeBounds = false;
        bounds.inSampleSize = scale;
        is.close();
        is = context.getContentResolver().openInputStream(uri);
        bitmap = BitmapFactory.decodeStream(is, null, bounds);
        Matrix matrix = new Matrix();
        is.close();
        SysLog.writeV(log);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        return bitmap;
    }

    /**
     * Uses the application context from AppContext.
     */
    public static Bitmap loadCachedImage(String fileName, int[] iw, int[] ow, boolean forceToPowerOfTwo) {
        return loadCachedImage(AppContext.getContext(), fileName, iw, ow, forceToPowerOfTwo);
    }

    /**
     * Decodes fileName from app-private storage and fills ow with the source size from the
     * sidecar, or with the decoded size when the sidecar cannot be read. The bitmap then goes
     * through forceToSanity, which may recycle it and return a resized copy, and iw gets the final
     * size. Any failure to open or decode the image returns null.
     */
    public static Bitmap loadCachedImage(Context context, String fileName, int[] iw, int[] ow, boolean forceToPowerOfTwo) {
        Bitmap bitmap = null;
        try {
            FileInputStream fis = context.openFileInput(fileName);
            bitmap = BitmapFactory.decodeStream(fis, null, null);
            fis.close();
            try {
                FileInputStream sizeIS = context.openFileInput(fileName+SIZE_FILE_SUFFIX);
                DataInputStream dis = new DataInputStream(sizeIS);
                ow[0] = dis.readInt();
                ow[1] = dis.readInt();
                dis.close();
            }
            catch (Exception e) {
                ow[0] = bitmap.getWidth();
                ow[1] = bitmap.getHeight();
            }
        }
        catch (Exception e) { return null; }
        bitmap = forceToSanity(bitmap, forceToPowerOfTwo);
        iw[0] = bitmap.getWidth();
        iw[1] = bitmap.getHeight();
        return bitmap;
    }

    public static void deleteCachedImage(String fileName) {
        deleteCachedImage(AppContext.getContext(), fileName);
    }

    /**
     * Deletes the cached image and its size sidecar; failures on either are ignored, so missing
     * files cause no error.
     */
    public static void deleteCachedImage(Context context, String fileName) {
        try { context.deleteFile(fileName); }
        catch (Exception e) { }
        try { context.deleteFile(fileName+SIZE_FILE_SUFFIX); }
        catch (Exception e) { }
    }

    /**
     * Defaults to the default pixel limit and power-of-two sizing.
     */
    public static boolean copyImageToCache(Context context, String fileName, String cacheName) {
        return copyImageToCache(context, fileName, cacheName, MAX_TEXTURE_SIZE_BYTES, true);
    }

    /**
     * Decodes a filesystem image within maxSize pixels and caches it; the decoded bitmap is
     * consumed by copyBitmapToCache.
     */
    public static boolean copyImageToCache(Context context, String fileName, String cacheName, int maxSize, boolean forceToPowerOfTwo) {
        SysLog.writeD("copyImageToCache: "+fileName+" --> "+cacheName);
        return copyBitmapToCache(context, getSizedArbitraryBitmap(fileName, maxSize), cacheName, forceToPowerOfTwo);
    }

    public static boolean copyImageUriToCache(Context context, Uri uri, String cacheName) {
        return copyImageUriToCache(context, uri, cacheName, MAX_TEXTURE_SIZE_BYTES, true);
    }

    /**
     * Returns false on a null uri or when the URL cannot be opened or read; a decode that yields
     * null reaches copyBitmapToCache, which also returns false.
     */
    public static boolean copyImageUriToCache(Context context, Uri uri, String cacheName, int maxSize, boolean forceToPowerOfTwo) {
        if (uri == null) return false;
        SysLog.writeD("copyImageUriToCache: "+uri.toString()+" --> "+cacheName);
        Bitmap b = null;
        try { b = getSizedArbitraryBitmapFromUri(uri, maxSize); }
        catch (Exception e) { e.printStackTrace(); return false; }
        return copyBitmapToCache(context, b, cacheName, forceToPowerOfTwo);
    }

    public static boolean copyImageContentToCache(Context context, Uri uri, String cacheName) {
        return copyImageContentToCache(context, uri, cacheName, MAX_TEXTURE_SIZE_BYTES, true);
    }

    public static boolean copyImageContentToCache(Context context, Uri uri, String cacheName, int maxSize, boolean forceToPowerOfTwo) {
        if (uri == null) return false;
        SysLog.writeD("copyImageContentToCache: "+uri.toString()+" --> "+cacheName);
        Bitmap b = null;
        try { b = getSizedArbitraryBitmapFromContent(context, uri, maxSize); }
        catch (Exception e) { e.printStackTrace(); return false; }
        return copyBitmapToCache(context, b, cacheName, forceToPowerOfTwo);
    }

    public static boolean copyImageFromContentResolverToCache(Context context, Uri uri, String cacheName) {
        return copyImageFromContentResolverToCache(context, uri, cacheName, MAX_TEXTURE_SIZE_BYTES, true);
    }

    public static boolean copyImageFromContentResolverToCache(Context context, Uri uri, String cacheName, int maxSize, boolean forceToPowerOfTwo) {
        if (uri == null) return false;
        SysLog.writeD("copyImageFromContentResolverToCache: "+uri.toString()+" --> "+cacheName);
        Bitmap b = null;
        try { b = getSizedArbitraryBitmapFromContentResolver(context, uri, maxSize); }
        catch (Exception e) { e.printStackTrace(); return false; }
        return copyBitmapToCache(context, b, cacheName, forceToPowerOfTwo);
    }

    /**
     * Stores the bitmap's own size as the original size and forces power-of-two sizing.
     */
    public static boolean copyBitmapToCache(Context context, Bitmap bitmap, String cacheName) {
        if (bitmap == null) return false;
        return copyBitmapToCache(context, bitmap, cacheName, bitmap.getWidth(), bitmap.getHeight(), true);
    }

    public static boolean copyBitmapToCache(Context context, Bitmap bitmap, String cacheName, boolean forceToPowerOfTwo) {
        if (bitmap == null) return false;
        return copyBitmapToCache(context, bitmap, cacheName, bitmap.getWidth(), bitmap.getHeight(), forceToPowerOfTwo);
    }

    public static boolean copyBitmapToCache(Context context, Bitmap bitmap, String cacheName, int w, int h) {
        return copyBitmapToCache(context, bitmap, cacheName, w, h, true);
    }

    /**
     * Writes the bitmap to app-private storage under cacheName as a JPEG at quality 95, plus a
     * sidecar holding w, h and w/h. The ratio is computed from w and h before any resizing, so it
     * keeps the source aspect after the image is snapped to powers of two. The bitmap is recycled
     * on both success and failure, so the caller must not use it afterwards. Returns false when
     * bitmap is null or a write throws.
     */
    public static boolean copyBitmapToCache(Context context, Bitmap bitmap, String cacheName, int w, int h, boolean forceToPowerOfTwo) {
        SysLog.writeD("copyBitmapToCache: bitmap --> "+cacheName);
        if (bitmap == null) { SysLog.writeD("  - bitmap was null!"); return false; }        
        float ratio = (float)w / (float)h;
        // Bitmaps whose sides are both powers of two (from 2 to 4096) are stored as they are, even
        // with forceToPowerOfTwo false; all others go through forceToSanity.
        if (!bitmapIsPowerOfTwo(bitmap)) bitmap = forceToSanity(bitmap, forceToPowerOfTwo);
        try {
            FileOutputStream fos = context.openFileOutput(cacheName, Context.MODE_PRIVATE);
            // JPEG has no alpha channel, so transparency in the bitmap is not kept in the cached
            // file.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, fos);
            fos.close();
            SysLog.writeD("  - bitmap copied");
            // The sidecar is written after the image, in the width, height, ratio order that the
            // readers expect; both files are replaced on each call.
            FileOutputStream  sizeFOS = context.openFileOutput(cacheName+SIZE_FILE_SUFFIX, Context.MODE_PRIVATE);
            DataOutputStream dos = new DataOutputStream(sizeFOS);
            dos.writeInt(w);
            dos.writeInt(h);
            dos.writeFloat(ratio);
            dos.close();
            SysLog.writeD("  - bitmap size cached");
            SysLog.writeD("  - success!");            
        }
        catch (Exception e) { e.printStackTrace(); SysLog.writeD("  - ERROR: Failed to copy image!"); bitmap.recycle(); return false; }
        bitmap.recycle();
        return true;
    }
    
    /**
     * Generates one texture name without binding it.
     */
    private static int generateTextureId() {
    	IntBuffer buffer = Utility.newIntBuffer(1);
    	GL20.gl.glGenTextures(1, buffer);
    	return buffer.get(0);
    }
    
    /**
     * Immutable record of one stored texture: its GL name and target, the uploaded size, the
     * source size before scaling, and whether the placeholder was used.
     */
    public static final class TextureInfo {        
        public final int glID;
        public final int glType;
        public final int width;
        public final int height;
        public final int originalWidth;
        public final int originalHeight;
        public final boolean errorDuringLoad;

        public TextureInfo(int glID, int glType, int width, int height, int originalWidth, int originalHeight, boolean errorDuringLoad) {
            this.glID = glID;
            this.glType = glType;
            this.width = width;
            this.height = height;
            this.originalWidth = originalWidth;
            this.originalHeight = originalHeight;
            this.errorDuringLoad = errorDuringLoad;
        }

        /**
         * Uploaded width over height; 1024x512 gives 2.0.
         */
        public float getRatio() { return (float)this.width / (float)this.height; }

        /**
         * Source aspect, which can differ from getRatio after power-of-two snapping: a 1000x600
         * source stored as 1024x512 gives about 1.667 here against 2.0. A 0 by 0 original, as
         * stored by some failed loads, gives NaN.
         */
        public float getOriginalRatio() { return (float)this.originalWidth / (float)this.originalHeight; }
    }
    
}
