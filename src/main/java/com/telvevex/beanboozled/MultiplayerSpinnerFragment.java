/*
 * Runs a two-player spinner screen on top of SpinnerFragment. It connects to a peer through
 * WebRtcInterface, shows the remote and local video, and keeps the spinner angle and flavor stock
 * in step by exchanging text data messages. The connection starts only once both onGlobalLayout
 * and onEglContextReady have run. Local changes call sendGameState, which resends a JSON state
 * every 500 ms until the peer answers "state_ack". Incoming "state:" messages are merged in
 * processGameState, and on a conflict the Challenger's values win. Saved instance state keeps the
 * pending-send flag, the game-over flags and the game states, so a recreated fragment resumes the
 * resend loop or shows its end dialog again.
 */
package com.telvevex.beanboozled;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.telvevex.beanboozled.capture.CaptureListener;
import com.telvevex.beanboozled.net.WebRtcInterface;
import com.telvevex.beanboozled.ui.SpinnerRenderer;
import com.telvevex.beanboozled.ui.VideoSurfaceView;
import com.telvevex.beanboozled.util.Log;

import java.io.File;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.MediaStream;

/**
 * Registers itself as spinner listener, WebRtcInterface listener and capture listener; the
 * WebRtcInterface registrations are added in onResume and dropped in onPause and onDestroy.
 */
public class MultiplayerSpinnerFragment extends SpinnerFragment implements Spinner.SpinnerListener, WebRtcInterface.Listener, CaptureListener {

	/**
	 * Public/Protected Static Members
	 */
	public static final String TAG = "Spinner";
	/**
	 * These flags gate the Log.v calls below; with all of them true, every lifecycle and
	 * multiplayer trace is logged.
	 */
	public static final boolean VERBOSE_LIFECYCLE = true;
	public static final boolean VERBOSE_ALL = true;
	public static final boolean VERBOSE_MULTIPLAYER = true;
	public static final boolean VERBOSE_SCREENSHOT = true;

	/**
	 * Private Static Members
	 */
	private static final String SAVE_CHALLENGER_ID = "SaveChallengerID";
	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate and onActivityCreated;
	 * SAVE_GAME_STATE_OUTSTANDING_COUNT holds the outstandingState boolean.
	 */
	private static final String SAVE_REQUEST_SHARE = "SaveRequestShare";
	private static final String SAVE_GAME_STATE_CURRENT = "SaveGameStateCurrent";
	private static final String SAVE_GAME_STATE_LAST = "SaveGameStateLast";
	private static final String SAVE_GAME_STATE_OUTSTANDING_COUNT = "SaveGameStateOutstandingCount";
	private static final String SAVE_GAME_OVER_NO_GAME = "SaveGameOverNoGame";
	private static final String SAVE_GAME_OVER_INCOMPATIBLE = "SaveGameOverIncompatible";
	private static final String SAVE_GAME_OVER_DISCONNECTED = "SaveGameOverDisconnected";

	/**
	 * Argument keys filled by the factory methods; the client type travels as an enum ordinal and
	 * is mapped back with fromOrdinal in onCreate.
	 */
	private static final String ARGS_CLIENT_TYPE_KEY = "client_type";
	private static final int ARGS_CLIENT_TYPE_DEFAULT = WebRtcInterface.ClientType.NONE.ordinal();
	private static final String ARGS_CHALLENGER_ID_KEY = "challenger_id";
	/**
	 * With no challenger id in the arguments, challengerId stays null, which shareChallenge treats
	 * as no id.
	 */
	private static final String ARGS_CHALLENGER_ID_DEFAULT = null;

	/**
	 * onGlobalLayout multiplies the free space next to the video by this factor to size the arrow;
	 * for 700 px of space the arrow is 1000 px and overflows by 300 px.
	 */
	private static final float ARROW_SCALE_FACTOR = 1.4285715f;
	private static final float ARROW_VIDEO_OVERFLOW_PCT = 0.30f;

	/**
	 * Sent as "version" in each game state; processGameState reads "target_angle2" when the
	 * version is at least 2, and otherwise derives the angle from "target_angle".
	 */
	private static final int GAME_STATE_VERSION = 2;

	/**
	 * Fractions of the computed arrow size used to place the bean view: the left and right offsets
	 * apply in landscape, the top and bottom offsets in portrait.
	 */
	private static final float BEANVIEW_ARROW_PCT = 0.70f;
	private static final float BEANVIEW_LEFT_MARGIN_OFFSET_PCT = 0.15f;
	private static final float BEANVIEW_RIGHT_MARGIN_OFFSET_PCT = 0.25f;
	private static final float BEANVIEW_TOP_MARGIN_OFFSET_PCT = 0.25f;
	private static final float BEANVIEW_BOTTOM_MARGIN_OFFSET_PCT = 0.35f;

	/**
	 * Request code passed to startActivityForResult when the challenge share chooser is opened.
	 */
	private static final int VIDEO_CALL_SENT = 666;

	/**
	 * Private Members
	 */
	private View connectingDialog;
	private View shareView;
	private TextView connectingMessage;
	private VideoSurfaceView videoSurface;
	private VideoSurfaceView localVideoSurface;
	private ImageView screenshotImage;
	private View screenshotButton;
	private View shareScreenshotButton;
	private View videoCaptureButton;
	private View cameraFlash;
	/**
	 * Created on the main looper in onActivityCreated; sendGameState posts to it, so a state send
	 * needs onActivityCreated to have run first.
	 */
	private Handler gameStateHandler;
	/**
	 * The connection starts only when this flag and eglContextReady are both true, whichever
	 * becomes true last.
	 */
	private boolean layoutReady = false;
	private WebRtcInterface.ClientType clientType = WebRtcInterface.ClientType.NONE;
	private String challengerId = null;
	/**
	 * Set in onSaveInstanceState and cleared in onResume; while it is true, onDestroy leaves the
	 * WebRtcInterface client alive so a recreated fragment can keep using it.
	 */
	private boolean persistWebRtcClient = false;
	private boolean eglContextReady = false;
	/**
	 * Set by the share button and consumed in onFrameCaptureComplete, which opens the share sheet
	 * only when it is true.
	 */
	private boolean requestShare = false;
	private MediaPlayer cameraSound = null;
	/**
	 * True while a sent game state has not been acknowledged; it keeps gameStateRunnable
	 * rescheduling and makes processGameState merge rather than overwrite.
	 */
	private boolean outstandingState = false;
	/**
	 * The last state both sides agreed on; processGameState compares flavor stock against it to
	 * tell which side changed a flavor.
	 */
	private JSONObject lastGameState = null;
	private boolean gameOverNoGame = false;
	private boolean gameOverIncompatible = false;
	private boolean gameOverDisconnected = false;
	/**
	 * Guarded by the fragment's monitor so only the first confirmed dialog pops the back stack.
	 */
	private boolean exiting = false;
	/**
	 * Resend loop for an unacknowledged state. Each run sends a fresh snapshot only while the peer
	 * is connected, yet reschedules itself every 500 ms regardless, so it waits out a brief drop.
	 */
	private Runnable gameStateRunnable = new Runnable() {
		@Override
		public void run() {
			// The loop ends when "state_ack" or onDestroy clears outstandingState, because the
			// next run then skips the repost.
			if (outstandingState) {
				if (WebRtcInterface.getClientState() == WebRtcInterface.ClientState.PEER_CONNECTED) {
					JSONObject gameState = createGameState();
					if (null != gameState)
						WebRtcInterface.sendDataMessage("state:" + gameState.toString());
				}
				gameStateHandler.postDelayed(this, 500);
			}
		}
	};

