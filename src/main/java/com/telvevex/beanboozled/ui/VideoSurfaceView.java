package com.telvevex.beanboozled.ui;

import android.content.Context;
import android.util.AttributeSet;

import org.webrtc.SurfaceViewRenderer;

/**
 * The video renderer of the multiplayer layouts, which inflate it from XML.
 */
public class VideoSurfaceView extends SurfaceViewRenderer {

    public VideoSurfaceView(Context context) {
        super(context);
    }

    public VideoSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
