/*
 * Wraps the legacy android.hardware.Camera API so a GL render loop can show a live camera preview
 * as an external OES texture and capture still photos. Requests from callers (enable, disable,
 * take picture, zoom) only set desired fields. refreshCameraState, run from onUpdate, onPause,
 * onResume, onDestroy and setEnabled(false), makes the real camera and its SurfaceTexture match
 * those fields by opening or releasing them. onUpdate latches new frames with updateTexImage,
 * rebuilds the texture matrix when display rotation or orientation changes, and drives zoom, so it
 * needs a current GL context. The frame, picture and zoom callbacks share flags with it under the
 * instance lock; the picture callback rotates the JPEG into a Bitmap, hands it to the listener,
 * then clears the desired flag so the camera closes on the next refresh.
 */
package valrarix._engine30;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Build;
import android.view.WindowManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

public class HardwareCameraManager {

	/**
	 * The width and height passed in are the preview size, swapped when the photo was rotated a
	 * quarter turn, not the bitmap's own size; facingDirection is a Camera.CameraInfo facing
	 * constant.
	 */
	public interface HardwareCameraListener {
		void onPictureTaken(Bitmap bitmap, int width, int height, int facingDirection);
	}

	/**
	 * Computed once in the constructor; when false, refreshCameraState returns at once, so no
	 * camera is ever opened.
	 */
	private final boolean hasCamera;
	private final Context context;
	/**
	 * Requested camera ID; out-of-range values fall back to 0 through getUsableCameraIndex.
	 */
	private int cameraIndex = 0;
	private boolean isLandscape = true;
	private boolean enabled = true;
	/**
	 * captureCameraEnabled is whether a camera is really open, desiredCaptureCameraEnabled is what
	 * callers asked for; refreshCameraState reconciles the two.
	 */
	private boolean captureCameraEnabled = false, desiredCaptureCameraEnabled = false;

	private Camera captureCamera = null;
	/**
	 * -1 whenever no camera is open.
	 */
	private int captureCameraID = -1;
	private int captureSurfaceTextureID = -1;

	private SurfaceTexture captureSurfaceTexture = null;
	private final Matrix4 captureTextureMatrix = new Matrix4();
	/**
	 * Available turns true on the first frame after the texture is created and stays true; Updated
	 * marks a frame that onUpdate has not yet latched.
	 */
	private boolean captureSurfaceTextureImageAvailable = false;
	private boolean captureSurfaceTextureImageUpdated = false;
	/**
	 * Display rotation index 0 to 3 as last applied to the camera; the picture callback also
	 * switches on it.
	 */
	private int captureCameraRotation = 0;
	private int captureCameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
	private boolean captureCameraLandscape = false;
	private int captureCameraPreviewImageWidth = 0;
	private int captureCameraPreviewImageHeight = 0;

	private boolean canZoom = false;
	private boolean canSmoothZoom = false;
	private boolean isZooming = false;
	private int maxZoom = 0;
	private int currentZoom = 0;
	/**
	 * Kept as a float so fractional percentage steps add up; rounded to an int zoom level when
	 * applied, and always clamped to 0..maxZoom.
	 */
	private float desiredZoom = 0;

	/**
	 * Set when takePicture is issued and cleared only by refreshCameraState; while set, enable,
	 * disable and picture requests are ignored and preview frames are not latched.
	 */
	private boolean captureCameraPictureInProgress = false;
	private boolean limitCameraPictureSize = true;

	/**
	 * Each transform is a translate plus a negative scale on one axis (x for portrait, y for
	 * landscape), flipping the preview along that axis; onUpdate combines one of them with the
	 * SurfaceTexture matrix.
	 */
	private final Matrix4 portraitTransform = new Matrix4();
	private final Matrix4 landscapeTransform = new Matrix4();

	private HardwareCameraListener listener = null;

