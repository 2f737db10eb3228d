/*
 * Drives the whole app under Robolectric against a second WebRtcClient running in the same test,
 * so both ends of a game are real code. Each test gets its own local matchmaking server, and
 * startApp points the app's matchmaking URL at it. connectPeer points the peer at it too. The
 * helpers tap through the menus, grant permissions and poll the main looper until the connecting
 * overlay hides and video flows both ways. Tests then trade "state:" JSON messages over the data
 * channel, each answered with "state_ack", to check stock, spins, conflicts, captures and the quit
 * and disconnect dialogs. stop() removes the static listeners, destroys the activity and the peer,
 * then stops the server.
 */
package com.telvevex.beanboozled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;

import com.telvevex.beanboozled.capture.CaptureListener;
import com.telvevex.beanboozled.net.WebRtcInterface;
import com.waynejo.androidndkgif.GifDecoder;

import fr.welralin.webrtcclient.PeerConnectionParameters;
import fr.welralin.webrtcclient.WebRtcClient;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import fr.welralin.webrtcclient.LocalMatchmaking;

import matchmaking.MatchmakingServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.webrtc.MediaStream;
import org.webrtc.SurfaceViewRenderer;

import valrarix._engine30.AppContext;

/**
 * The app as challenger and as acceptor, against a peer WebRtcClient in the same test, through the
 * matchmaking stand-in (on a free port, which the app's matchmaking_url is pointed at) and the
 * org.webrtc stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MultiplayerTest {

    /**
     * Kept only so that stop() can shut this test's server down.
     */
    private MatchmakingServer server;
    /**
     * Address of this test's server, given to the peer client and returned by the overridden
     * matchmaking_url string, so that both sides meet on the same server.
     */
    private String url;
    /**
     * Null until connectPeer runs; a test that destroys the peer itself sets this back to null so
     * that stop() does not destroy it again.
     */
    private WebRtcClient peer;
    private final Peer peerEvents = new Peer();
    /**
     * Registered with WebRtcInterface only by tests that count acknowledgements, but stop()
     * removes it after every test.
     */
    private final AppAcks appAcks = new AppAcks();
    private final Captures captures = new Captures();
    /**
     * Stays null if a test fails before startApp, which is why stop() checks it.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * The other player: answers the handshake and acknowledges each state, as the app's own side
     * does. Its callbacks arrive on the main looper.
     */
    private class Peer implements WebRtcClient.RtcListener {
        /**
         * Set once the server has given the peer a call; connectPeer waits for it, and
         * acceptorConnected builds the challenge link from it.
         */
        String callId;
        boolean disconnected;
        /**
         * Tests clear this so that the app's last state stays unacknowledged while a conflicting
         * state is sent to it.
         */
        boolean acknowledge = true;
        /**
         * Count of "state_ack" messages from the app; sendState takes it as a mark and waits until
         * it grows past that.
         */
        int acks;
        /**
         * Every data message from the app, in arrival order; helpers record its size as a mark and
         * search only entries after that mark.
         */
        final List<String> messages = new ArrayList<>();
        /**
         * Frames of the app's video that reach the peer; waitForConnection needs it above zero
         * before a connection counts as complete.
         */
        final AtomicInteger remoteFrames = new AtomicInteger();

        @Override public void onCallReady(String callId) { this.callId = callId; }
        @Override public void onStatusChanged(String newStatus) { }
        @Override public void onPeerJoined() { }
        @Override public void onLocalStream(MediaStream localStream) { }
        @Override public void onAddRemoteStream(MediaStream remoteStream, int endPoint) {
            // Only the first video track of the app's stream is watched.
            remoteStream.videoTracks.get(0).addSink(frame -> remoteFrames.incrementAndGet());
        }
        @Override public void onRemoveRemoteStream(int endPoint) { }
        /**
         * The peer announces itself as soon as the channel opens, and then answers the app's own
         * "connected" with "connect_ack".
         */
        @Override public void onDataChannelOpened() { peer.sendDataMessage("connected"); }
        @Override public void onReceiveDataMessage(String message) {
            messages.add(message);
            // "state_ack" cannot match the "state:" prefix, because it has an underscore where the
            // prefix has a colon, so an acknowledgement is never acknowledged in turn.
            if (message.equals("connected")) {
                peer.sendDataMessage("connect_ack");
            } else if (message.equals("state_ack")) {
                acks++;
            } else if (message.startsWith("state:") && acknowledge) {
                peer.sendDataMessage("state_ack");
            }
        }
        @Override public void onNoGameFound() { }
        @Override public void onSessionDescriptionFailed() { }
        @Override public void onDisconnected() { disconnected = true; }
    }

    /** The acknowledgements that reach the app, once its fragment (a listener before this one) has taken them. */
    private static class AppAcks implements WebRtcInterface.Listener {
        /**
         * Grows once per acknowledgement the app receives; tapAndSync compares it with the value
         * it had before the tap.
         */
        int count;

        @Override public void onEglContextReady() { }
        @Override public void onCallReady(String callId) { }
        @Override public void onStatusChanged(String newStatus) { }
        @Override public void onPeerJoined() { }
        @Override public void onLocalStream(MediaStream localStream) { }
        @Override public void onAddRemoteStream(MediaStream remoteStream, int endPoint) { }
        @Override public void onRemoveRemoteStream(int endPoint) { }
        @Override public void onDataChannelOpened() { }
        @Override public void onReceiveDataMessage(String message) {
            if (message.equals("state_ack")) {
                count++;
            }
        }
        @Override public void onNoGameFound() { }
        @Override public void onSessionDescriptionFailed() { }
        @Override public void onDisconnected() { }
    }

    /** The capture results, as the fragment gets them. */
    private static class Captures implements CaptureListener {
        /**
         * Path of the last still; tests reset it to null before a second capture so that waitFor
         * sees the new file, not the old one.
         */
        String frameFile;
        boolean videoComplete;

        @Override public void onFrameCaptureStart() { }
        @Override public void onFrameCaptureComplete(String file, String mimeType) { frameFile = file; }
        @Override public void onVideoCaptureStart() { }
        @Override public void onVideoCaptureComplete() { videoComplete = true; }
    }

    @Before
    public void startServer() throws Exception {
        // Each test gets its own server and URL, so no call ids or sessions carry over between
        // tests.
        LocalMatchmaking matchmaking = new LocalMatchmaking();
        server = matchmaking.server;
        url = matchmaking.url;
    }

    @After
    public void stop() throws Exception {
        // These listeners are registered through static methods, so they would outlive this test
        // if they were not removed here.
        WebRtcInterface.removeListener(appAcks);
        WebRtcInterface.removeCaptureListener(captures);
        if (controller != null) {
            // The lifecycle is run down in order: pause, then stop, then destroy.
            controller.pause().stop().destroy();
        }
        if (peer != null) {
            // The listener is detached first, so callbacks raised while the peer shuts down reach
            // none of this test's objects.
            peer.setmListener(null);
            peer.onDestroy();
        }
        server.stop(1000);
    }

    /**
     * Polls until the condition holds. Each pass advances the main looper's virtual clock by 1 ms
     * and then sleeps 10 ms of real time, so the network threads get real time to run. The 15 s
     * real deadline is about 1500 passes, or roughly 1.5 s of looper time.
     */
    private static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            // The test fails here once the deadline has passed and the condition is still false.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // The clock runs slower than real time: the app's 500 ms resends stay rare beside the answers.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt is turned into a test failure rather than swallowed.
                throw new AssertionError(e);
            }
        }
    }

    private void connectPeer(boolean initiator) {
        // The peer connects with an empty array of ICE servers and sends frames to the
        // onAddRemoteStream sink above.
        peer = new WebRtcClient(RuntimeEnvironment.getApplication(), peerEvents, url, new String[0], "",
                VersionDefinition.SIGNATURE, new PeerConnectionParameters(true, false, 64, 48, 30, 1, "VP9", false, 1, "opus", true), null);
        // The peer's call has to exist before start, and acceptorConnected builds its link from
        // that id.
        waitFor(() -> peerEvents.callId != null);
        // The role is set after the call is ready and before start, so start runs as initiator or
        // as the answering side.
        peer.isInitiator = initiator;
        peer.start("peer");
    }

    /** Starts the app as Android would, with its matchmaking_url pointed at the server of this test. */
    private void startApp(Intent intent) {
        // setup() creates, starts and resumes the activity before the resources are swapped. So
        // the redirected URL only reaches code that reads strings through AppContext later, such
        // as matchmaking begun by a tap or by the permission result.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        Application app = RuntimeEnvironment.getApplication();
        Resources real = app.getResources();
        Resources resources = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public String getString(int id) {
                // Every other string id falls through to the real resources.
                return id == R.string.matchmaking_url ? url : super.getString(id);
            }
        };
        AppContext.setContext(new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                // Returning itself means code that goes through getApplicationContext still gets
                // the overridden resources.
                return this;
            }

            @Override
            public Resources getResources() {
                return resources;
            }
        });
    }

    /** The user allows what the app asked for, and the system hands the answer back to its asker. */
    private void allowPermissions() {
        // Robolectric records the permission request as a started activity, so it is taken from
        // the started-activity queue and its action is checked.
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        // new int[names.length] is all zeros, which is PackageManager.PERMISSION_GRANTED for every
        // requested name.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[names.length]));
    }

    private void tap(int id) {
        // performClick returns false when no click listener is set, so the assertion catches a
        // button that is not wired up. Idling then runs the work the click posted.
        assertTrue(activity.findViewById(id).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment shownFragment() {
        return activity.getFragmentManager().findFragmentById(R.id.main_content_view);
    }

    /** The frame that the view of the other player's video shows last. */
    private Object remoteFrame() {
        try {
            // lastFrame is private to SurfaceViewRenderer and stays null until a frame has been
            // rendered.
            Field lastFrame = SurfaceViewRenderer.class.getDeclaredField("lastFrame");
            lastFrame.setAccessible(true);
            return lastFrame.get(activity.findViewById(R.id.spinner_video_surface));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The overlay goes, and each side shows the other's video. */
    private void waitForConnection() {
        // The overlay is hidden only once the app counts the peer as joined. The client state is
        // checked after that, and then video is awaited in both directions.
        waitFor(() -> activity.findViewById(R.id.spinner_connecting_layout).getVisibility() == View.GONE);
        assertEquals(WebRtcInterface.ClientState.PEER_CONNECTED, WebRtcInterface.getClientState());
        waitFor(() -> remoteFrame() != null && peerEvents.remoteFrames.get() > 0);
    }

    /** Lets a few frames of the other's video reach the app, so that there is something to capture. */
    private void waitForRemoteFrames(int count) {
        // Single-element arrays let the lambda keep counters, because it can only capture
        // effectively final locals.
        Object[] last = {null};
        int[] seen = {0};
        waitFor(() -> {
            Object frame = remoteFrame();
            // Frames are counted by identity change, and the first non-null frame also counts as a
            // change from null. With count 5, the wait ends when the sixth distinct frame is seen.
            if (frame != last[0]) {
                last[0] = frame;
                seen[0]++;
            }
            return seen[0] > count;
        });
    }

    /** Main menu, Challenge a Friend, Allow: the peer opens the shared link's id and connects. */
    private void challengerConnected() throws Exception {
        startApp(new Intent(Intent.ACTION_MAIN));
        tap(R.id.title_sixth_button_image);
        tap(R.id.main_menu_button_invite);
        allowPermissions();
        // The share chooser is started asynchronously after permissions are granted, so the helper
        // polls for it before taking it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String[] text = share.getStringExtra(Intent.EXTRA_TEXT).split("\n");
        assertEquals(activity.getString(R.string.challenge_message), text[0]);

        // The other device: the link opens MainActivity, which takes the call id from it.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(text[1])).addCategory(Intent.CATEGORY_BROWSABLE);
        // Confirms that the manifest routes the browsable link to MainActivity, as on a second
        // device.
        assertEquals(MainActivity.class.getName(),
                activity.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        // idFromIntent is private, so it is called through reflection to get the id that
        // MainActivity would take from the link.
        Method idFromIntent = MainActivity.class.getDeclaredMethod("idFromIntent", Intent.class);
        idFromIntent.setAccessible(true);
        connectPeer(false);
        // The non-initiating peer joins the app's call using the id taken from the link.
        peer.sendMessage((String) idFromIntent.invoke(activity, link), "init", null);
        waitForConnection();
    }

    /** The challenge link starts the app, which asks for the permissions; Minions opens the acceptor. */
    private void acceptorConnected() {
        // The peer connects first as initiator, so its call id exists before the link is built
        // from it.
        connectPeer(true);
        // The link is share_url, then "/", then the peer's call id; opening it launches the app as
        // acceptor.
        startApp(new Intent(Intent.ACTION_VIEW, Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.share_url)
                + "/" + peerEvents.callId)));
        allowPermissions();
        // The acceptor only starts matchmaking after this title button is tapped.
        tap(R.id.title_me_button_image);
        waitForConnection();
        assertEquals(WebRtcInterface.ClientType.ACCEPTOR, WebRtcInterface.getClientType());
    }

    /** Waits for the app to send the peer a state that is wanted, after the given count of messages. */
    private void waitForState(int after, Predicate<JSONObject> wanted) {
        // Only messages after the mark are searched, so a state sent before the action cannot
        // satisfy the wait.
        waitFor(() -> peerEvents.messages.subList(after, peerEvents.messages.size()).stream()
                .filter(message -> message.startsWith("state:")).map(MultiplayerTest::json).anyMatch(wanted));
    }

    private static JSONObject json(String state) {
        try {
            // substring(6) strips the six characters of the "state:" prefix.
            return new JSONObject(state.substring(6));
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** Taps a button of the game, waits for the state it sends to reach the peer and for the peer's acknowledgement. */
    private void tapAndSync(int id, Predicate<JSONObject> sent) {
        // Both marks are taken before the tap, so only the state and acknowledgement that the tap
        // causes count.
        int messages = peerEvents.messages.size();
        int acked = appAcks.count;
        tap(id);
        waitForState(messages, sent);
        waitFor(() -> appAcks.count > acked);
    }

    private static boolean bean(JSONObject state, int index) {
        // Keys of "beans" are decimal flavour indexes, and true means in stock. optBoolean gives
        // false for an absent key.
        return state.optJSONObject("beans").optBoolean(Integer.toString(index));
    }

    /** Sends a state as the other side's app does, and waits for the app's acknowledgement. */
    private void sendState(int angle, boolean spinning, boolean... beans) throws JSONException {
        // Builds a state in the same shape the app sends: a version, a target angle, a spinning
        // flag and the beans stock.
        JSONObject stock = new JSONObject();
        for (int i = 0; i < beans.length; i++) {
            stock.put(Integer.toString(i), beans[i]);
        }
        int acks = peerEvents.acks;
        peer.sendDataMessage("state:" + new JSONObject().put("version", 2).put("target_angle2", angle)
                .put("spinning", spinning).put("beans", stock));
        // Returns only after the app has acknowledged, so the assertions that follow see the state
        // already applied.
        waitFor(() -> peerEvents.acks > acks);
    }

    private static boolean[] stock(int count, boolean inStock) {
        boolean[] beans = new boolean[count];
        Arrays.fill(beans, inStock);
        return beans;
    }

    @Test
    public void thePeerReachesTheChallengerThroughTheSharedLink() throws Exception {
        challengerConnected();
        assertEquals(WebRtcInterface.ClientType.CHALLENGER, WebRtcInterface.getClientType());
    }

    @Test
    public void theChallengeLinkOpensTheAcceptorWhichConnects() {
        acceptorConnected();
    }

    @Test
    public void spinOutAndResetAreAppliedOnTheOtherSide() throws Exception {
        challengerConnected();
        WebRtcInterface.addListener(appAcks);
        // The spinner is read straight from the fragment's field so its model can be checked.
        Spinner spinner = ((MultiplayerSpinnerFragment) shownFragment()).spinner;
        int count = spinner.getFlavorCount();

        // OUT, Reset and spin here reach the peer.
        int flavor = spinner.getFlavorIndex();
        // OUT must clear the current flavour in the sent stock, and Reset must restore it.
        tapAndSync(R.id.spinner_out_button, state -> !bean(state, flavor));
        tapAndSync(R.id.spinner_reset_flavors, state -> bean(state, flavor));
        tapAndSync(R.id.spinner_button, state -> state.optBoolean("spinning")
                && state.optInt("target_angle2") == spinner.getTargetAngleInt());

        // The peer's spin, OUT and Reset are applied here.
        int other = (spinner.getTargetAngleInt() + 90000) % 360000;
        sendState(other, true, stock(count, true));
        assertEquals(other, spinner.getTargetAngleInt());
        boolean[] oneOut = stock(count, true);
        // Index 2 is marked out while index 1 is left in, to show that only the named flavour
        // changes.
        oneOut[2] = false;
        sendState(other, false, oneOut);
        assertFalse(spinner.isFlavorInStock(2));
        assertTrue(spinner.isFlavorInStock(1));
        sendState(other, false, stock(count, true));
        assertTrue(spinner.isFlavorInStock(2));

        // Once the peer has marked every flavour out, a spin here has nothing to land on.
        sendState(other, false, stock(count, false));
        assertTrue(spinner.isAllFlavorsExhausted());
        // With every flavour out, a spin here leaves the peer's target angle unchanged.
        tap(R.id.spinner_button);
        assertEquals(other, spinner.getTargetAngleInt());
    }

    @Test
    public void theChallengerKeepsItsStateAgainstAConflictingOne() throws Exception {
        challengerConnected();
        Spinner spinner = ((MultiplayerSpinnerFragment) shownFragment()).spinner;
        // The peer has not acknowledged this OUT yet when it sends its own state, which has not seen it.
        peerEvents.acknowledge = false;
        int flavor = spinner.getFlavorIndex();
        tap(R.id.spinner_out_button);
        waitForState(0, state -> !bean(state, flavor));
        // Mark taken after the app's first OUT state, so the wait below needs a later state.
        int messages = peerEvents.messages.size();
        sendState(spinner.getTargetAngleInt(), false, stock(spinner.getFlavorCount(), true));
        // The challenger keeps its own OUT against the peer's full stock.
        assertFalse(spinner.isFlavorInStock(flavor));
        // It then sends its state again with the flavour still out.
        waitForState(messages, state -> !bean(state, flavor));
    }

    @Test
    public void theAcceptorTakesTheChallengersStockAgainstAConflictingOne() throws Exception {
        acceptorConnected();
        Spinner spinner = ((MultiplayerSpinnerFragment) shownFragment()).spinner;
        // As in the challenger's case, but here the other side's stock wins, and the buttons show it.
        peerEvents.acknowledge = false;
        int flavor = spinner.getFlavorIndex();
        tap(R.id.spinner_out_button);
        waitForState(0, state -> !bean(state, flavor));
        sendState(spinner.getTargetAngleInt(), false, stock(spinner.getFlavorCount(), true));
        // The acceptor gives way instead, and the flavour is back in stock.
        assertTrue(spinner.isFlavorInStock(flavor));
        assertTrue(activity.findViewById(R.id.spinner_out_button).isEnabled());
        // Reset is hidden because no flavour is out any more.
        assertEquals(View.GONE, activity.findViewById(R.id.spinner_reset_flavors).getVisibility());
    }

    @Test
    public void cameraButtonSavesAStillOfTheOtherPlayerAndShareSendsOne() {
        acceptorConnected();
        WebRtcInterface.addCaptureListener(captures);
        // Several frames must arrive first, so the capture has a rendered frame to take.
        waitForRemoteFrames(5);

        View flash = activity.findViewById(R.id.spinner_camera_flash);
        // performClick without idling checks the flash before any posted work runs.
        activity.findViewById(R.id.spinner_button_camera_capture).performClick();
        assertEquals(View.VISIBLE, flash.getVisibility());
        waitFor(() -> captures.frameFile != null);
        File still = new File(captures.frameFile);
        // The still is saved under the public Pictures directory, in the app's image_directory.
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                activity.getString(R.string.image_directory)), still.getParentFile());
        assertNotNull(BitmapFactory.decodeFile(still.getPath()));
        // The saved file must also be indexed in MediaStore, matched by its DATA path, as a PNG.
        try (Cursor row = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.Media.MIME_TYPE}, MediaStore.Images.Media.DATA + " = ?",
                new String[] {still.getPath()}, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("image/png", row.getString(0));
        }
        assertTrue(activity.findViewById(R.id.spinner_button_camera_capture).isEnabled());
        // A plain capture starts no activity, unlike Share below.
        assertNull(shadowOf(activity).peekNextStartedActivity());

        captures.frameFile = null;
        tap(R.id.spinner_button_share);
        // Share captures its own still and then starts a chooser, so both are awaited.
        waitFor(() -> captures.frameFile != null && shadowOf(activity).peekNextStartedActivity() != null);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream URI goes through the app's FileProvider authority, not a file path.
        assertEquals(activity.getString(R.string.file_provider_authority), stream.getAuthority());
        File shared = new File(captures.frameFile);
        try (Cursor file = activity.getContentResolver().query(stream, null, null, null, null)) {
            assertTrue(file.moveToFirst());
            // The provider must report the captured file's name and byte length.
            assertEquals(shared.getName(), file.getString(file.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            assertEquals(shared.length(), file.getLong(file.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void videoButtonSavesAGifOfTheOtherPlayer() {
        acceptorConnected();
        WebRtcInterface.addCaptureListener(captures);
        waitForRemoteFrames(5);

        tap(R.id.spinner_button_video_capture);
        // The peer pauses its video while the GIF is made.
        peer.onPauseVideo();
        assertEquals(activity.getString(R.string.start_animated_gif_save), ShadowToast.getTextOfLatestToast());
        // The video button stays disabled until the capture completes.
        assertFalse(activity.findViewById(R.id.spinner_button_video_capture).isEnabled());
        waitFor(() -> captures.videoComplete);
        assertTrue(activity.findViewById(R.id.spinner_button_video_capture).isEnabled());
        // A GIF row in MediaStore is looked up, and more than one decoded frame shows the file is
        // animated.
        try (Cursor row = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.Media.DATA}, MediaStore.Images.Media.MIME_TYPE + " = ?",
                new String[] {"image/gif"}, null)) {
            assertTrue(row.moveToFirst());
            GifDecoder gif = new GifDecoder();
            assertTrue(gif.load(row.getString(0)));
            assertTrue(gif.frameNum() > 1);
        }

        // The other player's video, paused while the GIF was made, comes back: a still of its first frame.
        Object last = remoteFrame();
        peer.onResumeVideo();
        waitFor(() -> remoteFrame() != last);
        activity.findViewById(R.id.spinner_button_camera_capture).performClick();
        waitFor(() -> captures.frameFile != null);
        assertTrue(new File(captures.frameFile).length() > 0);
    }

    @Test
    public void aGifFinishedWhilePausedLeavesTheCaptureButtonsEnabled() {
        acceptorConnected();
        waitForRemoteFrames(5);
        // The GIF is done while the game is in the background, where the fragment hears nothing of it.
        tap(R.id.spinner_button_video_capture);
        // The GIF finishes while the activity is paused, so the fragment gets no completion
        // callback.
        controller.pause();
        // isCaptureInProgress is read from WebRtcInterface directly, since nothing in the paused
        // fragment reports the end.
        waitFor(() -> !WebRtcInterface.isCaptureInProgress());
        controller.resume();
        // On resume all three capture buttons must be enabled again, even though no completion was
        // received.
        assertTrue(activity.findViewById(R.id.spinner_button_video_capture).isEnabled());
        assertTrue(activity.findViewById(R.id.spinner_button_camera_capture).isEnabled());
        assertTrue(activity.findViewById(R.id.spinner_button_share).isEnabled());
    }

    @Test
    public void backAsksBeforeQuittingAndQuittingEndsThePeersGame() throws Exception {
        challengerConnected();
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.dialog_quit), shadowOf(dialog).getMessage().toString());
        // Confirming the dialog leaves the game screen, and the peer must then be told the game is
        // over.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shownFragment() instanceof MultiplayerSpinnerFragment);
        waitFor(() -> peerEvents.disconnected);
    }

    @Test
    public void thePeerLeavingEndsTheGame() {
        acceptorConnected();
        peer.onDestroy();
        // The peer is cleared so that stop() does not destroy it a second time.
        peer = null;
        // The game-end dialog appears after the peer has gone, so the test polls for it.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.dialog_game_end), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shownFragment() instanceof MultiplayerSpinnerFragment);
    }

    @Test
    public void aLinkToAnUnknownGameShowsNoGame() {
        // No call with this id exists on the server, so matchmaking for the acceptor finds no
        // game.
        startApp(new Intent(Intent.ACTION_VIEW, Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.share_url)
                + "/no-such-game")));
        allowPermissions();
        tap(R.id.title_me_button_image);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(activity.getString(R.string.dialog_no_game),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
