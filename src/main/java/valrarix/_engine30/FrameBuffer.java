/*
 * Wraps one OpenGL framebuffer object with optional colour, depth and stencil attachments, each
 * held in an inner Buffer that is either a 2D texture or a renderbuffer sized to the framebuffer.
 * Both constructors go through create(), which generates the framebuffer, binds it, builds and
 * attaches each requested buffer, checks completeness and unbinds. Buffers read the outer width
 * and height, so those are set before any buffer is made. destroy() detaches and deletes the
 * buffers and then the framebuffer; it also runs when the completeness check fails, before
 * create() throws.
 */
package valrarix._engine30;

import java.nio.IntBuffer;

final public class FrameBuffer {
    // GL_HALF_FLOAT_OES: half float colour buffers are stored as RGBA
    private static final int GL_HALF_FLOAT_OES = 36193;

    /**
     * Holds one attachment: its GL object and texture info, plus the internal format and pixel
     * type derived from the requested format; the GL object is made in the constructor and freed
     * by delete().
     */
    private class Buffer{
        public final TextureManager.TextureInfo data;
        public final int storage;
        public final int format;

        public Buffer(int type, int glFormat) {
            // A half-float request becomes an RGBA texture with half-float storage. A depth
            // component format uses unsigned int storage. Any other format is used as given, with
            // one unsigned byte per channel.
            if (GL_HALF_FLOAT_OES == glFormat) {
                storage = GL_HALF_FLOAT_OES;
                format = GL20.GL_RGBA;
            } else if (GL20.GL_DEPTH_COMPONENT == glFormat) {
                storage = GL20.GL_UNSIGNED_INT;
                format = glFormat;
            } else {
                storage = GL20.GL_UNSIGNED_BYTE;
                format = glFormat;
            }

            // Any type other than GL_TEXTURE_2D or GL_RENDERBUFFER gives id 0, and then neither
            // isTextureBuffer() nor isRenderBuffer() holds, so attach() and delete() do nothing
            // for that buffer.
            int id = (GL20.GL_TEXTURE_2D == type) ? newTextureBuffer()
                    : (GL20.GL_RENDERBUFFER == type) ? newRenderBuffer() : 0;

            // Reads the enclosing FrameBuffer's width and height, so they must already be set when
            // a Buffer is built.
            data = new TextureManager.TextureInfo(id, type, width, height, width, height, false);
        }

        public void delete() {
            // The id is written at index 0 with an absolute put and the position reset, so the GL
            // call reads from the start.
            IntBuffer temp = Utility.newIntBuffer(1);
            temp.put(0, data.glID);
            temp.position(0);
            if (isTextureBuffer()) {
                GL20.gl.glDeleteTextures(1, temp);
            }
            else if (isRenderBuffer()) {
                GL20.gl.glDeleteRenderbuffers(1, temp);
            }
        }

        public boolean isTextureBuffer() { return GL20.GL_TEXTURE_2D == data.glType; }
        public boolean isRenderBuffer() { return GL20.GL_RENDERBUFFER == data.glType; }

        public void setTextureParams(int filter, int wrapMode) {
            // Binds the texture, overwrites wrap and filter on both axes, then binds 0 so no
            // texture stays bound afterwards.
            GL20.gl.glBindTexture(GL20.GL_TEXTURE_2D, data.glID);

            GL20.gl.glTexParameteri(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_WRAP_S, wrapMode);
            GL20.gl.glTexParameteri(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_WRAP_T, wrapMode);

            GL20.gl.glTexParameteri(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_MIN_FILTER, filter);
            GL20.gl.glTexParameteri(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_MAG_FILTER, filter);

            GL20.gl.glBindTexture(GL20.GL_TEXTURE_2D, 0);
        }

