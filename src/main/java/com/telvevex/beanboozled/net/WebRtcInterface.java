/*
 * Wraps a single WebRtcClient behind static methods and relays its callbacks to registered
 * Listener and CaptureListener objects. Callers set the video size, then call sendChallenge or
 * acceptChallenge; createClient reads the size and the shared EglBase at that moment.
 * onCreateVideoSurfaces sets up both renderers on that EglBase and posts onEglContextReady to the
 * main looper. The inner WebRtcListener updates the connection fields under clientLock, attaches
 * stream video tracks to the renderers and the VideoCache, and forwards each event. Some events
 * that arrive while no Listener is registered are kept as pending flags or queued messages, and
 * addListener replays them; destroy tears everything down in a set order.
 */
package com.telvevex.beanboozled.net;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.telvevex.beanboozled.R;
import com.telvevex.beanboozled.VersionDefinition;
import com.telvevex.beanboozled.capture.CaptureListener;
import com.telvevex.beanboozled.capture.VideoCache;
import com.telvevex.beanboozled.util.Log;

import valrarix._engine30.AppContext;

import fr.welralin.webrtcclient.PeerConnectionParameters;
import fr.welralin.webrtcclient.WebRtcClient;

import java.util.ArrayList;

import org.json.JSONException;
import org.webrtc.EglBase;
import org.webrtc.MediaStream;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

public class WebRtcInterface
{
    /**
     * All state is static, so the class is used only through its static methods and never
     * instantiated.
     */
    private WebRtcInterface() {}

    /**
     * The connection status            of the client
     */
    public enum ClientState {
        /**
         * Set by reset, which only destroy calls.
         */
        NONE                ,

        /**
         * Set by createClient as soon as a new client object exists.
         */
        SERVER_CONNECTING   ,
        /**
         * Set in onCallReady for both the challenger and the acceptor, just before client.start.
         */
        SERVER_CONNECTED    ,

        /**
         * Set by onPeerJoined.
         */
        PEER_CONNECTING     ,
        /**
         * Set the first time a "connected" or "connect_ack" data message arrives, together with
         * the connected flag.
         */
        PEER_CONNECTED      ,

        DISCONNECTING       ,
    }

    /**
     * The type                         of client
     */
    public enum ClientType {
        NONE                ,       // no client connected

        CHALLENGER          ,       // the initiator
        ACCEPTOR            ,       // the responder
        ;

        /**
         * Matches against the declared ordinals of CHALLENGER (1) and ACCEPTOR (2); any other
         * value, such as 0, -1 or 7, yields NONE.
         */
        public static ClientType  fromOrdinal ( final int ordinal ) {
            if( CHALLENGER.ordinal() == ordinal )   return CHALLENGER;
            if( ACCEPTOR.ordinal() == ordinal )     return ACCEPTOR;
            return NONE;
        }
    }

    /**
     * Codec names passed positionally to PeerConnectionParameters in createClient.
     */
    private static final String AUDIO_CODEC_OPUS                = "opus";
    private static final String VIDEO_CODEC_VP9                 = "VP9";
    /**
     * Name passed to client.start in onCallReady for either client type.
     */
    private static final String CLIENT_NAME                     = "beanboozled_android";
    private static final int VIDEO_CALL_SENT                    = 666;

    public static final int REMOTE_X                            = 0;
    public static final int REMOTE_Y                            = 0;
    public static final int REMOTE_WIDTH                        = 100;
    public static final int REMOTE_HEIGHT                       = 100;

    /**
     * Gates every Log.d call in this class; when false, the log strings in the stream and message
     * callbacks are never built either.
     */
    private static final boolean VERBOSE                        = true;
    /**
     * First PeerConnectionParameters argument in createClient.
     */
    private static final boolean VIDEO_ENABLED                  = true;
    private static final int LOCAL_X_CONNECTING                 = 72;
    private static final int LOCAL_Y_CONNECTING                 = 72;
    private static final int LOCAL_WIDTH_CONNECTING             = 25;
    private static final int LOCAL_HEIGHT_CONNECTING            = 25;
    private static final int LOCAL_X_CONNECTED                  = 72;
    private static final int LOCAL_Y_CONNECTED                  = 72;
    private static final int LOCAL_WIDTH_CONNECTED              = 25;
    private static final int LOCAL_HEIGHT_CONNECTED             = 25;

