/*
 * An immutable set of call settings that a WebRtcClient reads when it starts and resumes the
 * camera. Every field is final and is set once by the constructor.
 */
package fr.welralin.webrtcclient;

/**
 * The media settings of a WebRtcClient.
 */
public class PeerConnectionParameters {
    /**
     * When false, start() creates no capturer or video track, and onLocalStream receives a stream
     * with no tracks.
     */
    public final boolean videoCallEnabled;
    public final boolean loopback;
    /**
     * The capture size; 0 asks for the client's default size.
     */
    public final int videoWidth;
    /**
     * The default applies unless both width and height are positive; a width of 1280 with a height
     * of 0 still gives 640x480.
     */
    public final int videoHeight;
    /**
     * Passed unchanged to startCapture, both on start and on every resume.
     */
    public final int videoFps;
    public final int videoStartBitrate;
    public final String videoCodec;
    public final boolean videoCodecHwAcceleration;
    public final int audioStartBitrate;
    public final String audioCodec;
    public final boolean cpuOveruseDetection;

    public PeerConnectionParameters(boolean videoCallEnabled, boolean loopback, int videoWidth, int videoHeight,
                                    int videoFps, int videoStartBitrate, String videoCodec, boolean videoCodecHwAcceleration,
                                    int audioStartBitrate, String audioCodec, boolean cpuOveruseDetection) {
        this.videoCallEnabled = videoCallEnabled;
        this.loopback = loopback;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.videoFps = videoFps;
        this.videoStartBitrate = videoStartBitrate;
        this.videoCodec = videoCodec;
        this.videoCodecHwAcceleration = videoCodecHwAcceleration;
        this.audioStartBitrate = audioStartBitrate;
        this.audioCodec = audioCodec;
        this.cpuOveruseDetection = cpuOveruseDetection;
    }
}
