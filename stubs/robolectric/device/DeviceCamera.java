/*
 * Stand-in for the device's camera under Robolectric, on top of Robolectric's own (which opens
 * cameras, keeps their parameters and calls the picture callbacks with no data). A preview shows
 * its first frame on the SurfaceTexture that it draws to, and a picture is a JPEG of a mid-grey
 * frame at the parameters' picture size.
 */
package device;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {
	@RealObject
	private Camera camera;
	private SurfaceTexture previewTexture;

	@Implementation
	protected void setPreviewTexture(SurfaceTexture surfaceTexture) {
		previewTexture = surfaceTexture;
		showFrame();
	}

	@Override
	@Implementation
	protected void startPreview() {
		super.startPreview();
		showFrame();
	}

	@Override
	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
		if(null != shutter) shutter.onShutter();
		if(null != raw) raw.onPictureTaken(null, camera);
		if(null == jpeg) return;
		final Camera.Size size = getParameters().getPictureSize();
		final Bitmap frame = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
		frame.eraseColor(Color.GRAY);
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
		jpeg.onPictureTaken(out.toByteArray(), camera);
	}

	/** As a device's camera does, a new frame on the texture reaches its frame-available listener. */
	private void showFrame() {
		if(null == previewTexture || !isPreviewing()) return;
		ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
				ClassParameter.from(WeakReference.class, new WeakReference<>(previewTexture)));
	}
}