    /**
     * Guards client, clientState, clientId, clientType, challengerId, connected and the lazy
     * creation of handler; the getters read under it as well.
     */
    private static final Object clientLock                      = new Object();
    /**
     * Each sendChallenge or acceptChallenge assigns a new client here; reset sets it to null,
     * which also stops the repeating "connected" runnable.
     */
    private static WebRtcClient client                          = null;
    private static volatile ClientState clientState             = ClientState.NONE;
    /**
     * Filled from a non-empty call id in onCallReady; addListener replays this value, not the
     * original callId, to late listeners.
     */
    private static volatile String clientId                     = "";
    private static volatile ClientType clientType               = ClientType.NONE;
    /**
     * Target of the "init" message the acceptor sends once its call is ready.
     */
    private static volatile String challengerId                 = "";
    /**
     * Becomes true on the first "connected" or "connect_ack" message, and its value ends the 500
     * ms announcer loop started in onDataChannelOpened.
     */
    private static boolean connected                            = false;
    /**
     * Main-looper Handler created lazily by onCreateVideoSurfaces or onDataChannelOpened; reset
     * leaves it in place, so it survives destroy.
     */
    private static Handler handler;
    /**
     * Written by setVideoSize and read only in createClient, so a change made after a client
     * exists has no effect on that client.
     */
    private static int videoWidth;
    private static int videoHeight;

    /**
     * One instance serves both as the client's RtcListener and as the VideoCache's
     * CaptureListener.
     */
    private static final WebRtcListener webRtcListener                                = new WebRtcListener();
    /**
     * Its monitor also guards the pending flags and webRtcMessages below.
     */
    private static final ArrayList<Listener> listeners                                = new ArrayList<Listener>();
    /**
     * The pending flags are set only while listeners is empty, consumed by the next addListener,
     * and cleared by destroy.
     */
    private static boolean pendingCall                          = false;
    private static boolean pendingEglContextReady               = false;
    private static boolean pendingNoGameMessage                 = false;
    private static boolean pendingSessionDescriptionFailedMessage = false;
    private static boolean pendingDisconnectedMessage           = false;
    /**
     * Data messages received while no listener was registered, replayed in arrival order by
     * addListener.
     */
    private static final ArrayList<String> webRtcMessages                             = new ArrayList<String>();

    /**
     * Shared GL context for both renderers, and also handed to the client in createClient; it is
     * null until onCreateVideoSurfaces runs.
     */
    private static EglBase videoEglBase                         = null;
    private static SurfaceViewRenderer localSurfaceViewRenderer = null;
    private static SurfaceViewRenderer remoteSurfaceViewRenderer= null;
    private static MediaStream localStream                      = null;
    private static MediaStream remoteStream                     = null;
    /**
     * Created lazily by createVideoCache when a remote stream with video meets an existing remote
     * renderer; it receives remote frames as a track sink.
     */
    private static VideoCache videoCache                        = null;
    private static boolean usingFrontCamera                     = true;
    /**
     * Stays -1 until setWatermarkResID is called; the value is copied into the cache when the
     * cache is created and again on every later set.
     */
    private static int watermarkResID                           = -1;

    /**
     * Its monitor also guards the two saved capture fields, which hold the last frame capture
     * result that finished while no capture listener was registered.
     */
    private static final ArrayList<CaptureListener> captureListeners                  = new ArrayList<>();
    private static String savedCaptureBitmapFilename            = "";
    private static String savedCaptureMimeType                  = "";

    /**
     * Applied to both renderers only in onCreateVideoSurfaces, so a change takes effect the next
     * time surfaces are created.
     */
    public static RendererCommon.ScalingType scalingType        = RendererCommon.ScalingType.SCALE_ASPECT_FILL;

    /**
     * Teardown order matters: sinks are removed from tracks before their renderers and cache are
     * released, and the EglBase goes last, after every renderer that used its context.
     */
    public static void destroy()
    {
        if( VERBOSE ) {
            Log.d(VersionDefinition.TAG, "WebRtcInterface.destroy()");
        }
        // Only the first video track of each stream is ever attached, so only that track is
        // detached.
        if( localStream != null && localSurfaceViewRenderer != null && localStream.videoTracks.size() > 0 ) {
            localStream.videoTracks.get( 0 ).removeSink( localSurfaceViewRenderer );
        }
        if( remoteStream != null ) {
            if( remoteSurfaceViewRenderer != null && remoteStream.videoTracks.size() > 0 ) {
                remoteStream.videoTracks.get( 0 ).removeSink( remoteSurfaceViewRenderer );
            }
            if( videoCache != null && remoteStream.videoTracks.size() > 0 ) {
                remoteStream.videoTracks.get(0).removeSink(videoCache);
            }
        }
        localStream                         = null;
        remoteStream                        = null;
        if( localSurfaceViewRenderer != null )   localSurfaceViewRenderer.release();
        if( remoteSurfaceViewRenderer != null )  remoteSurfaceViewRenderer.release();
        localSurfaceViewRenderer            = null;
        remoteSurfaceViewRenderer           = null;
        if( videoCache != null )                 videoCache.destroy();
        videoCache                          = null;
        // Clears the buffered events under the same monitor that addListener uses, so a concurrent
        // addListener cannot replay a half-cleared set.
        synchronized ( listeners ) {
            webRtcMessages.clear();
            pendingCall                         = false;
            pendingEglContextReady              = false;
            pendingNoGameMessage                = false;
            pendingSessionDescriptionFailedMessage = false;
            pendingDisconnectedMessage          = false;
        }
        synchronized ( clientLock ) {
            if( client != null ) {
                // Detaching the listener before onDestroy keeps any later client callback from
                // reaching webRtcListener and updating state that reset is about to clear.
                client.setmListener( null );
                client.onDestroy();
            }
            reset();
        }
        // Releasing and dropping the reference means the next onCreateVideoSurfaces builds a fresh EglBase.
        if( videoEglBase != null )               videoEglBase.release();
        videoEglBase                        = null;
    }