	/**
	 * Factory Methods
	 */
	public static MultiplayerSpinnerFragment newChallengerInstance() {
		if (VERBOSE_LIFECYCLE)
			Log.v(VersionDefinition.TAG, "MultiplayerSpinnerFragment.newChallengerInstance()");
		MultiplayerSpinnerFragment result = new MultiplayerSpinnerFragment();
		Bundle args = new Bundle();
		// The client type is stored as an ordinal; a challenger needs no id because the server
		// supplies one through onCallReady.
		args.putInt(ARGS_CLIENT_TYPE_KEY, WebRtcInterface.ClientType.CHALLENGER.ordinal());
		result.setArguments(args);

		return result;
	}

	/**
	 * Builds an acceptor whose challenger id is later passed to WebRtcInterface.acceptChallenge by
	 * onStartConnection.
	 */
	public static MultiplayerSpinnerFragment newAcceptorInstance(String challengerId) {
		if (VERBOSE_LIFECYCLE)
			Log.v(VersionDefinition.TAG, "MultiplayerSpinnerFragment.newAcceptorInstance( challengerId = " + challengerId + " )");
		MultiplayerSpinnerFragment result = new MultiplayerSpinnerFragment();
		Bundle args = new Bundle();
		args.putInt(ARGS_CLIENT_TYPE_KEY, WebRtcInterface.ClientType.ACCEPTOR.ordinal());
		args.putString(ARGS_CHALLENGER_ID_KEY, challengerId);
		result.setArguments(args);

		return result;
	}

