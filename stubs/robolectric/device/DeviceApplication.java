/*
 * The device under Robolectric, when the application starts: registers the media store stand-in
 * (DeviceMediaStore) under the media authority, where Android's own media provider would answer, and
 * puts the public folders (Pictures, ...) in the external storage's root, as a device has them.
 */
package device;

import android.app.Application;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;

@Implements(Application.class)
public class DeviceApplication extends ShadowApplication {
	@Implementation
	protected void onCreate() {
		Robolectric.setupContentProvider(DeviceMediaStore.class, MediaStore.AUTHORITY);
		ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
	}
}
