package valrarix._engine30;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's ShadowActivity builds a managed dialog with onCreateDialog(int) alone, dropping the
 * Bundle that showDialog(int, Bundle) gives; this runs Android's own showDialog, which hands it on to
 * onCreateDialog(int, Bundle). robolectric.properties applies it to every test.
 */
@Implements(Activity.class)
public class ShadowShowDialogWithArgs extends ShadowActivity {
	@RealObject private Activity activity;

	@ForType(Activity.class)
	interface ActivityDirect {
		@Direct
		boolean showDialog(int id, Bundle args);
	}

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		return reflector(ActivityDirect.class, activity).showDialog(id, args);
	}
}