	/**
	 * Fragment Lifecycle Overrides
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (VERBOSE_LIFECYCLE)
			Log.v(VersionDefinition.TAG, "MultiplayerSpinnerFragment.onCreate()");
		super.onCreate(savedInstanceState);
		WebRtcInterface.setWatermarkResID(R.drawable.watermark);
		Bundle args = getArguments();
		if (null != args) {
			clientType = WebRtcInterface.ClientType.fromOrdinal(args.getInt(ARGS_CLIENT_TYPE_KEY, ARGS_CLIENT_TYPE_DEFAULT));
			challengerId = args.getString(ARGS_CHALLENGER_ID_KEY, ARGS_CHALLENGER_ID_DEFAULT);
		}
		// A saved id overrides the argument id. onSaveInstanceState stores null as "", so a
		// restored id may be "", which shareChallenge's isEmpty check treats the same as null.
		if (null != savedInstanceState) {
			challengerId = savedInstanceState.getString(SAVE_CHALLENGER_ID);
			requestShare = savedInstanceState.getBoolean(SAVE_REQUEST_SHARE, false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (VERBOSE_LIFECYCLE)
			Log.v(VersionDefinition.TAG, "MultiplayerSpinnerFragment.onCreateView()");
		// layoutResId and spinnerConfiguration are assigned before super.onCreateView is called;
		// if it returns null, none of the views below are looked up.
		if (Editions.isMinionsEditionCurrent(getActivity()))
			layoutResId = R.layout.fragment_multiplayer_spinner_minions;
		else if (Editions.isFiery5EditionCurrent(getActivity()))
			layoutResId = R.layout.fragment_multiplayer_spinner_f5;
		else
			layoutResId = R.layout.fragment_multiplayer_spinner;
		spinnerConfiguration = SpinnerRenderer.Configuration.MULTIPLAYER;
		View inflatedView = super.onCreateView(inflater, container, savedInstanceState);
		if (null != inflatedView) {
			// Matched by removeSpinnerListener in onDestroy.
			spinner.addSpinnerListener(this);

			connectingDialog = inflatedView.findViewById(R.id.spinner_connecting_layout);
			connectingMessage = (TextView) inflatedView.findViewById(R.id.connecting_progressbar_message);
			shareView = inflatedView.findViewById(R.id.connectin_progressbar_share);
			View shareButton = inflatedView.findViewById(R.id.connecting_progressbar_share_button);
			shareButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					shareChallenge();
				}
			});
			videoSurface = (VideoSurfaceView) inflatedView.findViewById(R.id.spinner_video_surface);
			localVideoSurface = (VideoSurfaceView) inflatedView.findViewById(R.id.spinner_local_video_surface);
			// Both video surfaces go to WebRtcInterface here and are released again in
			// onDestroyView.
			WebRtcInterface.onCreateVideoSurfaces(localVideoSurface, videoSurface);
			screenshotImage = (ImageView) inflatedView.findViewById(R.id.spinner_screenshot);
			screenshotButton = inflatedView.findViewById(R.id.spinner_button_camera_capture);
			screenshotButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The capture runs only if write-storage permission is already granted;
					// otherwise the click does nothing and no permission is requested.
					if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
							== PackageManager.PERMISSION_GRANTED) {
						// Cleared so onFrameCaptureComplete just saves the frame without opening a
						// share sheet.
						requestShare = false;
						WebRtcInterface.captureFrame(getActivity());
						// cameraFlash is assigned at the end of this method, before any click can
						// run. If the layout lacks that view, both the flash and the shutter sound
						// are skipped.
						if (null != cameraFlash) {
							AnimatorSet animator = (AnimatorSet) AnimatorInflater.loadAnimator(getActivity(),
									R.animator.camera_flash);
							// ArgbEvaluator is set on every ObjectAnimator child so that colour
							// values animate between colours rather than as plain integers.
							for (Animator anim : animator.getChildAnimations()) {
								if (anim instanceof ObjectAnimator) {
									((ObjectAnimator) anim).setEvaluator(new ArgbEvaluator());
								}
							}
							animator.setTarget(cameraFlash);
							animator.addListener(new Animator.AnimatorListener() {
								@Override
								public void onAnimationStart(Animator animator) {
								}

								@Override
								public void onAnimationEnd(Animator animator) {
									// The flash view is hidden on both end and cancel, so it never
									// stays visible.
									cameraFlash.setVisibility(View.GONE);
								}

								@Override
								public void onAnimationCancel(Animator animator) {
									cameraFlash.setVisibility(View.GONE);
								}

								@Override
								public void onAnimationRepeat(Animator animator) {
								}
							});
							cameraFlash.setVisibility(View.VISIBLE);
							animator.start();
							// The shutter rewinds and starts only when it is not already playing;
							// exceptions from the player are swallowed so a player in a bad state
							// cannot break the click.
							if (null != cameraSound && !cameraSound.isPlaying()) {
								try {
									cameraSound.seekTo(0);
								} catch (Exception e) {
								}
								try {
									cameraSound.start();
								} catch (Exception e) {
								}
							}
						}
					}
				}
			});
			shareScreenshotButton = inflatedView.findViewById(R.id.spinner_button_share);
			shareScreenshotButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
							== PackageManager.PERMISSION_GRANTED) {
						// Same capture and flash as the screenshot button, but the flag makes the
						// completed capture open a share chooser.
						requestShare = true;
						WebRtcInterface.captureFrame(getActivity());
						if (null != cameraFlash) {
							AnimatorSet animator = (AnimatorSet) AnimatorInflater.loadAnimator(getActivity(),
									R.animator.camera_flash);
							for (Animator anim : animator.getChildAnimations()) {
								if (anim instanceof ObjectAnimator) {
									((ObjectAnimator) anim).setEvaluator(new ArgbEvaluator());
								}
							}
							animator.setTarget(cameraFlash);
							animator.addListener(new Animator.AnimatorListener() {
								@Override
								public void onAnimationStart(Animator animator) {
								}

								@Override
								public void onAnimationEnd(Animator animator) {
									cameraFlash.setVisibility(View.GONE);
								}

								@Override
								public void onAnimationCancel(Animator animator) {
									cameraFlash.setVisibility(View.GONE);
								}

								@Override
								public void onAnimationRepeat(Animator animator) {
								}
							});
							cameraFlash.setVisibility(View.VISIBLE);
							animator.start();
							if (null != cameraSound && !cameraSound.isPlaying()) {
								try {
									cameraSound.seekTo(0);
								} catch (Exception e) {
								}
								try {
									cameraSound.start();
								} catch (Exception e) {
								}
							}
						}
					}
				}
			});
			ImageView cameraSwapButton = (ImageView) inflatedView.findViewById(R.id.spinner_button_camera_swap);
			CameraEnumerator enumerator;
			// Uses Camera2Enumerator when the device supports it, otherwise Camera1Enumerator. The
			// swap button is enabled only for more than one camera, so a device reporting one name
			// gets a disabled button with no listener.
			if (Camera2Enumerator.isSupported(getActivity())) {
				enumerator = new Camera2Enumerator(getActivity());
			} else {
				enumerator = new Camera1Enumerator(false);
			}
			int deviceCount = enumerator.getDeviceNames().length;
			if (deviceCount > 1) {
				cameraSwapButton.setEnabled(true);
				cameraSwapButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (VERBOSE_ALL)
							Log.v(VersionDefinition.TAG, "Swapping cameras");
						WebRtcInterface.swapCameras();
					}
				});
			} else {
				cameraSwapButton.setEnabled(false);
			}
			videoCaptureButton = inflatedView.findViewById(R.id.spinner_button_video_capture);
			videoCaptureButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Video capture needs the same storage permission; without it the click does
					// nothing.
					if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
							== PackageManager.PERMISSION_GRANTED) {
						WebRtcInterface.captureVideo(getActivity());
					}
				}
			});
			cameraFlash = inflatedView.findViewById(R.id.spinner_camera_flash);
		}

		return inflatedView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		if (VERBOSE_LIFECYCLE)
			Log.v(VersionDefinition.TAG, "MultiplayerSpinnerFragment.onActivityCreated()");
		super.onActivityCreated(savedInstanceState);
		// The handler uses the main looper, so gameStateRunnable always runs on the UI thread.
		gameStateHandler = new Handler(getActivity().getMainLooper());
		if (null != savedInstanceState) {
			outstandingState = savedInstanceState.getBoolean(SAVE_GAME_STATE_OUTSTANDING_COUNT, false);
			String jStrGameStateCurrent = savedInstanceState.getString(SAVE_GAME_STATE_CURRENT, "");
			if (!TextUtils.isEmpty(jStrGameStateCurrent)) {
				try {
					JSONObject gameState = new JSONObject(jStrGameStateCurrent);
					// The saved string is bare JSON from createGameState, so the JSONObject
					// overload is used; isRecovering set to true applies the state directly and
					// sends no "state_ack".
					processGameState(gameState, true);
				} catch (Exception e) {
					// Do Nothing
				}
			}

			String jStrGameStateLast = savedInstanceState.getString(SAVE_GAME_STATE_LAST, "");
			if (!TextUtils.isEmpty(jStrGameStateLast)) {
				try {
					lastGameState = new JSONObject(jStrGameStateLast);
				} catch (Exception e) {
					lastGameState = null;
				}
			}

			// At most one game-over handler replays, which shows its dialog again; the resend loop
			// restarts only when no game-over flag was saved.
			if (savedInstanceState.getBoolean(SAVE_GAME_OVER_NO_GAME, false))
				onNoGameFound();
			else if (savedInstanceState.getBoolean(SAVE_GAME_OVER_INCOMPATIBLE, false))
				onSessionDescriptionFailed();
			else if (savedInstanceState.getBoolean(SAVE_GAME_OVER_DISCONNECTED, false))
				onDisconnected();
			else if (outstandingState) {
				gameStateHandler.postDelayed(gameStateRunnable, 500);
			}
		} else {
			// On a fresh start the initial spinner state becomes the baseline for later flavor
			// merges.
			lastGameState = createGameState();
		}
		if (null == cameraSound) {
			// MediaPlayer.create can return null, which is why every later use of cameraSound
			// checks for null.
			cameraSound = MediaPlayer.create(getActivity().getApplicationContext(), R.raw.shutter);
			if (null != cameraSound) {
				cameraSound.setVolume(0.5f, 0.5f);
			}
		}
	}

	@Override
	protected void onGlobalLayout() {
		if (VERBOSE_LIFECYCLE)
			Log.v(VersionDefinition.TAG, "MultiplayerSpinnerFragment.onGlobalLayout()");
		int orientation = getActivity().getResources().getConfiguration().orientation;
		int spinnerAreaWidth = spinnerArea.getWidth();
		int spinnerAreaHeight = spinnerArea.getHeight();
		WebRtcInterface.setVideoSize(videoSurface.getWidth(), videoSurface.getHeight());
		// TODO: Better heuristic
		if (Configuration.ORIENTATION_PORTRAIT == orientation) {
			// In portrait the spinner size is the smaller of the area width and twice its height;
			// with a 1000x800 area, spinnerSize is 1000, videoSize 500 and videoTopMargin 40.
			int spinnerSize = Math.min(spinnerAreaWidth, spinnerAreaHeight * 2);
			int videoSize = spinnerSize / 2;
			int videoTopMargin = Math.round(spinnerSize * 0.04f);
			// Set Arrow top margin and bottom margin to match video, override onscreen button spacer defined in layout
			View parentView = getView();
			if (null != parentView) {
				int parentHeight = parentView.getHeight();
				int parentWidth = parentView.getWidth();
				int videoSurfaceHeight = videoSurface.getHeight();
				// Worked through: internal margin 460; a 1900 px parent with a 740 px video gives
				// 700 px of space, a 1000 px arrow, 300 px overflow and a new top margin of 440.
				int videoSurfaceInternalMargin = videoSize - videoTopMargin;
				int videoSurfaceVerticalSpace = parentHeight - videoSurfaceHeight - videoSurfaceInternalMargin;
				int arrowSize = Math.round(videoSurfaceVerticalSpace * ARROW_SCALE_FACTOR);
				int arrowOverflow = arrowSize - videoSurfaceVerticalSpace;
				View arrow = parentView.findViewById(R.id.spinner_arrow);
				int newTopMargin = videoSurfaceHeight - arrowOverflow;
				if (null != arrow) {
					ViewGroup.MarginLayoutParams lparams = (ViewGroup.MarginLayoutParams) arrow.getLayoutParams();
					lparams.setMargins(lparams.leftMargin, newTopMargin, lparams.rightMargin, videoSurfaceInternalMargin);
					arrow.requestLayout();
				}
				// Continuing the example, beanMargin is 700; a 1080 px wide parent gives 190 px
				// side margins, a bottom margin of 460+350=810 and a top margin of 440-250=190.
				int beanMargin = Math.round(arrowSize * BEANVIEW_ARROW_PCT);
				int beanLeftMargin = (parentWidth - beanMargin) / 2;
				// Scale the bean view to 70% of the arrow height
				int beanBottomMargin = videoSurfaceInternalMargin + Math.round(arrowSize * BEANVIEW_BOTTOM_MARGIN_OFFSET_PCT);
				// TODO: Better positioning
				int beanTopMargin = newTopMargin - Math.round(arrowSize * BEANVIEW_TOP_MARGIN_OFFSET_PCT);
				if (null != beanView) {
					ViewGroup.MarginLayoutParams lparams = (ViewGroup.MarginLayoutParams) beanView.getLayoutParams();
					lparams.setMargins(beanLeftMargin, beanTopMargin, beanLeftMargin, beanBottomMargin);
					beanView.setTextSize(getResources().getDimension(R.dimen.__beanview_text_size_multiplayer));
					beanView.requestLayout();
				}
			}
		} else if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
			// Landscape mirrors the portrait math on the other axis: the arrow's left margin
			// overlaps the video by the overflow and its right margin equals the internal margin.
			int spinnerSize = Math.min(spinnerAreaWidth * 2, spinnerAreaHeight);
			int videoSize = spinnerSize / 2;
			int videoLeftMargin = Math.round(spinnerSize * 0.04f);
			// Set Arrow left margin and right margin to match video
			View parentView = getView();
			if (null != parentView) {
				int parentHeight = parentView.getHeight();
				int parentWidth = parentView.getWidth();
				int videoSurfaceWidth = videoSurface.getWidth();
				int videoSurfaceInternalMargin = videoSize - videoLeftMargin;
				int videoSurfaceHorizontalSpace = parentWidth - videoSurfaceWidth - videoSurfaceInternalMargin;
				int arrowSize = Math.round(videoSurfaceHorizontalSpace * ARROW_SCALE_FACTOR);
				int arrowOverflow = arrowSize - videoSurfaceHorizontalSpace;
				View arrow = parentView.findViewById(R.id.spinner_arrow);
				int newLeftMargin = videoSurfaceWidth - arrowOverflow;
				if (null != arrow) {
					ViewGroup.MarginLayoutParams lparams = (ViewGroup.MarginLayoutParams) arrow.getLayoutParams();
					lparams.setMargins(newLeftMargin, lparams.topMargin, videoSurfaceInternalMargin, lparams.bottomMargin);
					arrow.requestLayout();
				}
				// The bean view is centred vertically with equal top and bottom margins; its right
				// margin adds 25% and its left subtracts 15% of the arrow size.
				int beanMargin = Math.round(arrowSize * BEANVIEW_ARROW_PCT);
				int beanTopMargin = (parentHeight - beanMargin) / 2;
				// Scale the bean view to 70% of the arrow height
				int beanRightMargin = videoSurfaceInternalMargin + Math.round(arrowSize * BEANVIEW_RIGHT_MARGIN_OFFSET_PCT);
				// TODO: Better positioning
				int beanLeftMargin = newLeftMargin - Math.round(arrowSize * BEANVIEW_LEFT_MARGIN_OFFSET_PCT);
				if (null != beanView) {
					ViewGroup.MarginLayoutParams lparams = (ViewGroup.MarginLayoutParams) beanView.getLayoutParams();
					lparams.setMargins(beanLeftMargin, beanTopMargin, beanRightMargin, beanTopMargin);
					beanView.setTextSize(getResources().getDimension(R.dimen.__beanview_text_size_multiplayer));
					beanView.requestLayout();
				}
			}
		}
		// Set for any orientation, even when neither branch ran; onGlobalLayout can run again, and
		// onStartConnection acts only while the client state is NONE.
		layoutReady = true;

		if (layoutReady && eglContextReady) {
			onStartConnection();
		}
	}

	@Override
	public void onPause() {
		if (VERBOSE_LIFECYCLE)
			Log.v(VersionDefinition.TAG, "MultiplayerSpinnerFragment.onPause()");
		// Listeners are removed while paused, so WebRtcInterface and capture callbacks don't reach
		// this fragment until onResume adds them back.
		WebRtcInterface.onPauseVideo();
		WebRtcInterface.removeListener(this);
		WebRtcInterface.removeCaptureListener(this);
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		if (VERBOSE_LIFECYCLE)
			Log.v(VersionDefinition.TAG, "MultiplayerSpinnerFragment.onDestroyView()");
		WebRtcInterface.onDestroyVideoSurface();
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		if (VERBOSE_LIFECYCLE)
			Log.v(VersionDefinition.TAG, "MultiplayerSpinnerFragment.onResume()");
		super.onResume();
		WebRtcInterface.addListener(this);
		WebRtcInterface.addCaptureListener(this);
		WebRtcInterface.onResumeVideo();
		// The fragment resumed after a possible save, so a later real destroy should tear the
		// client down again.
		persistWebRtcClient = false;
		// The capture listener is removed while paused, so the buttons are set here: disabled while
		// a capture still runs, enabled once none does.
		boolean captureIdle = !WebRtcInterface.isCaptureInProgress();
		shareScreenshotButton.setEnabled(captureIdle);
		screenshotButton.setEnabled(captureIdle);
		videoCaptureButton.setEnabled(captureIdle);
		// Refreshes the connecting dialog for any state change missed while the listener was
		// removed.
		updateMultiplayerUi();
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
		if (VERBOSE_LIFECYCLE)
	        Log.v(VersionDefinition.TAG, "MultiplayerSpinnerFragment.onSaveInstanceState()");
		// Marks the WebRtcInterface client to survive the coming onDestroy unless onResume clears
		// this flag first.
		persistWebRtcClient = true;
	    super.onSaveInstanceState(outState);
	    // Null is stored as "" so the key always exists; onCreate then restores "", not null.
	    outState.putString(SAVE_CHALLENGER_ID, (null != challengerId ? challengerId : ""));
	    outState.putBoolean(SAVE_REQUEST_SHARE, requestShare);
	    outState.putBoolean(SAVE_GAME_STATE_OUTSTANDING_COUNT, outstandingState);
	    outState.putBoolean(SAVE_GAME_OVER_NO_GAME, gameOverNoGame);
	    outState.putBoolean(SAVE_GAME_OVER_INCOMPATIBLE, gameOverIncompatible);
	    outState.putBoolean(SAVE_GAME_OVER_DISCONNECTED, gameOverDisconnected);
	    // The current snapshot is saved separately from lastGameState so recovery can rebuild the
	    // spinner and still merge later changes against the agreed baseline.
	    try {
		    JSONObject gameState = createGameState();
		    if (null != gameState) {
			    outState.putString(SAVE_GAME_STATE_CURRENT, gameState.toString());
		    }
	    } catch (Exception e) {
		    // Do Nothing
	    }
	    if (null != lastGameState) {
		    try {
			    outState.putString(SAVE_GAME_STATE_LAST, lastGameState.toString());
		    } catch (Exception e) {
				// Do Nothing
		    }
	    }
    }

	@Override
	public void onDestroy() {
		if (VERBOSE_LIFECYCLE)
			Log.v(VersionDefinition.TAG, "MultiplayerSpinnerFragment.onDestroy()");
		// Clearing the flag and removing the callback both stop the resend loop, whether a run is
		// pending or about to repost.
		outstandingState = false;
		if (null != gameStateHandler) {
			gameStateHandler.removeCallbacks(gameStateRunnable);
		}
		spinner.removeSpinnerListener(this);
		WebRtcInterface.removeListener(this);
		WebRtcInterface.removeCaptureListener(this);
		// The client is destroyed only when no save happened since the last resume, such as a
		// back-press exit.
		if (!persistWebRtcClient) {
			WebRtcInterface.destroy();
		}
		// Reset so the game-over dialogs are not carried into any later state.
		gameOverNoGame = false;
		gameOverIncompatible = false;
		gameOverDisconnected = false;
		if (null != cameraSound) {
			cameraSound.stop();
			cameraSound.release();
			cameraSound = null;
		}
		super.onDestroy();
	}

	private void onStartConnection() {
		if (VERBOSE_LIFECYCLE || VERBOSE_MULTIPLAYER)
			Log.v(VersionDefinition.TAG, "MultiplayerSpinnerFragment.onStartConnection()");
		// Acts only from the NONE client state, so repeated layout or EGL callbacks don't send a
		// second challenge or acceptance; a NONE client type does nothing.
		if (WebRtcInterface.ClientState.NONE == WebRtcInterface.getClientState()) {
			if (WebRtcInterface.ClientType.CHALLENGER == clientType) {
				updateMultiplayerUi();
				WebRtcInterface.sendChallenge();
			}
			if (WebRtcInterface.ClientType.ACCEPTOR == clientType) {
				updateMultiplayerUi();
				WebRtcInterface.acceptChallenge(challengerId);
			}
		}
	}

	/**
	 * Always returns true, consuming the back press; leaving happens only through the dialog's yes
	 * button.
	 */
	public boolean onBackPressed() {
		if (VERBOSE_LIFECYCLE)
			Log.v(VersionDefinition.TAG, "MultiplayerSpinnerFragment.onBackPressed()");
		new AlertDialog.Builder(getActivity())
				.setTitle(R.string.dialog_title)
				.setMessage(R.string.dialog_quit)
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					@SuppressWarnings("deprecation")
					public void onClick(DialogInterface dialog, int whichButton) {
						// Do nothing.
					}
				})
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@SuppressWarnings("deprecation")
					public void onClick(DialogInterface dialog, int whichButton) {
						// The check-and-set on exiting is synchronized so that, of several
						// confirmed dialogs, only the first pops the back stack; an
						// IllegalStateException from popping is ignored.
						boolean doPop = false;
						synchronized (MultiplayerSpinnerFragment.this) {
							if (!exiting) {
								exiting = true;
								doPop = true;
							}
						}
						if (doPop) {
							try {
								getFragmentManager().popBackStack();
							} catch (IllegalStateException ise) {
								// Do Nothing
							}
						}
					}
				})
				.create()
				.show();
		return true;
	}

	/**
	 * WebRtcInterface.Listener Overrides
	 */
	@Override
	public void onCallReady(String callId) {
		if (VERBOSE_MULTIPLAYER)
			Log.v(VersionDefinition.TAG, "MultiplayerSpinnerFragment.onCallReady( callId = " + callId + " )");
		// The call id from the server becomes challengerId so the share message can include it;
		// shareChallenge acts only for a challenger.
		challengerId = callId;
		updateMultiplayerUi();
		shareChallenge();
	}

	@Override
	public void onStatusChanged(String newStatus) {
		if (VERBOSE_MULTIPLAYER)
			Log.v(VersionDefinition.TAG, "MultiplayerSpinnerFragment.onStatusChanged( newStatus = " + newStatus + " )");
	}

	@Override
	public void onAddRemoteStream(MediaStream stream, int position) {
	}

	@Override
	public void onRemoveRemoteStream(int position) {
	}

	@Override
	public void onLocalStream(MediaStream localStream) {
	}

	@Override
	public void onPeerJoined() {
		if (VERBOSE_MULTIPLAYER)
			Log.v(VersionDefinition.TAG, "MultiplayerSpinnerFragment.onPeerJoined()");
		updateMultiplayerUi();
	}

	@Override
	public void onReceiveDataMessage(final String message) {
		if (VERBOSE_MULTIPLAYER)
			Log.v(VersionDefinition.TAG, "MultiplayerSpinnerFragment.onReceiveDataMessage( message = " + message + " )");
		// Messages are either bare commands or "name:value" pairs; any message containing a colon
		// falls through to the split branch, which checks only the part before the first colon.
		if (TextUtils.isEmpty(message)) return;
		else if (TextUtils.equals(message, "connected")) {
			updateMultiplayerUi();
		} else if (TextUtils.equals(message, "connect_ack")) {
			updateMultiplayerUi();
		} else if (TextUtils.equals(message, "resetcolors")) {
			// Clearing all exhausted flavors and resetting the buttons touches views, so it runs
			// on the UI thread.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					spinner.resetFlavors();
					resetFlavorsButton.setVisibility(View.GONE);
					flavorExhaustedButton.setImageResource(Editions.isFiery5EditionCurrent(getActivity()) ?
							R.drawable.f5_button_out_off : R.drawable.button_out_off);
					flavorExhaustedButton.setEnabled(true);
					beanView.setInStock(true);
				}
			});
		} else if (TextUtils.equals(message, "state_ack")) {
			// On acknowledgement the current state becomes the agreed baseline; clearing the flag
			// stops gameStateRunnable at its next tick.
			if (outstandingState) {
				lastGameState = createGameState();
			}
			outstandingState = false;
		} else {
			String splitted[] = message.split(":");
			if (splitted.length > 1) {
				if (TextUtils.equals(splitted[0], "spin")) {
					try {
						// The index must lie within 0 to the flavor count minus one; "spin:3" with
						// 12 flavors spins to flavor 3, and a non-numeric value is swallowed by
						// the catch below.
						final int index = Integer.valueOf(splitted[1]);
						if (index < 0 || index >= spinner.getFlavorCount())
							return;
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The spin sound starts if idle or rewinds if already playing, but
								// only when the spinner is not already spinning.
								if (!spinner.isSpinning() && null != spinnerSound) {
									boolean isPlaying = spinnerSound.isPlaying();
									try {
										if (!isPlaying)
											spinnerSound.start();
										else
											spinnerSound.seekTo(0);
									} catch (Exception e) {
										// Do Nothing
									}
								}
								spinner.spin(index);
							}
						});
					} catch (Exception e) {
						// Do nothing
					}
				} else if (TextUtils.equals(splitted[0], "outofcolor")) {
					final int index;
					try {
						index = Integer.valueOf(splitted[1]);
					} catch (NumberFormatException e) {
						return;
					}
					// Out-of-range indexes are dropped; for a valid one the exhausted button and
					// bean view change only when that flavor is the one currently selected.
					if (index < 0 || index >= spinner.getFlavorCount())
						return;
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							spinner.setFlavorExhausted(index);
							if (index == spinner.getFlavorIndex()) {
								flavorExhaustedButton.setImageResource(Editions.isFiery5EditionCurrent(getActivity()) ?
										R.drawable.f5_button_out_on : R.drawable.button_out_on);
								flavorExhaustedButton.setEnabled(false);
								beanView.setInStock(false);
							}
							resetFlavorsButton.setVisibility(View.VISIBLE);
						}
					});
				} else if (TextUtils.equals(splitted[0], "state")) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The whole message goes to the String overload, which strips the
							// "state:" prefix; the JSON itself can contain colons, so splitted[1]
							// is not used.
							processGameState(message, false);
						}
					});
				}
			}
		}
	}

	@Override
	public void onNoGameFound() {
		if (VERBOSE_MULTIPLAYER)
			Log.v(VersionDefinition.TAG, "MultiplayerSpinnerFragment.oNoGameFound()");
		// The flag is set before the dialog so onSaveInstanceState records it and
		// onActivityCreated can show the dialog again after recreation.
		gameOverNoGame = true;
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(getActivity())
						.setTitle(R.string.dialog_title)
						.setMessage(R.string.dialog_no_game)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@SuppressWarnings("deprecation")
							public void onClick(DialogInterface dialog, int whichButton) {
								boolean doPop = false;
								synchronized (MultiplayerSpinnerFragment.this) {
									if (!exiting) {
										exiting = true;
										doPop = true;
									}
								}
								if (doPop) {
									try {
										getFragmentManager().popBackStack();
									} catch (IllegalStateException ise) {
										// Do Nothing
									}
								}
							}
						})
						.create()
						.show();
			}
		});
	}

	@Override
	public void onSessionDescriptionFailed() {
		if (VERBOSE_MULTIPLAYER)
			Log.v(VersionDefinition.TAG, "MultiplayerSpinnerFragment.onSessionDescriptionFailed()");
		// Same pattern as onNoGameFound: the saved flag replays this incompatibility dialog after
		// recreation.
		gameOverIncompatible = true;
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(getActivity())
						.setTitle(R.string.dialog_title)
						.setMessage(R.string.dialog_incompatible)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@SuppressWarnings("deprecation")
							public void onClick(DialogInterface dialog, int whichButton) {
								boolean doPop = false;
								synchronized (MultiplayerSpinnerFragment.this) {
									if (!exiting) {
										exiting = true;
										doPop = true;
									}
								}
								if (doPop) {
									try {
										getFragmentManager().popBackStack();
									} catch (IllegalStateException ise) {
										// Do Nothing
									}
								}
							}
						})
						.create()
						.show();
			}
		});
	}

	@Override
	public void onDisconnected() {
		if (VERBOSE_MULTIPLAYER)
			Log.v(VersionDefinition.TAG, "MultiplayerSpinnerFragment.onDisconnected()");
		// Same pattern: the saved flag replays the game-ended dialog after recreation.
		gameOverDisconnected = true;
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(getActivity())
						.setTitle(R.string.dialog_title)
						.setMessage(R.string.dialog_game_end)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@SuppressWarnings("deprecation")
							public void onClick(DialogInterface dialog, int whichButton) {
								boolean doPop = false;
								synchronized (MultiplayerSpinnerFragment.this) {
									if (!exiting) {
										exiting = true;
										doPop = true;
									}
								}
								if (doPop) {
									try {
										getFragmentManager().popBackStack();
									} catch (IllegalStateException ise) {
										// Do Nothing
									}
								}
							}
						})
						.create()
						.show();
			}
		});
	}

	private void shareChallenge() {
		// Only a challenger with a non-empty id shares; this runs both automatically from
		// onCallReady and from the share button.
		if (WebRtcInterface.ClientType.CHALLENGER == clientType && !TextUtils.isEmpty(challengerId)) {
			Log.v(VersionDefinition.TAG, "MultiplayerSpinnerFragment.onCallReady() - Launching Challenge Intent");
			Intent intent = new Intent(Intent.ACTION_SEND);
			// For id "x1" this gives the challenge message, a newline, then the share URL followed
			// by "/x1", the path that MainActivity reads the call id from.
			String bodyMessage = String.format("%s\n%s/%s", getString(R.string.challenge_message), getString(R.string.share_url), challengerId);
			intent.putExtra(Intent.EXTRA_TEXT, bodyMessage);
			intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.challenge_subject));
			intent.setType("text/plain");
			Intent chooserIntent = Intent.createChooser(intent, getString(R.string.challenge_title));
			startActivityForResult(chooserIntent, VIDEO_CALL_SENT);
		}
	}

	/**
	 * Maps the client state to the connecting dialog's text and visibility; the share view is
	 * visible only for a challenger waiting in SERVER_CONNECTED, and in the default case the
	 * dialog is left as it was.
	 */
	private void updateMultiplayerUi() {
		if (VERBOSE_MULTIPLAYER)
			Log.v(VersionDefinition.TAG, "MultiplayerSpinnerFragment.updateMultiplayerUi()");
		// Posted with runOnUiThread so listener callbacks from any thread can call it.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (null != connectingDialog) {
					switch (WebRtcInterface.getClientState()) {
						case SERVER_CONNECTING:
							connectingMessage.setText(R.string.connecting_message_contacting_matchmaking);
							connectingDialog.setVisibility(View.VISIBLE);
							if (null != shareView)
								shareView.setVisibility(View.INVISIBLE);
							break;
						case SERVER_CONNECTED:
							connectingMessage.setText(R.string.connecting_message_waiting_for_player);
							connectingDialog.setVisibility(View.VISIBLE);
							if (null != shareView) {
								if (clientType == WebRtcInterface.ClientType.CHALLENGER)
									shareView.setVisibility(View.VISIBLE);
								else
									shareView.setVisibility(View.INVISIBLE);
							}
							break;
						case PEER_CONNECTING:
							connectingMessage.setText(R.string.connecting_message_connecting_player);
							connectingDialog.setVisibility(View.VISIBLE);
							if (null != shareView)
								shareView.setVisibility(View.INVISIBLE);
							break;
						case PEER_CONNECTED:
							connectingDialog.setVisibility(View.GONE);
							if (null != shareView)
								shareView.setVisibility(View.INVISIBLE);
							break;
						default:
							if (null != shareView)
								shareView.setVisibility(View.INVISIBLE);
							break;
					}
				}
			}
		});
	}

	/**
	 * Builds the state snapshot sent to the peer: the target angle both as an int and as a float
	 * floored to three decimals, the spinning flag, and a beans map such as {"0":true,"1":false}.
	 * Returns null on JSONException.
	 */
	private JSONObject createGameState() {
		try {
			JSONObject rootObj = new JSONObject();
			rootObj.put("version", GAME_STATE_VERSION);
			rootObj.put("target_index", spinner.getTargetFlavorIndex());
			rootObj.put("target_angle2", spinner.getTargetAngleInt());
			rootObj.put("target_angle", roundAngleDouble(spinner.getTargetAngle()));
			rootObj.put("spinning", spinner.isSpinning());
			JSONObject beans = new JSONObject();
			for (int i = 0; i < spinner.getFlavorCount(); i++) {
				// Locale.US keeps the keys as ASCII digits so both devices build and read the same
				// keys.
				beans.put(String.format(Locale.US, "%d", i), spinner.isFlavorInStock(i));
			}
			rootObj.put("beans", beans);
			return rootObj;
		} catch (JSONException je) {
			return null;
		}
	}

	private void sendGameState() {
		// Without a connected peer nothing is queued and outstandingState is left unchanged, so
		// the change is not retried later.
		if (WebRtcInterface.getClientState() == WebRtcInterface.ClientState.PEER_CONNECTED) {
			outstandingState = true;
			gameStateHandler.post(gameStateRunnable);
		}
	}

	private void processGameState(String gameStateString, boolean isRecovering) {
		JSONObject gameState = null;
		try {
			// substring(6) drops the "state:" prefix; if parsing fails, gameState stays null and
			// the overload below still sends "state_ack".
			gameState = new JSONObject(gameStateString.substring(6));
		} catch (JSONException e) {
			// Do nothing
		}
		processGameState(gameState, isRecovering);
	}

	private void processGameState(JSONObject gameState, boolean isRecovering) {
		if (null != gameState) {
			try {
				boolean updateSpinner;
				int targetAngle;
				int version;
				// A missing version counts as 0. Older states carry only a float angle, multiplied
				// by 1000 and truncated, so 12.3456 becomes 12345.
				if ((version = (gameState.has("version") ? gameState.getInt("version") : 0)) < 2) {
					targetAngle = (int) (gameState.getDouble("target_angle") * 1000.0);
				} else {
					targetAngle = gameState.getInt("target_angle2");
				}
				int roundedSpinnerTargetAngle = spinner.getTargetAngleInt();
				boolean spinning = gameState.getBoolean("spinning");
				JSONObject beans = gameState.getJSONObject("beans");
				boolean stateDiffer = targetAngle != roundedSpinnerTargetAngle;
				boolean flavorUpdate = false;
				// With a local state still unacknowledged, both sides may have changed things, so
				// the states are merged; otherwise, including during recovery, the remote state is
				// adopted as it is.
				if (outstandingState && !isRecovering) {
					// The remote side is spinning and the local side is not, so the local spinner
					// spins to the remote target and no resend is needed.
					if (spinning && !spinner.isSpinning()) {
						spinner.spinInt(targetAngle);
						updateSpinner = false;
					} else {
						if (stateDiffer) {
							// Target angles differ; on conflict the Challenger's state wins
							if (spinning && spinner.isSpinning()) {
								// Both sides are spinning to different targets: the acceptor
								// redirects to the challenger's angle, while the challenger keeps
								// its own and resends it.
								if (WebRtcInterface.getClientType() != WebRtcInterface.ClientType.CHALLENGER) {
									spinner.spinInterruptInt(targetAngle);
									updateSpinner = false;
								} else {
									updateSpinner = true;
								}
							} else if (!spinner.isSpinning()) {
								// Strange as this case is, ignore the state with warning
								Log.d(VersionDefinition.TAG, "WARNING: neither player is spinning, but target angles don't match. " +
												"Local [" + roundedSpinnerTargetAngle + "], remote [" + targetAngle + "]");
								updateSpinner = false;
							} else {
								// Only the local spinner is spinning. Respect the Challenger
								if (WebRtcInterface.getClientType() != WebRtcInterface.ClientType.CHALLENGER) {
									spinner.spinInterruptInt(targetAngle);
								}
								updateSpinner = WebRtcInterface.getClientType() == WebRtcInterface.ClientType.CHALLENGER;
							}
						} else {
							// Target angles match, nothing to do
							updateSpinner = false;
						}
					}
					// Where local and remote stock differ, a local value still equal to the
					// baseline means the peer made the change, so it is taken; for flavor 2 with
					// baseline true, local true and remote false, flavor 2 becomes exhausted.
					JSONObject lastBeans = (null != lastGameState ? lastGameState.getJSONObject("beans") : null);
					for (int i = 0; i < spinner.getFlavorCount(); i++) {
						boolean inStock = spinner.isFlavorInStock(i);
						// A key missing from the remote beans counts as out of stock.
						if (inStock != (beans.has(String.format(Locale.US, "%d", i)) && beans.getBoolean(String.format(Locale.US, "%d", i)))) {
							if (null != lastBeans) {
								if (inStock == (lastBeans.has(String.format(Locale.US, "%d", i)) &&
										lastBeans.getBoolean(String.format(Locale.US, "%d", i)))) {
									spinner.setFlavorInStock(i, !inStock);
									flavorUpdate = true;
								} else {
									// Who Won? Challenger
									if (WebRtcInterface.getClientType() == WebRtcInterface.ClientType.CHALLENGER) {
										// Both sides changed this flavor; the challenger keeps its
										// value and resends, and the acceptor takes the remote
										// value.
										updateSpinner = true;
									} else {
										spinner.setFlavorInStock(i, !inStock);
										flavorUpdate = true;
									}
								}
							} else {
								// Without a baseline the remote value is always taken, but a UI
								// update is flagged only when a flavor goes from in stock to
								// exhausted.
								if (inStock) {
									flavorUpdate = true;
								}
								spinner.setFlavorInStock(i, !inStock);
							}
						}
					}
					if (updateSpinner) {
						sendGameState();
					}
				} else {
					if (!spinner.isSpinning()) {
						// When adopting wholesale while idle, the spinner spins if the peer is
						// spinning or the angles differ; a running spin is interrupted only when
						// the target differs.
						if (spinning || stateDiffer) {
							// Spin
							spinner.spinInt(targetAngle);
						}
					} else {
						if (stateDiffer) {
							// Spin Interrupt
							spinner.spinInterruptInt(targetAngle);
						}
					}
					// All flavors are reset and then exhausted wherever the remote map does not
					// hold true, so the local stock matches the remote one exactly.
					spinner.resetFlavors();
					for (int i = 0; i < spinner.getFlavorCount(); i++) {
						if (!(beans.has(String.format(Locale.US, "%d", i)) && beans.getBoolean(String.format(Locale.US, "%d", i)))) {
							spinner.setFlavorExhausted(i);
						}
					}
					flavorUpdate = true;
				}
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Starts the spin sound from the beginning when the merge left the spinner
						// spinning and the sound is not already playing.
						if (null != spinnerSound && spinner.isSpinning() && !spinnerSound.isPlaying()) {
							try {
								spinnerSound.seekTo(0);
							} catch (Exception e) {
								// Do Nothing
							}
							try {
								spinnerSound.start();
							} catch (Exception e) {
								// Do Nothing
							}
						}
					}
				});
				// uiDirty is set before posting uiUpdate, so a second update posts it again only
				// after something clears the flag.
				if (flavorUpdate && !uiDirty) {
					uiDirty = true;
					getActivity().runOnUiThread(uiUpdate);
				}
			} catch (JSONException e) {
				// Do nothing
			}
		}
		// The acknowledgement is sent even when parsing failed, so the peer's resend loop stops;
		// recovery from saved state sends none.
		if (!isRecovering) {
			WebRtcInterface.sendDataMessage("state_ack");
		}
	}

	private double roundAngleDouble(float angle) {
		// Floors to three decimals: 12.34567 becomes 12.345, and -1.2345 becomes -1.235 because
		// floor rounds toward negative infinity.
		return Math.floor(angle * 1000.0) / 1000.0;
	}

	/**
	 * SpinnerFragment Overrides
	 */
	@Override
	public void onEglContextReady() {
		if (VERBOSE_ALL)
			Log.v(VersionDefinition.TAG, "MultiplayerSpinnerFragment.onEglContextReady()");
		// Paired with the layoutReady check in onGlobalLayout; whichever callback comes second
		// starts the connection.
		eglContextReady = true;
		if (layoutReady && eglContextReady) {
			onStartConnection();
		}
	}

	/**
	 * Spinner.SpinnerListener Overrides
	 */
	@Override
	public void onSpinnerStarted(int targetFlavor, boolean userInitiated) {
		// Only user-started spins are sent to the peer; spins with userInitiated false are not.
		if (userInitiated) {
			sendGameState();
		}
	}

	@Override
	protected void setFlavorExhausted() {
		// The base class applies the change first so the state sent by sendGameState already
		// includes it.
		super.setFlavorExhausted();
		sendGameState();
	}

	@Override
	protected void resetFlavors() {
		// As with setFlavorExhausted, the reset is applied before the new state is sent.
		super.resetFlavors();
		sendGameState();
	}

	@Override
	public void onFrameCaptureStart() {
		// All three capture buttons stay disabled until the matching complete callback, so only
		// one capture runs at a time.
		shareScreenshotButton.setEnabled(false);
		screenshotButton.setEnabled(false);
		videoCaptureButton.setEnabled(false);
	}

	@Override
	public void onFrameCaptureComplete(final String filename, final String mimeType) {
		shareScreenshotButton.setEnabled(true);
		screenshotButton.setEnabled(true);
		videoCaptureButton.setEnabled(true);
		// The flag is cleared before sharing so a later plain screenshot doesn't open a chooser;
		// an empty filename or a missing file shares nothing.
		if (requestShare) {
			requestShare = false;
			if (!TextUtils.isEmpty(filename)) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						File newFile = new File(filename);
						if (newFile.exists()) {
							Uri theUri = FileProvider.getUriForFile(getActivity(),
									MultiplayerSpinnerFragment.this.getString(R.string.file_provider_authority),
									newFile);
							Intent shareIntent = new Intent(Intent.ACTION_SEND);
							// The URI comes from FileProvider, and the read grant lets the chosen
							// app open it; the type falls back to "image/png" when no mime type is
							// given.
							shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							shareIntent.setType(null != mimeType ? mimeType : "image/png");
							shareIntent.putExtra(Intent.EXTRA_TEXT, MultiplayerSpinnerFragment.this.getString(R.string.image_share_message));
							shareIntent.putExtra(Intent.EXTRA_STREAM, theUri);
							shareIntent.putExtra(Intent.EXTRA_SUBJECT, MultiplayerSpinnerFragment.this.getString(R.string.image_share_subject));
							startActivity(Intent.createChooser(shareIntent, MultiplayerSpinnerFragment.this.getString(R.string.image_share_dialog_title)));
						}
					}
				});
			}
		}
	}

	@Override
	public void onDataChannelOpened() {

	}


	@Override
	public void onVideoCaptureStart() {
		shareScreenshotButton.setEnabled(false);
		screenshotButton.setEnabled(false);
		videoCaptureButton.setEnabled(false);
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast noMediaToast = Toast.makeText(getActivity(), R.string.start_animated_gif_save, Toast.LENGTH_LONG);
				// The toast is placed at the bottom centre, with its default x offset halved.
				noMediaToast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, noMediaToast.getXOffset() / 2, 0);
				noMediaToast.show();
			}
		});
	}

	@Override
	public void onVideoCaptureComplete() {
		// Re-enables the buttons disabled in onVideoCaptureStart; nothing is shared after a video
		// capture.
		shareScreenshotButton.setEnabled(true);
		screenshotButton.setEnabled(true);
		videoCaptureButton.setEnabled(true);
	}
}
