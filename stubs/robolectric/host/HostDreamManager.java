/*
 * Host stand-in: Android's dream manager, as far as a dream service asks it, under Robolectric,
 * which has none. To show a dream it starts the dream's DreamActivity, which hands its window to
 * the dream; the other calls change nothing. Its Dream shadow destroys that activity once it
 * finishes, as Android's activity manager does.
 */
package host;

import android.app.Activity;
import android.content.Intent;
import android.service.dreams.DreamActivity;
import android.service.dreams.IDreamManager;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

@Implements(className = "android.service.dreams.DreamService$DefaultInjector", isInAndroidSdk = false)
public class HostDreamManager {
	private static final Map<Activity, ActivityController<DreamActivity>> dreams = new ConcurrentHashMap<>();

	@Implementation
	protected IDreamManager getDreamManager() {
		return (IDreamManager)Proxy.newProxyInstance(IDreamManager.class.getClassLoader(), new Class<?>[] {IDreamManager.class},
				(proxy, method, args) -> {
					switch(method.getName()) {
					case "startDreamActivity": {
						final ActivityController<DreamActivity> dream = Robolectric.buildActivity(DreamActivity.class, (Intent)args[0]);
						dreams.put(dream.get(), dream);
						dream.setup();
						return null;
					}
					case "hashCode":
						return System.identityHashCode(proxy);
					case "equals":
						return proxy == args[0];
					case "toString":
						return "HostDreamManager";
					default:
						return boolean.class == method.getReturnType() ? false : null;
					}
				});
	}

	/** The dream's activity, destroyed once it finishes. */
	@Implements(DreamActivity.class)
	public static class Dream extends ShadowActivity {
		@RealObject
		private DreamActivity activity;

		@Override
		@Implementation
		protected void finishAndRemoveTask() {
			super.finishAndRemoveTask();
			final ActivityController<DreamActivity> dream = dreams.remove(activity);
			if(null != dream) dream.pause().stop().destroy();
		}
	}
}