	public HardwareCameraManager(Context context) {
		this.context = context;
		this.hasCamera = HardwareCameraManager.hasCamera(this.context);

		this.portraitTransform.setIdentity();
		this.portraitTransform.translate(1, 0, 0);
		this.portraitTransform.scale(-1, 1, 1);

		this.landscapeTransform.setIdentity();
		this.landscapeTransform.translate(0, 1, 0);
		this.landscapeTransform.scale(1, -1, 1);

		// Rejects Android SDKs below 14 by throwing, after the fields are already set.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			throw new RuntimeException("HardwareCameraManager is not compatible with Android SDKs lower than 14!");
		}
	}

	public HardwareCameraManager() {
		this(AppContext.getContext());
	}

	/**
	 * Devices without FEATURE_CAMERA may still have a camera, so camera 0 is briefly opened and
	 * released as a fallback; any exception, including the camera being busy, yields false.
	 */
	public static boolean hasCamera(Context context) {
		if(context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			return true;
		} else {
			try {
				Camera c = Camera.open(0);
				if(c != null) {
					c.release();
					return true;
				}
			} catch(Exception e) {}
			return false;
		}
	}

	/**
	 * The list position equals the camera ID passed to Camera.getCameraInfo.
	 */
	public static List<Camera.CameraInfo> getCameraInfo() {
		int numCameras = Camera.getNumberOfCameras();
		List<Camera.CameraInfo> cameraInfos = new ArrayList<>();
		for(int i=0;i<numCameras;i++) {
			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			Camera.getCameraInfo(i, cameraInfo);
			cameraInfos.add(cameraInfo);
		}
		return cameraInfos;
	}

	/**
	 * Takes effect on the next refreshCameraState, which reopens an open camera on the new index
	 * unless a picture is in progress.
	 */
	public void setCameraIndex(final int cameraIndex) {
		this.cameraIndex = cameraIndex;
	}

	/**
	 * onUpdate compares this with captureCameraLandscape and rebuilds the texture matrix when they
	 * differ.
	 */
	public void setIsLandscape(final boolean isLandscape) {
		this.isLandscape = isLandscape;
	}

	/**
	 * Disabling closes the camera at once through the forced refresh; while disabled, the enable,
	 * picture and zoom methods do nothing.
	 */
	public void setEnabled(final boolean enabled) {
		this.enabled = enabled;
		if(!this.enabled) {
			this.refreshCameraState(true);
		}
	}

	public void setHardwareCameraListener(HardwareCameraListener listener) {
		this.listener = listener;
	}

	public void setLimitCameraPictureSize(final boolean limitCameraPictureSize) {
		this.limitCameraPictureSize = limitCameraPictureSize;
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	public boolean isCameraEnabled() {
		return this.captureCameraEnabled;
	}

	/**
	 * False until the first frame arrives after the camera and its texture are created.
	 */
	public boolean isCameraPreviewImageAvailable() {
		return this.captureCameraEnabled && this.captureSurfaceTextureImageAvailable;
	}

	public boolean isCameraLandscape() {
		return this.captureCameraLandscape;
	}

	public int getPreviewImageWidth() {
		return this.captureCameraPreviewImageWidth;
	}

	public int getPreviewImageHeight() {
		return this.captureCameraPreviewImageHeight;
	}

	public int getCameraFacing() {
		return this.captureCameraFacing;
	}

	/**
	 * Forces the camera closed without touching the desired flag, so onResume reopens it if it is
	 * still wanted.
	 */
	public void onPause() {
		this.refreshCameraState(true);
	}

	public void onResume() {
		this.refreshCameraState(false);
	}

	/**
	 * Synchronized with the frame and zoom callbacks, which set the flags and zoom state read
	 * here.
	 */
	public synchronized void onUpdate() {
		this.refreshCameraState(false);
		if(this.captureCameraEnabled && this.captureCamera != null && !this.captureCameraPictureInProgress) {
			// Update preview camera texture
			if(this.captureSurfaceTextureImageUpdated) {
				// updateTexImage latches the newest frame into the OES texture; the transform
				// matrix is read after it because it belongs to that latched frame.
				this.captureSurfaceTexture.updateTexImage();
				this.captureSurfaceTexture.getTransformMatrix(this.captureTextureMatrix._m);
				if(this.captureCameraLandscape) {
					Matrix4.matrixMultiply(this.captureTextureMatrix, this.landscapeTransform, this.captureTextureMatrix);
				} else {
					Matrix4.matrixMultiply(this.captureTextureMatrix, this.portraitTransform, this.captureTextureMatrix);
				}
				// A frame that arrives after this sets the flag again and is latched on the next
				// call.
				this.captureSurfaceTextureImageUpdated = false;
			}
			
			// If display rotation or orientation has changed, reconfigure the texture matrix!
			int rotation = Utility.getDisplayRotation(((WindowManager)this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay());
			// Example of the orientation math: a back camera with sensor orientation 90 at
			// rotation 1 gives (90 - 90 + 360) % 360 = 0; a front camera with orientation 270 at
			// rotation 0 gives 270, then (360 - 270) % 360 = 90.
			if(rotation != this.captureCameraRotation || this.isLandscape != this.captureCameraLandscape) {
				int degrees = 0;
				switch(rotation) {
				case 0 : degrees = 0; break;
				case 1 : degrees = 90; break;
				case 2 : degrees = 180; break;
				case 3 : degrees = 270; break;
				}
				Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
				Camera.getCameraInfo(this.captureCameraID, cameraInfo);
				int result;
				if(this.captureCameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					result = (cameraInfo.orientation + degrees) % 360;
					result = (360 - result) % 360;  // compensate the mirror
				} else {  // back-facing
					result = (cameraInfo.orientation - degrees + 360) % 360;
				}
				this.captureCameraRotation = rotation;
				this.captureCamera.setDisplayOrientation(result);

				// The preview size is read again here; Math.max keeps the stored width and height
				// from going negative.
				Camera.Size previewSize = this.captureCamera.getParameters().getPreviewSize();
				this.captureCameraPreviewImageWidth = Math.max(previewSize.width, 0);
				this.captureCameraPreviewImageHeight = Math.max(previewSize.height, 0);
				this.captureCameraLandscape = this.isLandscape;
				
				// Reuses the transform of the last latched frame, since no new frame is latched on
				// this path.
				this.captureSurfaceTexture.getTransformMatrix(this.captureTextureMatrix._m);
				if(this.captureCameraLandscape) {
					Matrix4.matrixMultiply(this.captureTextureMatrix, this.landscapeTransform, this.captureTextureMatrix);
				} else {
					Matrix4.matrixMultiply(this.captureTextureMatrix, this.portraitTransform, this.captureTextureMatrix);
				}
			}
			
			// Camera zoom
			int targetZoom = Math.round(this.desiredZoom);
			// Example: desiredZoom 2.6 rounds to 3. With smooth zoom a single startSmoothZoom runs
			// and zoomListener moves currentZoom and restarts or stops it; without it the level is
			// set directly through the parameters.
			if(this.canZoom && targetZoom != this.currentZoom) {
				if(this.canSmoothZoom) {
					if(!this.isZooming) {
						this.isZooming = true;
						this.captureCamera.startSmoothZoom(targetZoom);
					}
				} else {
					this.currentZoom = targetZoom;
					Camera.Parameters p = this.captureCamera.getParameters();
					p.setZoom(this.currentZoom);
					this.captureCamera.setParameters(p);
				}
			}
		}
	}

	/**
	 * Same forced close as onPause; the desired flag is left unchanged.
	 */
	public void onDestroy() {
		this.refreshCameraState(true);
	}

	/**
	 * Registers the "hardwarecamera" shader program from its vertex and pixel shader names.
	 */
	public void precache(RenderManager renderManager) {
		renderManager.shaderManager.createProgram("hardwarecamera", "hardwarecamera_vs", "hardwarecamera_ps");
	}

	public boolean bindPreviewAll(ShaderProgram program) {
		return this.bindPreviewAll(program, 0);
	}

	/**
	 * Returns false and touches no GL state until a preview frame is available; the texture bind
	 * goes to whichever GL texture unit is currently active.
	 */
	public boolean bindPreviewAll(ShaderProgram program, int texSlot) {
		if(!this.isCameraPreviewImageAvailable()) {
			return false;
		}
		program.setSample(ShaderProgram.ARG_SAMPLE_CAMERA, texSlot);
		this.bindPreviewTexture();
		program.setUniform(ShaderProgram.ARG_UNIFORM_MATRIX_CAMERA_TEXTURE, this.captureTextureMatrix);
		return true;
	}

	public boolean bindPreviewTexture() {
		if(!this.isCameraPreviewImageAvailable()) {
			return false;
		}
		GL20.gl.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, this.captureSurfaceTextureID);
		return true;
	}

	/**
	 * Copies the current matrix into the caller's instance.
	 */
	public void getPreviewTextureMatrix(Matrix4 textureMatrix) {
		textureMatrix.set(this.captureTextureMatrix);
	}

	/**
	 * One-button flow: a press while the camera is open and wanted takes a picture; a press while
	 * open but closing cancels the close; a press while closed toggles the request, so pressing
	 * again before the open succeeds withdraws it.
	 */
	public void enableCameraOrTakePicture() {
		if(!this.captureCameraPictureInProgress && this.enabled) {
			if(this.captureCameraEnabled && this.captureCamera != null) {
				if(this.desiredCaptureCameraEnabled) {
					this.captureCameraPictureInProgress = true;
					this.captureCamera.takePicture(null, null, this.pictureListener);
				} else {
					this.desiredCaptureCameraEnabled = true;
				}
			} else {
				this.desiredCaptureCameraEnabled = !this.desiredCaptureCameraEnabled;
			}
		}
	}

	public void enableCamera() {
		if(!this.captureCameraPictureInProgress && this.enabled) {
			this.desiredCaptureCameraEnabled = true;
		}
	}

	public void disableCamera() {
		if(!this.captureCameraPictureInProgress && this.enabled) {
			this.desiredCaptureCameraEnabled = false;
		}
	}

	/**
	 * Only fires when a camera is really open; the picture callback then clears the desired flag,
	 * so the camera closes after the shot.
	 */
	public void takePhoto() {
		if(!this.captureCameraPictureInProgress && this.enabled && this.captureCameraEnabled && this.captureCamera != null) {
			this.captureCameraPictureInProgress = true;
			this.captureCamera.takePicture(null, null, this.pictureListener);
		}
	}

	public boolean canCameraZoom() {
		return this.canZoom;
	}

	/**
	 * Steps one zoom level, clamped to 0..maxZoom.
	 */
	public void zoomIn() {
		if(this.captureCameraEnabled && this.canZoom && this.enabled) {
			this.desiredZoom = Utility.clamp(this.desiredZoom+1, 0, this.maxZoom);
		}
	}

	/**
	 * percentage is a fraction of maxZoom: with maxZoom 30 and 0.1, desiredZoom rises by 3.
	 */
	public void zoomIn(float percentage) {
		if(this.captureCameraEnabled && this.canZoom && this.enabled) {
			this.desiredZoom = Utility.clamp(this.desiredZoom+(this.maxZoom*percentage), 0, this.maxZoom);
		}
	}

	public void zoomOut() {
		if(this.captureCameraEnabled && this.canZoom && this.enabled) {
			this.desiredZoom = Utility.clamp(this.desiredZoom-1, 0, this.maxZoom);
		}
	}

	public void zoomOut(float percentage) {
		if(this.captureCameraEnabled && this.canZoom && this.enabled) {
			this.desiredZoom = Utility.clamp(this.desiredZoom-(this.maxZoom*percentage), 0, this.maxZoom);
		}
	}

	/**
	 * Example: with 2 cameras, index 1 stays 1 while 5 or -1 become 0.
	 */
	private int getUsableCameraIndex(int numCameras) {
		return this.cameraIndex >= 0 && this.cameraIndex < numCameras ? this.cameraIndex : 0;
	}

	/**
	 * Acts when the actual and desired states differ, when an open camera must be forced off, or
	 * when the open ID differs from the usable requested index and no picture is in progress. Any
	 * such transition clears captureCameraPictureInProgress.
	 */
	private synchronized void refreshCameraState(boolean forceOff) {
		if(!this.hasCamera) {
			return;
		}
		if(this.captureCameraEnabled != this.desiredCaptureCameraEnabled ||
			this.captureCameraEnabled && forceOff ||
			this.captureCameraID != this.cameraIndex && !this.captureCameraPictureInProgress &&
			this.captureCameraID != this.getUsableCameraIndex(Camera.getNumberOfCameras())) {
			this.captureCameraPictureInProgress = false;
			if(this.desiredCaptureCameraEnabled && !forceOff) {
				// An already open camera, such as one on the old index during a switch, is
				// released with its texture before a new one is opened.
				if(this.captureCameraEnabled) {
					if(this.captureCamera != null) {
						this.captureCamera.stopPreview();
						this.captureCamera.release();
						this.captureCamera = null;
						this.captureCameraID = -1;
						this.destroyCaptureCameraTexture();
					}
					this.captureCameraEnabled = false;
				}
				
				int numCameras = Camera.getNumberOfCameras();
				if(numCameras > 0) {
					try {
						this.captureCameraID = this.getUsableCameraIndex(numCameras);
						int rotation = Utility.getDisplayRotation(((WindowManager)this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay());
						int degrees = 0;
						switch(rotation) {
						case 0 : degrees = 0; break;
						case 1 : degrees = 90; break;
						case 2 : degrees = 180; break;
						case 3 : degrees = 270; break;
						}
						this.captureCamera = Camera.open(this.captureCameraID);
						int result;
						Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
						Camera.getCameraInfo(this.captureCameraID, cameraInfo);
						this.captureCameraFacing = cameraInfo.facing;
						if(cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
							result = (cameraInfo.orientation + degrees) % 360;
							result = (360 - result) % 360;  // compensate the mirror
						} else {  // back-facing
							result = (cameraInfo.orientation - degrees + 360) % 360;
						}
						// Uses the same display-orientation math as onUpdate, applied to the newly
						// opened camera.
						this.captureCamera.setDisplayOrientation(result);
						this.captureCameraRotation = rotation;
						this.captureCameraLandscape = this.isLandscape;
						
						Camera.Parameters params = this.captureCamera.getParameters();
						
						Camera.Size previewSize = params.getPreviewSize();
						this.captureCameraPreviewImageWidth = Math.max(previewSize.width, 0);
						this.captureCameraPreviewImageHeight = Math.max(previewSize.height, 0);

						// A freshly opened camera starts with zoom tracked at 0 and no smooth zoom
						// running.
						this.canZoom = params.isZoomSupported();
						this.canSmoothZoom = params.isSmoothZoomSupported();
						this.maxZoom = params.getMaxZoom();
						this.currentZoom = 0;
						this.desiredZoom = 0;
						this.isZooming = false;
						// The zoom listener is only needed to drive smooth zoom.
						if(this.canSmoothZoom) {
							this.captureCamera.setZoomChangeListener(this.zoomListener);
						}
						
						// The SurfaceTexture is created here and then handed to the camera as its
						// preview target.
						this.createCaptureCameraTexture();
						this.captureCamera.startPreview();
						this.captureCamera.setPreviewTexture(this.captureSurfaceTexture);
						this.captureCameraEnabled = true;
					} catch(Exception e) {
						e.printStackTrace();
						if(this.captureCamera != null) {
							this.captureCamera.release();
							this.captureCamera = null;
						}
						if(this.captureSurfaceTexture != null) {
							this.destroyCaptureCameraTexture();
						}
						this.captureCameraID = -1;
					}
				}
			} else {
				// Closing path for a forced close or a request to disable; zoom state is reset so
				// zoom methods stay inert until the next open.
				if(this.captureCamera != null) {
					this.captureCamera.stopPreview();
					this.captureCamera.release();
					this.captureCamera = null;
					this.captureCameraID = -1;
					this.destroyCaptureCameraTexture();
				}
				this.canZoom = false;
				this.canSmoothZoom = false;
				this.isZooming = false;
				this.currentZoom = 0;
				this.desiredZoom = 0;
				this.captureCameraEnabled = false;
			}
		}
	}

	/**
	 * Generates one GL texture name through a direct buffer in native byte order, sets it up as an
	 * external OES texture with linear filtering and edge clamping, and wraps it in a
	 * SurfaceTexture whose frame callback sets the flags. Both flags are reset first so a new
	 * texture is never reported available before its first frame.
	 */
	private void createCaptureCameraTexture() {
		this.captureSurfaceTextureImageAvailable = false;
		this.captureSurfaceTextureImageUpdated = false;
		ByteBuffer bb = ByteBuffer.allocateDirect(4);
		bb.order(ByteOrder.nativeOrder());
		IntBuffer tmpTexture = bb.asIntBuffer();
		GL20.gl.glGenTextures(1, tmpTexture);
		this.captureSurfaceTextureID = tmpTexture.get(0);

		GL20.gl.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, this.captureSurfaceTextureID);
		GL20.gl.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GL20.gl.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GL20.gl.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GL20.gl.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

		this.captureSurfaceTexture = new SurfaceTexture(this.captureSurfaceTextureID);
		this.captureSurfaceTexture.setOnFrameAvailableListener(this.frameListener);
	}

	/**
	 * Requires captureSurfaceTexture to be non-null; the SurfaceTexture is released before its GL
	 * texture name is deleted, and the ID is reset to -1.
	 */
	private void destroyCaptureCameraTexture() {
		this.captureSurfaceTexture.release();
		this.captureSurfaceTexture = null;
		ByteBuffer bb = ByteBuffer.allocateDirect(4);
		bb.order(ByteOrder.nativeOrder());
		IntBuffer tmpTexture = bb.asIntBuffer();
		tmpTexture.put(this.captureSurfaceTextureID);
		tmpTexture.position(0);
		GL20.gl.glDeleteTextures(1, tmpTexture);
		this.captureSurfaceTextureID = -1;
	}

	/**
	 * Only sets flags under the instance lock; latching the frame is left to onUpdate, which has
	 * the GL context.
	 */
	private final SurfaceTexture.OnFrameAvailableListener frameListener = new SurfaceTexture.OnFrameAvailableListener() {
		@Override
		public void onFrameAvailable(SurfaceTexture surfaceTexture) {
			synchronized(HardwareCameraManager.this) {
				HardwareCameraManager.this.captureSurfaceTextureImageAvailable = true;
				HardwareCameraManager.this.captureSurfaceTextureImageUpdated = true;
			}
		}
	};
	
	/**
	 * The JPEG is first decoded for bounds only, then decoded at a sample size, rotated or
	 * mirrored to match the display, and passed to the listener.
	 */
	private final Camera.PictureCallback pictureListener = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			if(data != null && data.length > 0) {
				try {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeByteArray(data, 0, data.length, options);
					if(options.outWidth == 0 || options.outHeight == 0) {
						SysLog.writeD("Bad picture dimensions [" + options.outWidth + ", " + options.outHeight + "]");
					} else {
						// When limited, sampleSize doubles until the longer side fits the GL max
						// texture size, then grows by one until the area is at most 1024 * 1024.
						// Example: 4000x3000 with max 2048 gives 2 (2000x1500, 3,000,000 pixels),
						// then 3 (1333x1000, 1,333,000), then 4 (1000x750, 750,000), so 4.
						int sampleSize = 1;
						if(HardwareCameraManager.this.limitCameraPictureSize) {
							int maxTextureSize = GL20.getTextureDimensionMax();
							if(options.outWidth > options.outHeight) {
								while(options.outWidth / sampleSize > maxTextureSize) {
									sampleSize *= 2;
								}
							} else {
								while(options.outHeight / sampleSize > maxTextureSize) {
									sampleSize *= 2;
								}
							}
							while((options.outHeight / sampleSize) * (options.outWidth / sampleSize) > 1024 * 1024) {
								sampleSize++;
							}
						}

						options.inJustDecodeBounds = false;
						options.inSampleSize = sampleSize;
						Bitmap decodedBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
						if(decodedBitmap != null) {
							// In portrait the image is centered on the origin, turned a quarter
							// turn, and moved back by half the swapped size; front-camera shots
							// are then mirrored by scale(-1, 1) plus a shift by the width. In
							// landscape, rotations 0 and 1 only mirror front shots, while 2 and 3
							// turn the image half a turn.
							Matrix bitmapMatrix = new Matrix();
							boolean swapped = false;
							int bmWidth = decodedBitmap.getWidth();
							int bmHeight = decodedBitmap.getHeight();
							bitmapMatrix.reset();
							switch(HardwareCameraManager.this.captureCameraRotation) {
							// Example: a portrait back-camera shot of 1600x1200 is moved by (-800,
							// -600), turned 90 degrees, and moved by (600, 800), filling a
							// 1200x1600 output.
							case 0:  // 0 : normal
							default:
								if(!HardwareCameraManager.this.captureCameraLandscape) {
									bitmapMatrix.postTranslate(bmWidth * -0.5f, bmHeight * -0.5f);
									bmWidth = decodedBitmap.getHeight();
									bmHeight = decodedBitmap.getWidth();
									swapped = true;
									if(HardwareCameraManager.this.captureCameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
										bitmapMatrix.postRotate(-90);
										bitmapMatrix.postTranslate(bmWidth * 0.5f, bmHeight * 0.5f);
										bitmapMatrix.postScale(-1, 1);
										bitmapMatrix.postTranslate(bmWidth, 0);
									} else {
										bitmapMatrix.postRotate(90);
										bitmapMatrix.postTranslate(bmWidth * 0.5f, bmHeight * 0.5f);
									}
								} else {
									if(HardwareCameraManager.this.captureCameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
										bitmapMatrix.postScale(-1, 1);
										bitmapMatrix.postTranslate(bmWidth, 0);
									}
								}
								break;
							case 1:  // 1 : 90 degrees
								if(!HardwareCameraManager.this.captureCameraLandscape) {
									bitmapMatrix.postTranslate(bmWidth * -0.5f, bmHeight * -0.5f);
									bmWidth = decodedBitmap.getHeight();
									bmHeight = decodedBitmap.getWidth();
									swapped = true;
									if(HardwareCameraManager.this.captureCameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
										bitmapMatrix.postRotate(90);
										bitmapMatrix.postTranslate(bmWidth * 0.5f, bmHeight * 0.5f);
										bitmapMatrix.postScale(-1, 1);
										bitmapMatrix.postTranslate(bmWidth, 0);
									} else {
										bitmapMatrix.postRotate(-90);
										bitmapMatrix.postTranslate(bmWidth * 0.5f, bmHeight * 0.5f);
									}
								} else {
									if(HardwareCameraManager.this.captureCameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
										bitmapMatrix.postScale(-1, 1);
										bitmapMatrix.postTranslate(bmWidth, 0);
									}
								}
								break;
							case 2:  // 2 : 180 degrees
								if(!HardwareCameraManager.this.captureCameraLandscape) {
									bitmapMatrix.postTranslate(bmWidth * -0.5f, bmHeight * -0.5f);
									bmWidth = decodedBitmap.getHeight();
									bmHeight = decodedBitmap.getWidth();
									swapped = true;
									if(HardwareCameraManager.this.captureCameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
										bitmapMatrix.postRotate(90);
										bitmapMatrix.postTranslate(bmWidth * 0.5f, bmHeight * 0.5f);
										bitmapMatrix.postScale(-1, 1);
										bitmapMatrix.postTranslate(bmWidth, 0);
									} else {
										bitmapMatrix.postRotate(-90);
										bitmapMatrix.postTranslate(bmWidth * 0.5f, bmHeight * 0.5f);
									}
								} else {
									bitmapMatrix.postTranslate(bmWidth * -0.5f, bmHeight * -0.5f);
									if(HardwareCameraManager.this.captureCameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
										bitmapMatrix.postRotate(180);
										bitmapMatrix.postTranslate(bmWidth * 0.5f, bmHeight * 0.5f);
										bitmapMatrix.postScale(-1, 1);
										bitmapMatrix.postTranslate(bmWidth, 0);
									} else {
										bitmapMatrix.postRotate(180);
										bitmapMatrix.postTranslate(bmWidth * 0.5f, bmHeight * 0.5f);
									}
								}
								break;
							case 3:  // 3 : 270 degrees
								if(!HardwareCameraManager.this.captureCameraLandscape) {
									bitmapMatrix.postTranslate(bmWidth * -0.5f, bmHeight * -0.5f);
									bmWidth = decodedBitmap.getHeight();
									bmHeight = decodedBitmap.getWidth();
									swapped = true;
									if(HardwareCameraManager.this.captureCameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
										bitmapMatrix.postRotate(-90);
										bitmapMatrix.postTranslate(bmWidth * 0.5f, bmHeight * 0.5f);
										bitmapMatrix.postScale(-1, 1);
										bitmapMatrix.postTranslate(bmWidth, 0);
									} else {
										bitmapMatrix.postRotate(90);
										bitmapMatrix.postTranslate(bmWidth * 0.5f, bmHeight * 0.5f);
									}
								} else {
									bitmapMatrix.postTranslate(bmWidth * -0.5f, bmHeight * -0.5f);
									if(HardwareCameraManager.this.captureCameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
										bitmapMatrix.postRotate(180);
										bitmapMatrix.postTranslate(bmWidth * 0.5f, bmHeight * 0.5f);
										bitmapMatrix.postScale(-1, 1);
										bitmapMatrix.postTranslate(bmWidth, 0);
									} else {
										bitmapMatrix.postRotate(180);
										bitmapMatrix.postTranslate(bmWidth * 0.5f, bmHeight * 0.5f);
									}
								}
								break;
							}
							// The output bitmap has the possibly swapped size; the decoded bitmap
							// is recycled once drawn into it.
							Bitmap pictureBitmap = Bitmap.createBitmap(bmWidth, bmHeight, Bitmap.Config.ARGB_8888);
							pictureBitmap.setDensity(decodedBitmap.getDensity());
							Canvas canvas = new Canvas(pictureBitmap);
							canvas.drawBitmap(decodedBitmap, bitmapMatrix, null);
							decodedBitmap.recycle();
							
							// swapped tells whether the reported preview width and height must be
							// exchanged to match the rotated photo.
							if(HardwareCameraManager.this.listener != null) {
								if(swapped) {
									HardwareCameraManager.this.listener.onPictureTaken(pictureBitmap, HardwareCameraManager.this.captureCameraPreviewImageHeight, HardwareCameraManager.this.captureCameraPreviewImageWidth, HardwareCameraManager.this.captureCameraFacing);
								} else {
									HardwareCameraManager.this.listener.onPictureTaken(pictureBitmap, HardwareCameraManager.this.captureCameraPreviewImageWidth, HardwareCameraManager.this.captureCameraPreviewImageHeight, HardwareCameraManager.this.captureCameraFacing);
								}
							}
						} else {
							SysLog.writeD("BitmapFactory.decodeByteArray() returned null bitmap");
						}
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			} else {
				SysLog.writeD("Picture data is empty!");
			}
			// Runs after every picture, successful or not, so the next refresh closes the camera
			// and clears captureCameraPictureInProgress.
			HardwareCameraManager.this.desiredCaptureCameraEnabled = false;
		}
	};
	
	/**
	 * Keeps smooth zoom heading toward the latest rounded desiredZoom, since callers may change it
	 * while a zoom is running.
	 */
	private final Camera.OnZoomChangeListener zoomListener = new Camera.OnZoomChangeListener() {
		@Override
		public void onZoomChange(int zoomValue, boolean stopped, Camera camera) {
			synchronized(HardwareCameraManager.this) {
				// Callbacks from a camera that is no longer the current one are ignored.
				if(camera == HardwareCameraManager.this.captureCamera) {
					int targetZoom = Math.round(HardwareCameraManager.this.desiredZoom);
					int lastZoom = HardwareCameraManager.this.currentZoom;
					HardwareCameraManager.this.currentZoom = zoomValue;
					// On stop, a target that moved meanwhile starts a new smooth zoom, otherwise
					// zooming ends. While running, a step away from the target is halted; example:
					// last 5, now 4, target 8 stops it, and the stopped callback then restarts
					// toward 8.
					if(stopped) {
						if(HardwareCameraManager.this.currentZoom != targetZoom) {
							HardwareCameraManager.this.captureCamera.startSmoothZoom(targetZoom);
						} else {
							HardwareCameraManager.this.isZooming = false;
						}
					} else {
						// Check for swing
						if((lastZoom > HardwareCameraManager.this.currentZoom && targetZoom > HardwareCameraManager.this.currentZoom) ||
							(lastZoom < HardwareCameraManager.this.currentZoom && targetZoom < HardwareCameraManager.this.currentZoom)) {
							// Stop it
							HardwareCameraManager.this.captureCamera.stopSmoothZoom();
						}
					}
				}
			}
		}
	};
	
}
