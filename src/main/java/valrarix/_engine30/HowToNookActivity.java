/*
 * Shows a help screen with three buttons wired in onCreate: one closes the screen, one opens a
 * settings activity, and one starts wallpaper selection. On API 14 and later the wallpaper button
 * delegates to HowToActivity.setWallpaperForVersion with the package name and the
 * ".WallpaperService" suffix. On older releases it fires the "com.bn.nook.CHANGE_WALLPAPER" intent
 * action instead.
 */
package valrarix._engine30;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

public class HowToNookActivity extends Activity {
	
	private class ButtonCloseListener implements View.OnClickListener {
		public void onClick(View v) {
			finish();
		}
	}
	private class ButtonSettingsListener implements View.OnClickListener {
		public void onClick(View v) {
			// The action string is the package name plus a fixed suffix, so package "a.b" launches
			// action "a.b.WallpaperSettings".
			String pkgSettingsAction = context.getPackageName();
			pkgSettingsAction += ".WallpaperSettings";
			startActivity(new Intent(pkgSettingsAction));
		}
	}
	private class ButtonTakeMeListener implements View.OnClickListener {
		public void onClick(View v) {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				HowToActivity.setWallpaperForVersion(context, getPackageName(),
						".WallpaperService", null);
			}
			else {
				Intent pickWallpaper = new Intent();
				pickWallpaper.setAction("com.bn.nook.CHANGE_WALLPAPER");
				startActivity(pickWallpaper);
			}
		}
	}

	ButtonCloseListener closeListener;
	ButtonSettingsListener settingsListener;
	ButtonTakeMeListener takeMeListener;
	/**
	 * Assigned as the last step of onCreate; the listeners read it only on a click, which comes
	 * after onCreate returns.
	 */
	Context context;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.howto_nook);
		
		LinearLayout layout = (LinearLayout) findViewById(R.id.howto_linearlayout);
		// The black background is applied only on API 14 and later; older releases keep the
		// layout's own background.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			layout.setBackgroundColor(0xFF000000);
		}
		
		Button b = (Button) findViewById(R.id.button_close);
		closeListener = new ButtonCloseListener();
		b.setOnClickListener(closeListener);
		
		b = (Button) findViewById(R.id.button_settings);
		settingsListener = new ButtonSettingsListener();
		b.setOnClickListener(settingsListener);
		
		b = (Button) findViewById(R.id.button_takeme);
		takeMeListener = new ButtonTakeMeListener();
		b.setOnClickListener(takeMeListener);
		
		context = getBaseContext();
	}
}
