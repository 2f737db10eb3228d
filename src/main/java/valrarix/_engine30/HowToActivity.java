/*
 * Shows a how-to screen for a live wallpaper and sends its buttons to the wallpaper picker, a
 * store page or an upgrade activity. onCreate checks whether the device can show live wallpapers,
 * then picks an orientation layout or a no-support layout and wires the listeners. IS_FREE_VERSION
 * and IS_UPGRADABLE are read in onCreate, so they must hold their values before it runs. The
 * static helpers take any Context: setWallpaperForVersion joins package and service names, tries
 * the direct change-wallpaper intent on API 16+, and falls back to a toast plus the chooser.
 */
package valrarix._engine30;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public class HowToActivity extends Activity
{
	// To use HowToActivity class, update the following settings.
	protected int APP_NAME = R.string.howto_namedefault;  // R.string resource ID for app name, if any
	/**
	 * Defaults to false, so unless set the upgrade button is hidden and the paid description is
	 * shown.
	 */
	protected boolean IS_FREE_VERSION;
	protected boolean IS_UPGRADABLE = false;        // True when you have an "upgrade" button
	protected String FULL_VERSION_PACKAGE;          // This should be the full name of the full version of the app (for the Upsell button)
	
	/**
	 * Read only by the upgrade listener, which builds its Intent from it, so it needs a value when
	 * IS_FREE_VERSION and IS_UPGRADABLE are both true.
	 */
	protected Class<? extends Activity> upsellActivityClass = null;

	// Internal variables
	Context context;
	/**
	 * Each listener is created only when its button is wired; the others stay null.
	 */
	ButtonTakeMeListener takeMeListener;
	ButtonProductsListener productsListener;
	ButtonBuyListener buyListener;
	ButtonUpgradeListener upgradeListener;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Set after super.onCreate but before setContentView, so the dialog theme applies to the
		// inflated layout.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			setTheme(android.R.style.Theme_Holo_Dialog);
		}
		// Determine if wallpapers are supported
		PackageManager pm = getPackageManager();
		boolean wallpaper_ok = pm.hasSystemFeature(PackageManager.FEATURE_LIVE_WALLPAPER);
		// With |=, either the feature flag or any activity answering the chooser action is enough
		// to count as supported.
		wallpaper_ok |= isIntentAvailable(HowToActivity.this, WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER); 
		
		// UI time
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		if(wallpaper_ok)
		{
			// Orientation is read on each creation, so a rotation that recreates the activity
			// picks the matching layout.
			Configuration mCurConfig = this.getResources().getConfiguration();
			if (mCurConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				setContentView(R.layout.howto_landscape);
			}
			else
			{
				setContentView(R.layout.howto);
			}
			
			Button butTakeMe = (Button)findViewById(R.id.button_takeme);
			takeMeListener = new ButtonTakeMeListener();
			butTakeMe.setOnClickListener(takeMeListener);
			// The label changes on API 16+ because the click then opens the named wallpaper
			// directly rather than the chooser.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			{
				SysLog.writeV("Detected SDK16+");
				butTakeMe.setText(R.string.howto_setforme);
			}

			Button butProducts = (Button)findViewById(R.id.button_otherproducts);
			productsListener = new ButtonProductsListener();
			butProducts.setOnClickListener(productsListener);
			
			Button butUpgrade = (Button)findViewById(R.id.button_upgrade);
			// Free and upgradable opens the upgrade activity, free otherwise opens the store page,
			// and paid hides the button.
			if (IS_FREE_VERSION)
			{
				if (IS_UPGRADABLE)
				{
					upgradeListener = new ButtonUpgradeListener();
					butUpgrade.setOnClickListener(upgradeListener);
				}
				else
				{
					buyListener = new ButtonBuyListener();
					butUpgrade.setOnClickListener(buyListener);
				}
			}
			else
			{
				butUpgrade.setVisibility(View.GONE);
			}
			
			TextView howto1text = (TextView)findViewById(R.id.howto_description);
			if (IS_FREE_VERSION)
			{
				howto1text.setText(R.string.howto_text1);
			}
			else
			{
				howto1text.setText(R.string.howto_text1_paid);
			}
		}
		else
		{
			// This layout gets no listeners, so only context is set below.
			setContentView(R.layout.howto_nosupport);
		}
		// The listeners use this context for resources and for starting activities.
		context = this.getBaseContext();
	}

	// Checks if intent is available
	public static boolean isIntentAvailable(Context context, String action)
	{
	    final PackageManager packageManager = context.getPackageManager();
	    final Intent intent = new Intent(action);
	    // MATCH_DEFAULT_ONLY counts only activities that accept implicit intents; one match is
	    // enough for true.
	    List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
	    return resolveInfo.size() > 0;
	}
	
	public String wallpaperServiceName()
	{
		// The leading dot matters: setWallpaperForVersion appends this to the package, so package
		// "a.b" gives "a.b.WallpaperService".
		return ".WallpaperService"; 
	}
	
	public static void setWallpaperForVersion(Context current, String pkg, String service, String alertText)
	{
		setWallpaperForVersionSeparated(current, pkg, pkg + service, alertText);
	}
	
	// Launches the live wallpaper chooser
	public static void setWallpaperForVersionSeparated(Context current, String pkg, String component, String alertText)
	{
		// Stays true below API 16, or when the direct launch throws, for example when no activity
		// handles it.
		boolean doChooser = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			try
			{
				ComponentName cn = new ComponentName(pkg, component);
				Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
				intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, cn);
				// NEW_TASK is needed because callers may pass a non-activity Context, such as the
				// base context.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				current.startActivity(intent);
				doChooser = false;
			}
			catch(Exception e)
			{
				// Fall back to the chooser
			}
		}
		
		if (doChooser)
		{
			if (alertText != null)
			{
				Toast toast = Toast.makeText(current, alertText, Toast.LENGTH_LONG);
				// Centered, with the x offset halved and the y offset set to 200 pixels.
				toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, toast.getXOffset() / 2, 200);
				toast.show();
			}
		}
		
		// The toast shows just before the chooser opens, telling the user which wallpaper to pick.
		if (doChooser)
		{
			Intent i = new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			current.startActivity(i);
		}
	}
	
	// Checks if a service is running
	public static boolean checkServiceRunning(Context current, String pkg, String service)
	{
		boolean isRunning = false;
		ActivityManager manager = (ActivityManager)current.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the first 100 running services are checked; a match needs the process name to equal
		// pkg and the class name to equal service exactly.
		for (ActivityManager.RunningServiceInfo service_info : manager.getRunningServices(100))
		{
			if (pkg.contentEquals(service_info.process))
			{
				if (service_info.service.getClassName().contentEquals(service))
				{
					isRunning = true;
					SysLog.writeV("checkServiceRunning: Found running wallpaper service!");
					break;
				}
			}
		}
		return isRunning;
	}
	
	// Call this for shortcut / test
	public static void testLaunchHowToActivity(Context current, String pkg, String activity)
	{
		Intent intent = new Intent(Intent.ACTION_MAIN);
		// The explicit component decides which activity starts; the action and category travel
		// with the intent.
		intent.addCategory(Intent.CATEGORY_INFO);
		intent.setComponent(new ComponentName(pkg, activity));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		current.startActivity(intent);
	}
	
	// Button "Take Me" calls the live wallpaper intent
	private class ButtonTakeMeListener implements View.OnClickListener
	{
		public void onClick(View v)
		{
			Resources r = context.getResources();
			// The toast text is two resource strings around the app name, joined by single spaces.
			String alertText = r.getString(R.string.howto_toast1) + " " + r.getString(APP_NAME) + " " + r.getString(R.string.howto_toast2);
			HowToActivity.setWallpaperForVersion(context, getPackageName(), wallpaperServiceName(), alertText);
		}
	};
	
	// Button "Other Products" goes to the developer page.
	private class ButtonProductsListener implements View.OnClickListener
	{
		public void onClick(View v)
		{
			Uri marketUri =  Uri.parse("https://play.google.com/store/apps/developer?id=Example+Developer");
			Intent myIntent = new Intent(Intent.ACTION_VIEW, marketUri);
			startActivity(myIntent);
		}
	};
	
	// Button "More Details" goes to market if the full version package is set
	private class ButtonBuyListener implements View.OnClickListener
	{
		public void onClick(View v)
		{
			// With no package set, the click does nothing.
			if (FULL_VERSION_PACKAGE != null)
			{
				String marketURL = "http://market.android.com/details?id=" + FULL_VERSION_PACKAGE;
				Uri marketUri =  Uri.parse(marketURL);
				Intent myIntent = new Intent(Intent.ACTION_VIEW, marketUri);
				startActivity(myIntent);
			}
		}
	};
	
	// Button "More Details" goes to upgrade activity
	private class ButtonUpgradeListener implements View.OnClickListener
	{
		public void onClick(View v)
		{
			Intent i = new Intent(context, upsellActivityClass);
			startActivity(i);
		}
	};
}
