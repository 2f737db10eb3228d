/*
 * Picks an EGL frame buffer configuration for OpenGL ES 2 rendering with at least the requested
 * red, green, blue, alpha, depth and stencil bit sizes, through either the EGL10 interface
 * GLSurfaceView calls or the android.opengl EGL14 API. Each public method builds a matching
 * attribute list, asks EGL once for the count of matching configs and again to fill an array of
 * that size, then scans the array and returns the first config whose every size meets the request,
 * throwing if none does. Defaults are 5/6/5 colour, no alpha, 16-bit depth and no stencil.
 */
package valrarix._engine30;

import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.os.Build;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

public class GL20ConfigChooser implements GLSurfaceView.EGLConfigChooser {
    private int mRedSize = 5;
    private int mGreenSize = 6;
    private int mBlueSize = 5;
    private int mAlphaSize = 0;
    private int mDepthSize = 16;
    private int mStencilSize = 0;
    /**
     * Scratch slot shared by both attribute readers and overwritten on each query.
     */
    private final int[] mValue = new int[1];

    public GL20ConfigChooser() {
    }
    public GL20ConfigChooser(boolean hasDepthBuffer) {
        // Keeps the 5/6/5 colour default and only switches depth between 16 bits and none.
        mDepthSize = hasDepthBuffer ? 16 : 0;
    }
    public GL20ConfigChooser(int r, int g, int b, int a, int depth, int stencil) {
        mRedSize = r;
        mGreenSize = g;
        mBlueSize = b;
        mAlphaSize = a;
        mDepthSize = depth;
        mStencilSize = stencil;
    }

    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        // Get the number of possible configurations that meet the match criteria of the spec.
        int[] attribs = {
                EGL10.EGL_RED_SIZE, mRedSize,
                EGL10.EGL_GREEN_SIZE, mGreenSize,
                EGL10.EGL_BLUE_SIZE, mBlueSize,
                EGL10.EGL_ALPHA_SIZE, mAlphaSize,
                EGL10.EGL_DEPTH_SIZE, mDepthSize,
                EGL10.EGL_STENCIL_SIZE, mStencilSize,
                EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_NONE
        };

        int[] num_config = new int[1];
        // The first pass gives a null array and size 0 so EGL only reports how many configs match.
        if (!egl.eglChooseConfig(display, attribs, null, 0, num_config)) {
            throw new IllegalArgumentException("eglChooseConfig failed");
        }

        int numConfigs = num_config[0];
        if (numConfigs <= 0) {
            throw new IllegalArgumentException("No configs match configSpec");
        }

        EGLConfig[] configs = new EGLConfig[numConfigs];
        // The second pass fills an array sized from that count.
        if (!egl.eglChooseConfig(display, attribs, configs, numConfigs, num_config)) {
            throw new IllegalArgumentException("eglChooseConfig#2 failed");
        }
        // The returned configs are checked again here, and the first one meeting every minimum is
        // taken; if none does, null leads to the exception below.
        EGLConfig config = chooseConfig(egl, display, configs);
        if (null == config) {
            throw new IllegalArgumentException("No config chosen");
        }
        return config;
    }

    public android.opengl.EGLConfig chooseEGL14Config(android.opengl.EGLDisplay display) {
        // EGL14 classes exist only from API level 17.
        if (Build.VERSION.SDK_INT < 17) {
            throw new RuntimeException("ELG14 only available with SDK 17 or higher!");
        }

        int[] attribs = {
                EGL14.EGL_RED_SIZE, mRedSize,
                EGL14.EGL_GREEN_SIZE, mGreenSize,
                EGL14.EGL_BLUE_SIZE, mBlueSize,
                EGL14.EGL_ALPHA_SIZE, mAlphaSize,
                EGL14.EGL_DEPTH_SIZE, mDepthSize,
                EGL14.EGL_STENCIL_SIZE, mStencilSize,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_NONE
        };

        int[] num_config = new int[1];
        // The EGL14 first pass uses a one-slot array; num_config still receives the full count of
        // matches for the second pass.
        android.opengl.EGLConfig[] configs = new android.opengl.EGLConfig[1];
        if (!EGL14.eglChooseConfig(display, attribs, 0, configs, 0, configs.length, num_config, 0)) {
            throw new IllegalArgumentException("eglChooseConfig failed");
        }

        int numConfigs = num_config[0];
        if (numConfigs <= 0) {
            throw new IllegalArgumentException("No configs match configSpec");
        }

        configs = new android.opengl.EGLConfig[numConfigs];
        if (!EGL14.eglChooseConfig(display, attribs, 0, configs, 0, configs.length, num_config, 0)) {
            throw new IllegalArgumentException("eglChooseConfig#2 failed");
        }

        android.opengl.EGLConfig config = chooseEGL14Config(display, configs);
        if (null == config) {
            throw new IllegalArgumentException("No config chosen");
        }
        return config;
    }


    private EGLConfig chooseConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs) {
        for (EGLConfig config : configs) {
            int d = findConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE);
            int s = findConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE);
            // Depth and stencil are checked first and colour is read only for configs passing
            // them; e.g. with 16 depth and 0 stencil requested, a config with 24 depth and 8
            // stencil passes, one with 0 depth does not.
            if ((d >= mDepthSize) && (s >= mStencilSize)) {
                int r = findConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE);
                int g = findConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE);
                int b = findConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE);
                int a = findConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE);
                if ((r >= mRedSize) && (g >= mGreenSize) && (b >= mBlueSize) && (a >= mAlphaSize)) {
                    return config;
                }
            }
        }
        return null;
    }

    private int findConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute) {
        // A failed query returns 0, which rejects the config for any nonzero minimum but passes a
        // minimum of 0.
        if (egl.eglGetConfigAttrib(display, config, attribute, mValue)) {
            return mValue[0];
        }
        return 0;
    }

    private android.opengl.EGLConfig chooseEGL14Config(android.opengl.EGLDisplay display, android.opengl.EGLConfig[] configs) {
        // Same first-match rule as the EGL10 scan.
        for (android.opengl.EGLConfig config : configs) {
            int d = findConfigAttribEGL14(display, config, EGL14.EGL_DEPTH_SIZE);
            int s = findConfigAttribEGL14(display, config, EGL14.EGL_STENCIL_SIZE);
            if ((d >= mDepthSize) && (s >= mStencilSize)) {
                int r = findConfigAttribEGL14(display, config, EGL14.EGL_RED_SIZE);
                int g = findConfigAttribEGL14(display, config, EGL14.EGL_GREEN_SIZE);
                int b = findConfigAttribEGL14(display, config, EGL14.EGL_BLUE_SIZE);
                int a = findConfigAttribEGL14(display, config, EGL14.EGL_ALPHA_SIZE);
                if ((r >= mRedSize) && (g >= mGreenSize) && (b >= mBlueSize) && (a >= mAlphaSize)) {
                    return config;
                }
            }
        }
        return null;
    }

    private int findConfigAttribEGL14(android.opengl.EGLDisplay display, android.opengl.EGLConfig config, int attribute) {
        // Same as findConfigAttrib, reading through offset 0 of the scratch array.
        if (EGL14.eglGetConfigAttrib(display, config, attribute, mValue, 0)) {
            return mValue[0];
        }
        return 0;
    }


}