        private int newTextureBuffer() {
            IntBuffer temp = Utility.newIntBuffer(1);
            GL20.gl.glGenTextures(1, temp);
            int id = temp.get(0);

            GL20.gl.glBindTexture(GL20.GL_TEXTURE_2D, id);

            // Allocates framebuffer-sized storage with no pixel data; format serves as both
            // internal and external format, e.g. a half-float request yields RGBA with
            // GL_HALF_FLOAT_OES pixels.
            GL20.gl.glTexImage2D(GL20.GL_TEXTURE_2D, 0, format, width, height, 0, format, storage, null);

            GL20.gl.glTexParameteri(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_WRAP_S, GL20.GL_CLAMP_TO_EDGE);
            GL20.gl.glTexParameteri(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_WRAP_T, GL20.GL_CLAMP_TO_EDGE);

            // Half-float textures get nearest filtering, all others linear; setTextureParams can
            // replace this later.
            int filter = (GL_HALF_FLOAT_OES == storage) ? GL20.GL_NEAREST : GL20.GL_LINEAR;
            GL20.gl.glTexParameteri(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_MIN_FILTER, filter);
            GL20.gl.glTexParameteri(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_MAG_FILTER, filter);

            GL20.gl.glBindTexture(GL20.GL_TEXTURE_2D, 0);

            return id;
        }


        private int newRenderBuffer() {
            IntBuffer temp = Utility.newIntBuffer(1);
            GL20.gl.glGenRenderbuffers(1, temp);
            int id = temp.get(0);

            GL20.gl.glBindRenderbuffer(GL20.GL_RENDERBUFFER, id);

            // Renderbuffer storage takes only the format; the pixel type chosen in the constructor
            // is not used here.
            GL20.gl.glRenderbufferStorage(GL20.GL_RENDERBUFFER, format, width, height);

            GL20.gl.glBindRenderbuffer(GL20.GL_RENDERBUFFER, 0);

            return id;
        }
    }


    /**
     * GL name of the framebuffer; 0 until create() runs, which is how create() detects a second
     * call.
     */
    private int fbo;
    private int width;
    private int height;
    private Buffer color;
    private Buffer depth;
    private Buffer stencil;


    /**
     * Colour only; zeros for depth and stencil mean neither is created.
     */
    public FrameBuffer(int aWidth, int aHeight, int colorType, int colorFormat) {
        create(aWidth, aHeight, colorType, colorFormat, 0, 0, 0);
    }

    public FrameBuffer(int aWidth, int aHeight, int colorType, int colorFormat, int depthType, int depthFormat, int stencilFormat) {
        create(aWidth, aHeight, colorType, colorFormat, depthType, depthFormat, stencilFormat);
    }

    public void bind() {
        GL20.gl.glBindFramebuffer(GL20.GL_FRAMEBUFFER, fbo);
    }

    public void destroy() {
        // Binding first makes the detach calls act on this framebuffer; each slot is nulled after
        // deletion so the getters then report 0 or null.
        bind();
        if (null != color) {
            GL20.gl.glFramebufferRenderbuffer(GL20.GL_FRAMEBUFFER, GL20.GL_COLOR_ATTACHMENT0, GL20.GL_RENDERBUFFER, 0);
            color.delete();
            color = null;
        }
        if (null != depth) {
            GL20.gl.glFramebufferRenderbuffer(GL20.GL_FRAMEBUFFER, GL20.GL_DEPTH_ATTACHMENT, GL20.GL_RENDERBUFFER, 0);
            depth.delete();
            depth = null;
        }
        if (null != stencil) {
            GL20.gl.glFramebufferRenderbuffer(GL20.GL_FRAMEBUFFER, GL20.GL_STENCIL_ATTACHMENT, GL20.GL_RENDERBUFFER, 0);
            stencil.delete();
            stencil = null;
        }
        GL20.gl.glBindFramebuffer(GL20.GL_FRAMEBUFFER, 0);

        IntBuffer temp = Utility.newIntBuffer(1);
        // This relative put advances the position, so it is reset to 0 before the delete call.
        temp.put(fbo);
        temp.position(0);
        GL20.gl.glDeleteFramebuffers(1, temp);
    }