    /**
     * Runs only from destroy, while clientLock is held; it leaves handler, the listener lists and
     * the video size untouched.
     */
    private static void reset() {
        clientId                            = "";
        challengerId                        = "";
        clientType                          = ClientType.NONE;
        clientState                         = ClientState.NONE;
        client                              = null;
        connected                           = false;
        usingFrontCamera                    = true;
    }

    /**
     * The fields are volatile, but reading under clientLock also waits for any write block in
     * progress, such as onCallReady, to finish.
     */
    public static ClientState getClientState() {
        synchronized( clientLock ) {
            return clientState;
        }
    }

    public static String getClientId() {
        synchronized( clientLock ) {
            return clientId;
        }
    }

    public static ClientType getClientType() {
        synchronized( clientLock ) {
            return clientType;
        }
    }

    /**
     * The client type is set within the same clientLock hold as the client creation, so an
     * onCallReady waiting on that lock already sees CHALLENGER.
     */
    public static void sendChallenge() {
        if( VERBOSE ) {
            Log.d(VersionDefinition.TAG, "WebRtcInterface.sendChallenge()");
        }
        synchronized( clientLock ) {
            createClient();
            clientType                          = ClientType.CHALLENGER;
        }
    }

    /**
     * Stores the challenger id under the lock so that onCallReady can address its "init" message.
     */
    public static void acceptChallenge( String challengerId ) {
        if( VERBOSE ) {
            Log.d(VersionDefinition.TAG, "WebRtcInterface.acceptChallenge( challengerId = " + challengerId + " )");
        }
        synchronized( clientLock ) {
            createClient();
            WebRtcInterface.challengerId = challengerId;
            clientType                          = ClientType.ACCEPTOR;
        }
    }

    /**
     * Builds the parameters from the current videoWidth and videoHeight, with 30 fps, VP9 video
     * and opus audio, then constructs the client with resource URLs and the current videoEglBase;
     * the nested lock is reentrant when the caller already holds clientLock.
     */
    private static void createClient() {
        if( VERBOSE ) {
            Log.d(VersionDefinition.TAG, "WebRtcInterface.createClient()");
        }
        PeerConnectionParameters params                       = new PeerConnectionParameters(
                VIDEO_ENABLED, false, videoWidth, videoHeight, 30, 1,
                VIDEO_CODEC_VP9, false, 1, AUDIO_CODEC_OPUS, true);

        synchronized( clientLock ) {
            client                          = new WebRtcClient(
                                            AppContext.getContext(),
                                            webRtcListener,
                                            AppContext.getResourceString(R.string.matchmaking_url),
                                            AppContext.getResources().getStringArray(R.array.stun_urls),
                                            AppContext.getResourceString(R.string.turn_primary_url),
                                            VersionDefinition.SIGNATURE,
                                            params,
                                            videoEglBase);
            clientState                         = ClientState.SERVER_CONNECTING;
        }
    }

