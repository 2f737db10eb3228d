/*
 * Host stand-in: a wallpaper engine as Android's wallpaper service attaches it to the home screen,
 * not as a preview. Under Robolectric no engine can be attached (WallpaperManager does not load),
 * and an unattached engine has no host to ask whether it is a preview.
 */
package host;

import android.service.wallpaper.WallpaperService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WallpaperService.Engine.class)
public class HostWallpaperEngine {
	@Implementation
	protected boolean isPreview() {
		return false;
	}
}
