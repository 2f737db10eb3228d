/*
 * The device under Robolectric, when the application starts: registers the media store stand-in
 * (DeviceMediaStore) under the media authority, where Android's own media provider would answer.
 */
package device;

import android.app.Application;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;

@Implements(Application.class)
public class DeviceApplication extends ShadowApplication {
	@Implementation
	protected void onCreate() {
		Robolectric.setupContentProvider(DeviceMediaStore.class, MediaStore.AUTHORITY);
	}
}