    /**
     * Both renderers must exist before this call. Local video is drawn over remote video, and only
     * the local renderer uses the hardware scaler.
     */
    public static void onCreateVideoSurfaces( SurfaceViewRenderer localRenderer, SurfaceViewRenderer remoteRenderer ) {
        if( VERBOSE ) {
            Log.d(VersionDefinition.TAG, "WebRtcInterface.onCreateVideoSurface()");
        }
        localSurfaceViewRenderer            = localRenderer;
        remoteSurfaceViewRenderer           = remoteRenderer;
        // Keeps the display on while these views are shown.
        localRenderer.setKeepScreenOn( true );
        remoteRenderer.setKeepScreenOn( true );

        // One EglBase is shared by both renderers. It is created once and reused when surfaces are
        // recreated, until destroy() releases it.
        if( videoEglBase == null ) {
            videoEglBase                    = EglBase.create();
        }
        // Both renderers init on the same EGL context, which is also the one the client received,
        // provided createClient ran after this point.
        localRenderer.init( videoEglBase.getEglBaseContext(), null );
        remoteRenderer.init( videoEglBase.getEglBaseContext(), null );
        localRenderer.setScalingType( scalingType );
        remoteRenderer.setScalingType( scalingType );
        // Puts the local surface above the remote one so the small local preview stays visible.
        localRenderer.setZOrderMediaOverlay( true );
        localRenderer.setEnableHardwareScaler( true );
        remoteRenderer.setEnableHardwareScaler( false );

        synchronized( clientLock ) {
            if( handler == null ) {
                handler                     = new Handler( AppContext.getContext().getMainLooper() );
            }
        }
        // Runs onEglContextReady on the main thread after this call returns, which attaches any
        // existing streams to the new renderers and notifies listeners.
        handler.post( new Runnable() {
            @Override public void run() {
                WebRtcInterface.onEglContextReady();
            }
        });
    }

    /**
     * Does nothing when no client exists.
     */
    public static void onResumeVideo() {
        if( VERBOSE ) {
            Log.d(VersionDefinition.TAG, "WebRtcInterface.onResumeVideoSurface()");
        }
        synchronized( clientLock ) {
            if( client != null ) {
                client.onResumeVideo();
            }
        }
    }

    public static void onPauseVideo() {
        if( VERBOSE ) {
            Log.d(VersionDefinition.TAG, "WebRtcInterface.onPauseVideoSurface()");
        }
        synchronized( clientLock ) {
            if( client != null ) {
                client.onPauseVideo();
            }
        }
    }

    /**
     * Detaches and releases only the renderers; the streams and the VideoCache sink stay attached,
     * so enableVideoStreams can later attach new renderers and capture can keep receiving remote
     * frames.
     */
    public static void onDestroyVideoSurface() {
        if( VERBOSE ) {
            Log.d(VersionDefinition.TAG, "WebRtcInterface.onDestroyVideoSurface()");
        }
        if( localStream != null && localSurfaceViewRenderer != null && localStream.videoTracks.size() > 0 ) {
            localStream.videoTracks.get( 0 ).removeSink( localSurfaceViewRenderer );
        }
        if( remoteStream != null && remoteSurfaceViewRenderer != null && remoteStream.videoTracks.size() > 0 ) {
            remoteStream.videoTracks.get( 0 ).removeSink( remoteSurfaceViewRenderer );
        }
        if( localSurfaceViewRenderer != null ) {
            localSurfaceViewRenderer.release();
        }
        if( remoteSurfaceViewRenderer != null ) {
            remoteSurfaceViewRenderer.release();
        }
        localSurfaceViewRenderer            = null;
        remoteSurfaceViewRenderer           = null;
    }

    /**
     * Returns the existing cache if there is one, so repeated remote streams reuse a single cache
     * wired to webRtcListener.
     */
    private static VideoCache createVideoCache() {
        if( videoCache == null ) {
            videoCache                      = new VideoCache();
            videoCache.setCaptureListener( webRtcListener );
            videoCache.setWatermarkResID( watermarkResID );
        }
        return videoCache;
    }

    /**
     * A saved frame capture result goes to the newly added listener and is then cleared. Example:
     * a capture completes with no listeners and "a.jpg" is saved; addCaptureListener(L1) delivers
     * it to L1, and a later addCaptureListener(L2) gets nothing.
     */
    public static void addCaptureListener( CaptureListener listener ) {
        if( VERBOSE ) {
            Log.d(VersionDefinition.TAG, "WebRtcInterface.addCaptureListener()");
        }
        if( listener != null ) {
            synchronized ( captureListeners ) {
                captureListeners.add( listener );
                if( !TextUtils.isEmpty( savedCaptureBitmapFilename ) ) {
                    listener.onFrameCaptureComplete( savedCaptureBitmapFilename, savedCaptureMimeType );
                }
                savedCaptureBitmapFilename      = "";
                savedCaptureMimeType            = "";
            }
        }
    }

    public static void removeCaptureListener( CaptureListener listener ) {
        if( VERBOSE ) {
            Log.d(VersionDefinition.TAG, "WebRtcInterface.removeCaptureListener()");
        }
        if( listener != null ) {
            synchronized ( captureListeners ) {
                captureListeners.remove( listener );
            }
        }
    }

    /**
     * False whenever no VideoCache exists yet, meaning no remote video has been attached.
     */
    public static boolean isCaptureInProgress()  {
        if( videoCache != null ) {
            return videoCache.isCaptureInProgress();
        }
        return false;
    }

