// Stand-in for org.webrtc.SurfaceViewRenderer (a renderer, served only in an Android AAR with native
// code): a plain SurfaceView that is a VideoSink and keeps the last frame it was given between
// init() and release(). It draws nothing, so the scaling settings have no effect.
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {

    private boolean initialized;
    private VideoFrame lastFrame;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public synchronized void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        initialized = true;
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
    }

    public void setEnableHardwareScaler(boolean enabled) {
    }

    public synchronized void release() {
        initialized = false;
        if (lastFrame != null) {
            lastFrame.release();
            lastFrame = null;
        }
    }

    @Override
    public synchronized void onFrame(VideoFrame frame) {
        if (!initialized) {
            return;
        }
        frame.retain();
        if (lastFrame != null) {
            lastFrame.release();
        }
        lastFrame = frame;
    }
}
