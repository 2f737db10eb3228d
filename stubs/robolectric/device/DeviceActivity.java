/*
 * The host's Activity under Robolectric, where Robolectric's own shadow falls short of Android: its
 * showDialog(int, Bundle) drops the Bundle that Android hands on to onCreateDialog(int, Bundle), and
 * its onBackPressed only finishes, where Android first pops the fragment back stack. Both run
 * Android's own code here. robolectric.properties applies it to every run.
 */
package device;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(Activity.class)
public class DeviceActivity extends ShadowActivity {
	@RealObject private Activity activity;

	@ForType(Activity.class)
	interface ActivityDirect {
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void onBackPressed();
	}

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		return reflector(ActivityDirect.class, activity).showDialog(id, args);
	}

	@Implementation
	@Override
	protected void onBackPressed() {
		reflector(ActivityDirect.class, activity).onBackPressed();
	}
}