    public static void setWatermarkResID( int resID )  {
        watermarkResID                      = resID;
        if( videoCache != null ) {
            videoCache.setWatermarkResID( watermarkResID );
        }
    }

    /**
     * No-op without a cache; results come back through webRtcListener's CaptureListener callbacks,
     * which fan out to captureListeners.
     */
    public static void captureFrame( final Context context ) {
        if( VERBOSE ) {
            Log.d(VersionDefinition.TAG, "WebRtcInterface.captureFrame()");
        }
        if( videoCache != null ) {
            videoCache.captureFrame( context );
        }
    }

    public static void captureVideo( final Context context ) {
        if( VERBOSE ) {
            Log.d(VersionDefinition.TAG, "WebRtcInterface.captureVideo()");
        }
        if( videoCache != null ) {
            videoCache.captureVideo( context );
        }
    }

    /**
     * Only turns off the first video track of each stream; sinks stay attached, so
     * enableVideoStreams can turn them back on.
     */
    public static void disableVideoStreams() {
        if( VERBOSE ) {
            Log.d( VersionDefinition.TAG, "WebRtcInterface.disableVideoStreams()");
        }
        if( localStream != null ) {
            if( localStream.videoTracks.size() > 0 ) {
                localStream.videoTracks.get( 0 ).setEnabled( false );
            }
        }
        if( remoteStream != null ) {
            if( remoteStream.videoTracks.size() > 0 ) {
                remoteStream.videoTracks.get( 0 ).setEnabled( false );
            }
        }
    }

    /**
     * Besides enabling the tracks, this attaches them to the current renderers, which is what
     * reconnects video after onCreateVideoSurfaces.
     */
    public static void enableVideoStreams() {
        if( VERBOSE ) {
            Log.d( VersionDefinition.TAG, "WebRtcInterface.enableVideoStreams()");
        }
        if( localStream != null ) {
            if( localStream.videoTracks.size() > 0 ) {
                localStream.videoTracks.get( 0 ).setEnabled( true );
                localStream.videoTracks.get( 0 ).addSink( localSurfaceViewRenderer );
            }
        }
        if( remoteStream != null ) {
            if( remoteStream.videoTracks.size() > 0 ) {
                remoteStream.videoTracks.get( 0 ).setEnabled( true );
                remoteStream.videoTracks.get(0).addSink(remoteSurfaceViewRenderer);
            }
        }
    }

    /**
     * Must be called before sendChallenge or acceptChallenge to affect the client's capture size.
     */
    public static void setVideoSize( int width, int height ) {
        videoWidth                          = width;
        videoHeight                         = height;
    }

    /**
     * Called after context for OpenGL renderer is created
     */
    private static void onEglContextReady() {
        if( VERBOSE ) {
            Log.d( VersionDefinition.TAG, "WebRtcInterface.onEglContextReady()" );
        }

        // Attaches any streams that arrived before the renderers were ready.
        enableVideoStreams();

        synchronized ( listeners ) {
            for( Listener Listener : listeners ) {
                Listener.onEglContextReady();
            }
            // With no listener registered, the event is kept for addListener to replay.
            if( listeners.size() == 0 ) {
                pendingEglContextReady              = true;
            }
        }
    }

    /**
     * Registers a listener, then replays buffered events in fixed order: EGL ready, call ready
     * (with the stored clientId), no game, session description failure, disconnect, and then
     * queued data messages. Flags are only set while the list is empty, so the listener added here
     * is the only one receiving the replay.
     */
    public static void addListener(Listener listener)
    {
        if( VERBOSE ) {
            Log.d(VersionDefinition.TAG, "WebRtcInterface.addListener()");
        }
        if( listener != null ) {
            synchronized ( listeners ) {
                listeners.add( listener );
            if( pendingEglContextReady ) {
                for ( Listener Listener : listeners ) {
                    Listener.onEglContextReady();
                }
                pendingEglContextReady              = false;
            }
            if( pendingCall ) {
                for ( Listener Listener : listeners ) {
                    Listener.onCallReady(clientId);
                }
                pendingCall                         = false;
            }
            if( pendingNoGameMessage ) {
                for ( Listener Listener : listeners ) {
                    Listener.onNoGameFound();
                }
                pendingNoGameMessage                = false;
            }
            if( pendingSessionDescriptionFailedMessage ) {
                for ( Listener Listener : listeners ) {
                    Listener.onSessionDescriptionFailed();
                }
                pendingSessionDescriptionFailedMessage = false;
            }
            if( pendingDisconnectedMessage ) {
                for ( Listener Listener : listeners ) {
                    Listener.onDisconnected();
                }
                pendingDisconnectedMessage          = false;
            }
            if( webRtcMessages.size() > 0 ) {
                for ( String message : webRtcMessages ) {
                    for( Listener webRtcListener : listeners ) {
                        webRtcListener.onReceiveDataMessage( message );
                    }
                }
                // Cleared after replay so each queued message is delivered once.
                webRtcMessages.clear();
            }
            }
        }
    }

