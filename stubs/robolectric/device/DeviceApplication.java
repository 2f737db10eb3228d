/*
 * The device under Robolectric, when the application starts: registers the media store stand-in
 * (DeviceMediaStore) under the media authority, where Android's own media provider would answer, keeps
 * the public folders (Pictures/...) inside the external storage, as on a device, and gives the speaker
 * every sound, so that a MediaPlayer prepares and plays it (for two seconds). Where the system property
 * device.storage names a folder (the start sets it), the external storage and the media store live there
 * and outlast the run, as a device's do.
 */
package device;

import android.app.Application;
import android.os.Environment;
import android.provider.MediaStore;

import java.nio.file.Paths;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@Implements(Application.class)
public class DeviceApplication extends ShadowApplication {
	@Implementation
	protected void onCreate() {
		String storage = System.getProperty("device.storage");
		if (storage != null) {
			ShadowEnvironment.setExternalStorageDirectory(Paths.get(storage, "sdcard"));
		}
		Robolectric.setupContentProvider(DeviceMediaStore.class, MediaStore.AUTHORITY);
		ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
	}
}