    public void setColorTextureParams(int filter, int wrapMode) {
        // Does nothing when the colour attachment is absent or is a renderbuffer.
        if (null != color && color.isTextureBuffer()) {
            color.setTextureParams(filter, wrapMode);
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getColorTexture() {
        TextureManager.TextureInfo tex = getColorTextureData();
        // 0 means there is no colour texture, either because colour was not requested or because
        // it is a renderbuffer.
        return (null != tex) ? tex.glID : 0;
    }

    public TextureManager.TextureInfo getColorTextureData() {
        return (null != color && color.isTextureBuffer()) ? color.data : null;
    }

    public void bindColorTexture() {
        // With no colour texture this binds 0, leaving no 2D texture bound.
        GL20.gl.glBindTexture(GL20.GL_TEXTURE_2D, getColorTexture());
    }

    public int getDepthTexture() {
        // Same rule as the colour getters: 0 unless depth was created as a texture.
        return (null != depth && depth.isTextureBuffer()) ? depth.data.glID : 0;
    }

    private void create(int aWidth, int aHeight, int colorType, int colorFormat, int depthType, int depthFormat, int stencilFormat) {
        if (fbo > 0) {
            throw new RuntimeException("Called FrameBuffer.create() after already created.");
        }

        width = aWidth;
        height = aHeight;

        // Generate
        IntBuffer temp = Utility.newIntBuffer(1);
        GL20.gl.glGenFramebuffers(1, temp);
        fbo = temp.get(0);

        // Bind to create
        GL20.gl.glBindFramebuffer(GL20.GL_FRAMEBUFFER, fbo);

        // Color
        if (0 != colorType && 0 != colorFormat) {
            // Colour is built only when both type and format are nonzero; e.g. (GL_TEXTURE_2D,
            // GL_RGBA) gives a texture, while a zero in either skips colour.
            color = new Buffer(colorType, colorFormat);
            attach(GL20.GL_COLOR_ATTACHMENT0, color);
        }

        // Depth
        if (0 != depthType && 0 != depthFormat) {
            depth = new Buffer(depthType, depthFormat);
            attach(GL20.GL_DEPTH_ATTACHMENT, depth);
        }

        // Stencil
        if (0 != stencilFormat) {
            // Stencil has no type parameter and is always a renderbuffer; a nonzero format is all
            // it needs.
            stencil = new Buffer(GL20.GL_RENDERBUFFER, stencilFormat);
            attach(GL20.GL_STENCIL_ATTACHMENT, stencil);
        }

        // Check
        int status = GL20.gl.glCheckFramebufferStatus(GL20.GL_FRAMEBUFFER);
        // On any incomplete status the partial framebuffer and its buffers are deleted before
        // throwing, so the caller holds nothing to clean up; the unsupported case also writes a
        // log line pointing at the formats.
        if (GL20.GL_FRAMEBUFFER_COMPLETE != status) {
            destroy();
            if (GL20.GL_FRAMEBUFFER_UNSUPPORTED == status) {
                SysLog.writeD("Framebuffer.create(): GL_FRAMEBUFFER_UNSUPPORTED, check buffer format for compatibility!");
                throw new RuntimeException("FrameBuffer not complete: " + status);
            } else {
                throw new RuntimeException("FrameBuffer not complete: " + status);
            }
        }

        //unbind context
        GL20.gl.glBindFramebuffer(GL20.GL_FRAMEBUFFER, 0);
    }

    private void attach(int where, Buffer buffer) {
        // Chooses the attach call by the buffer's kind, using mip level 0 for textures; a buffer
        // of neither kind is not attached.
        if (buffer.isTextureBuffer()) {
            GL20.gl.glFramebufferTexture2D(GL20.GL_FRAMEBUFFER, where, GL20.GL_TEXTURE_2D, buffer.data.glID, 0);
        }
        else if (buffer.isRenderBuffer()) {
            GL20.gl.glFramebufferRenderbuffer(GL20.GL_FRAMEBUFFER, where, GL20.GL_RENDERBUFFER, buffer.data.glID);
        }
    }

}