    /**
     * After the last listener is removed, the buffered events start collecting again.
     */
    public static void removeListener(Listener listener)
    {
        if( VERBOSE ) {
            Log.d(VersionDefinition.TAG, "WebRtcInterface.removeListener()");
        }
        if( listener != null ) {
            synchronized ( listeners ) {
                listeners.remove( listener );
            }
        }
    }

    public static void swapCameras() {
        synchronized( clientLock ) {
            if( client != null ) {
                client.swapCamera();
            }
        }
    }

    /**
     * Silently dropped when no client exists.
     */
    public static void sendDataMessage( String message ) {
        synchronized( clientLock ) {
            if( client != null ) {
                client.sendDataMessage( message );
            }
        }
    }

    /**
     * Check if capturing a frame is possible
     * @return                      Always true.
     */
    public static boolean canCaptureFrame() {
        return true;
    }

    /**
     * Check if capturing a video is possible
     * @return                      Always true.
     */
    public static boolean canCaptureVideo() {
        return true;
    }

    /**
     * onEglContextReady, onCallReady, onNoGameFound, onSessionDescriptionFailed, onDisconnected
     * and onReceiveDataMessage are buffered when no listener is registered; the other callbacks
     * are simply not delivered in that case.
     */
    public static interface Listener
    {
        void onEglContextReady();
        void onCallReady(String callId);
        void onStatusChanged(String newStatus);
        void onPeerJoined();
        void onLocalStream( MediaStream localStream );
        void onAddRemoteStream( MediaStream remoteStream, int endPoint );
        void onRemoveRemoteStream(int endPoint);
        void onDataChannelOpened();
        void onReceiveDataMessage(String message);
        void onNoGameFound();
        void onSessionDescriptionFailed();
        void onDisconnected();
    }

    /**
     * Receives every client and capture callback, updates the static state, and then forwards to
     * the matching listener list.
     */
    private static class WebRtcListener implements WebRtcClient.RtcListener, CaptureListener
    {
        /**
         * An empty callId keeps the previously stored clientId. Both client types mark the server
         * as connected and start the client; only the acceptor also sends "init" to the stored
         * challengerId.
         */
        @Override
        public void onCallReady( String callId ) {
            if( VERBOSE ) {
                Log.d(VersionDefinition.TAG, "WebRtcInterface.onCallReady( callId = " + callId + " )");
            }
            synchronized ( clientLock ) {
                if( !TextUtils.isEmpty( callId ) ) {
                    clientId                = callId;
                }
                if( ClientType.CHALLENGER == clientType )
                {
                    client.isInitiator                  = true;
                    clientState                         = ClientState.SERVER_CONNECTED;
                    client.start( CLIENT_NAME );
                }
                else if( ClientType.ACCEPTOR == clientType ) {

                    client.isInitiator                  = false;
                    clientState                         = ClientState.SERVER_CONNECTED;
                    client.start( CLIENT_NAME );

                    try {
                        if( VERBOSE ) {
                            Log.d(VersionDefinition.TAG, "WebRtcInterface: Sending init message to: " + challengerId );
                        }
                        client.sendMessage(challengerId, "init", null);
                    } catch( JSONException e ) { }
                }
            }
            // Forwards callId as received, which can be empty, while a later replay in addListener
            // uses clientId instead.
            synchronized ( listeners ) {
                for( final Listener Listener : listeners ) {
                    Listener.onCallReady(callId);
                }
                if( listeners.size() == 0 ) {
                    pendingCall             = true;
                }
            }
        }

        @Override
        public void onStatusChanged(String newStatus) {
            if( VERBOSE ) {
                Log.d(VersionDefinition.TAG, "WebRtcInterface.onStatusChanged( newStatus = " + newStatus + " )");
            }
            synchronized ( listeners ) {
                for( Listener Listener : listeners ) {
                    Listener.onStatusChanged(newStatus);
                }
            }
        }

        @Override
        public void onPeerJoined()
        {
            if( VERBOSE ) {
                Log.d(VersionDefinition.TAG, "WebRtcInterface.onPeerJoined()");
            }
            // Written outside clientLock; the field is volatile, so getClientState still sees the
            // new value.
            clientState                     = ClientState.PEER_CONNECTING;

            synchronized ( listeners ) {
                for ( Listener Listener : listeners )
                {
                    Listener.onPeerJoined();
                }
            }
        }

        /**
         * Caches the stream so enableVideoStreams and destroy can reach it; if no local renderer
         * exists yet, the track is attached later through onEglContextReady.
         */
        @Override
        public void onLocalStream(MediaStream localStream )
        {
            if( VERBOSE ) {
                String nameMsg              = localStream != null ? "localStream.label = " + localStream.getId() : "localStream = [null]";
                Log.d( VersionDefinition.TAG, "WebRtcInterface.onLocalStream( " + nameMsg + " )" );
                Log.d( VersionDefinition.TAG, "WebRtcInterface.onLocalStream: Caching reference to localStream" );
            }
            WebRtcInterface.localStream     = localStream;

            if( localSurfaceViewRenderer != null && localStream != null ) {
                if( VERBOSE ) {
                    Log.d( VersionDefinition.TAG, "WebRtcInterface - Adding local stream" );
                }
                if( localStream.videoTracks.size() > 0 ) {
                    localStream.videoTracks.get( 0 ).setEnabled( true );
                    localStream.videoTracks.get( 0 ).addSink( localSurfaceViewRenderer );
                }
            }
            synchronized ( listeners ) {
                for( Listener Listener : listeners ) {
                    Listener.onLocalStream(localStream);
                }
            }
        }

        /**
         * The VideoCache is attached as a sink before the renderer, and it is created only when a
         * remote renderer already exists and the stream has video.
         */
        @Override
        public void onAddRemoteStream( MediaStream remoteStream, int endPoint) {
            WebRtcInterface.remoteStream    = remoteStream;
            if( VERBOSE ) {
                String nameMsg = remoteStream != null ? "remoteStream.label = " + remoteStream.getId() : "remoteStream = [null]";
                Log.d( VersionDefinition.TAG, "WebRtcInterface.onAddRemoteStream( " + nameMsg + ", endPoint = " + endPoint + " )" );
            }
            if( remoteSurfaceViewRenderer != null && remoteStream != null ) {
                if( VERBOSE ) {
                    Log.d( VersionDefinition.TAG, "WebRtcInterface - Adding remote stream" );
                }
                if( remoteStream.videoTracks.size() > 0 ) {
                    VideoCache cache    = createVideoCache();
                    remoteStream.videoTracks.get(0).addSink( cache );
                    remoteStream.videoTracks.get(0).setEnabled( true );
                    remoteStream.videoTracks.get( 0 ).addSink( remoteSurfaceViewRenderer );
                }
            }
            synchronized ( listeners ) {
                for( Listener Listener : listeners ) {
                    Listener.onAddRemoteStream( remoteStream, endPoint );
                }
            }
        }

        /**
         * Detaches the renderer and the cache from the old track but keeps the cache, so the next
         * remote stream reuses it through createVideoCache.
         */
        @Override
        public void onRemoveRemoteStream( int endPoint )
        {
            if( VERBOSE ) {
                Log.d( VersionDefinition.TAG, "WebRtcInterface.onRemoveRemoteStream( endPoint = " + endPoint + " )" );
            }
            if( remoteStream != null ) {
                if( remoteSurfaceViewRenderer != null && remoteStream.videoTracks.size() > 0 ) {
                    remoteStream.videoTracks.get(0).removeSink( remoteSurfaceViewRenderer );
                }
                if( videoCache != null && remoteStream.videoTracks.size() > 0 ) {
                    remoteStream.videoTracks.get( 0 ).removeSink( videoCache );
                }
            }
            remoteStream                             = null;
            synchronized ( listeners ) {
                for( Listener Listener : listeners ) {
                    Listener.onRemoveRemoteStream(endPoint);
                }
            }
        }

        /**
         * Once the data channel is open, the signaling server connection is dropped and a
         * repeating runnable starts announcing "connected" to the peer.
         */
        @Override
        public void onDataChannelOpened() {
            if( VERBOSE ) {
                Log.d(VersionDefinition.TAG, "WebRtcInterface.onDataChannelOpened()");
            }
            synchronized( clientLock ) {
                if( client != null ) {
                    client.disconnectServer();
                }
            }
            synchronized( clientLock ) {
                if( handler == null ) {
                    handler             = new Handler( AppContext.getContext().getMainLooper() );
                }
            }
            // Keep announcing "connected" every 500 ms until the peer answers
            handler.post( new Runnable() {
                @Override
                public void run() {
                    // The loop ends when onReceiveDataMessage sets connected, or when destroy
                    // nulls the client.
                    synchronized( clientLock ) {
                        if( !connected && client != null ) {
                            client.sendDataMessage( "connected" );
                            if( handler != null ) {
                                handler.postDelayed( this, 500 );
                            }
                        }
                    }
                }
            } );

            synchronized ( listeners ) {
                for( Listener Listener : listeners ) {
                    Listener.onDataChannelOpened();
                }
            }
        }

        /**
         * Handles the connection handshake. Both peers announce "connected"; the first side to
         * receive it marks itself connected, replies "connect_ack" and drops the server, and a
         * side receiving "connect_ack" just marks itself connected. Example: A gets B's
         * "connected", so A sets PEER_CONNECTED and sends the ack, and B is marked connected when
         * it receives that ack.
         */
        @Override
        public void onReceiveDataMessage(String message)
        {
            if( VERBOSE ) {
                String sMessage     = message != null ? message : "[null]";
                Log.d( VersionDefinition.TAG, "WebRtcInterface.onReceiveDataMessage( message = " + sMessage + " )" );
            }
            // Null or empty messages are neither handled nor forwarded.
            if( TextUtils.isEmpty( message ) ) {
                return;
            }
            if ( TextUtils.equals( message, "connected" ) )
            {
                // The connected check makes later duplicate "connected" messages from the
                // still-looping peer skip the ack and the server disconnect.
                if( ! connected ) {
                    synchronized( clientLock ) {
                        connected               = true;
                        clientState             = ClientState.PEER_CONNECTED;
                        client.sendDataMessage( "connect_ack" );
                        client.disconnectServer();
                    }
                }
            }
            else if( TextUtils.equals( message, "connect_ack" ) ) {
                if( !connected ) {
                    synchronized( clientLock ) {
                        connected               = true;
                        clientState             = ClientState.PEER_CONNECTED;
                    }
                }
            }
            else if( TextUtils.equals( message, "disconnect" ) ) {
            }
            // Handshake messages are forwarded to listeners like any other message, or queued for
            // replay when none is registered.
            synchronized ( listeners ) {
                for( Listener Listener : listeners ) {
                    Listener.onReceiveDataMessage( message );
                }
                if( listeners.size() == 0 ) {
                    webRtcMessages.add( message );
                }
            }
        }

        /**
         * No game found, session description failure and disconnect are each kept as a single
         * flag, so several occurrences while no listener is registered replay as one call.
         */
        @Override
        public void onNoGameFound()
        {
            synchronized ( listeners ) {
                for( Listener Listener : listeners ) {
                    Listener.onNoGameFound();
                }
                if( listeners.size() == 0 ) {
                    pendingNoGameMessage    = true;
                }
            }
        }

        @Override
        public void onSessionDescriptionFailed() {
            synchronized( listeners ) {
                for( Listener Listener : listeners ) {
                    Listener.onSessionDescriptionFailed();
                }
                if( listeners.size() == 0 ) {
                    pendingSessionDescriptionFailedMessage  = true;
                }
            }
        }

        @Override
        public void onDisconnected()
        {
            if( VERBOSE ) {
                Log.d(VersionDefinition.TAG, "WebRtcInterface.onDisconnected()");
            }
            synchronized( listeners ) {
                for( Listener Listener : listeners ) {
                    Listener.onDisconnected();
                }
                if( listeners.size() == 0 ) {
                    pendingDisconnectedMessage  = true;
                }
            }
        }

        @Override
        public void onFrameCaptureStart()
        {
            synchronized( captureListeners ) {
                for( CaptureListener captureListener : captureListeners ) {
                    captureListener.onFrameCaptureStart();
                }
            }
        }

        /**
         * The saved result is cleared and then set only when no capture listener exists, so at
         * most the latest undelivered capture is kept.
         */
        @Override
        public void onFrameCaptureComplete( String bitmapFilename, String mimeType )
        {
            if( VERBOSE ) {
                Log.d(VersionDefinition.TAG, "WebRtcInterface.completeFrameCapture()");
            }
            synchronized( captureListeners ) {
                for( CaptureListener captureListener : captureListeners ) {
                    captureListener.onFrameCaptureComplete( bitmapFilename, mimeType );
                }
                savedCaptureBitmapFilename      = "";
                savedCaptureMimeType            = "";
                if( captureListeners.size() == 0 ) {
                    savedCaptureBitmapFilename  = bitmapFilename;
                    savedCaptureMimeType        = mimeType;
                }
            }
        }

        /**
         * Video capture start and completion are not saved for late capture listeners.
         */
        @Override
        public void onVideoCaptureStart() {
            synchronized( captureListeners ) {
                for( CaptureListener captureListener : captureListeners ) {
                    captureListener.onVideoCaptureStart();
                }
            }
        }

        @Override
        public void onVideoCaptureComplete() {
            if( VERBOSE ) {
                Log.d( VersionDefinition.TAG, "WebRtcInterface.completeVideoCapture()" );
            }
            synchronized( captureListeners ) {
                for( CaptureListener captureListener : captureListeners ) {
                    captureListener.onVideoCaptureComplete();
                }
            }
        }
    }
}
