/*
 * Exercises the how-to, upsell and rate-reminder screens as Robolectric activities, clicking their
 * buttons and reading the intents they start from the application's queue of started activities.
 * Small subclasses set the screens' fields in instance initializers, which run at construction and
 * so before onCreate builds the views. Live wallpapers are reported as supported before each test,
 * and one test turns the feature off to see the fallback screen. The reminder tests call
 * RateAppReminder.app_launched repeatedly on one activity and move its stored first-launch time
 * back to cross the day limit.
 */
package valrarix._engine30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** HowToActivity, HowToNookActivity, BaseUpsellActivity and RateAppReminder, as an app uses them. */
@RunWith(RobolectricTestRunner.class)
public class ScreensJobsTest {
	public static class FreeHowTo extends HowToActivity {
		{
			IS_FREE_VERSION = true;
			FULL_VERSION_PACKAGE = "com.example.beans.full";
		}
	}

	public static class UpgradableHowTo extends HowToActivity {
		{
			IS_FREE_VERSION = true;
			IS_UPGRADABLE = true;
			upsellActivityClass = Upsell.class;
		}
	}

	public static class Upsell extends BaseUpsellActivity {
		{
			FULL_VERSION_PACKAGE = "com.example.beans.full";
			description = "All the flavours";
			bullet1 = "No ads";
		}
	}

	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void liveWallpapersAreSupported() {
		// Set before each test because the how-to screens check this feature; the landscape test
		// turns it off again midway.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LIVE_WALLPAPER, true);
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	/**
	 * Each call takes the oldest recorded start off the queue, so the assertions read intents in
	 * the order the clicks produced them.
	 */
	private Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void freeHowToSetsTheWallpaperAndSendsTheBuyButtonToTheStore() {
		Activity howTo = Robolectric.buildActivity(FreeHowTo.class).setup().get();
		assertEquals(app.getString(R.string.howto_text1), ((TextView) howTo.findViewById(R.id.howto_description)).getText().toString());
		assertEquals(app.getString(R.string.howto_setforme), ((Button) howTo.findViewById(R.id.button_takeme)).getText().toString());

		click(howTo, R.id.button_takeme);
		Intent set = nextStarted();
		assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, set.getAction());
		// Expects the package's own WallpaperService, named from the app's package name, as the
		// wallpaper to set.
		assertEquals(new ComponentName(app.getPackageName(), app.getPackageName() + ".WallpaperService"),
				set.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, ComponentName.class));

		click(howTo, R.id.button_upgrade);
		Intent store = nextStarted();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// Built from the FULL_VERSION_PACKAGE that FreeHowTo sets.
		assertEquals("http://market.android.com/details?id=com.example.beans.full", store.getDataString());
	}

	@Test
	@Config(qualifiers = "land")
	public void paidHowToInLandscapeShowsThePaidTextAndNoUpgrade() {
		// The base class, with no fields changed, is expected to show the paid text and hide the
		// upgrade button.
		Activity howTo = Robolectric.buildActivity(HowToActivity.class).setup().get();
		LinearLayout root = (LinearLayout) ((ViewGroup) howTo.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(LinearLayout.HORIZONTAL, root.getOrientation());
		assertEquals(app.getString(R.string.howto_text1_paid), ((TextView) howTo.findViewById(R.id.howto_description)).getText().toString());
		assertEquals(View.GONE, howTo.findViewById(R.id.button_upgrade).getVisibility());

		// With the feature off, a new activity shows only a message TextView in place of the
		// layout with buttons.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LIVE_WALLPAPER, false);
		Activity unsupported = Robolectric.buildActivity(HowToActivity.class).setup().get();
		assertNull(unsupported.findViewById(R.id.button_takeme));
		TextView message = (TextView) ((ViewGroup) unsupported.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(app.getString(R.string.howto_nosupport), message.getText().toString());
	}

	@Test
	public void upgradableHowToOpensTheUpsellScreenWhichSendsToTheStore() {
		Activity howTo = Robolectric.buildActivity(UpgradableHowTo.class).setup().get();
		// With IS_UPGRADABLE set, the upgrade button opens upsellActivityClass rather than the
		// store.
		click(howTo, R.id.button_upgrade);
		Intent upsellIntent = nextStarted();
		assertEquals(Upsell.class.getName(), upsellIntent.getComponent().getClassName());

		// Started with the intent the how-to screen sent, as the system would.
		Activity upsell = Robolectric.buildActivity(Upsell.class, upsellIntent).setup().get();
		assertEquals("All the flavours", ((TextView) upsell.findViewById(R.id.upsell_desc)).getText().toString());
		assertEquals("No ads", ((TextView) upsell.findViewById(R.id.upsell_bullet1)).getText().toString());
		click(upsell, R.id.button_upgrade);
		assertEquals("http://market.android.com/details?id=com.example.beans.full", nextStarted().getDataString());
		click(upsell, R.id.button_web);
		assertEquals(Intent.ACTION_VIEW, nextStarted().getAction());
	}

	@Test
	public void nookHowToSetsTheWallpaperOpensTheSettingsAndCloses() {
		Activity nook = Robolectric.buildActivity(HowToNookActivity.class).setup().get();
		click(nook, R.id.button_takeme);
		assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, nextStarted().getAction());
		click(nook, R.id.button_settings);
		// Expects the settings screen to be addressed by an action made of the package name and
		// ".WallpaperSettings".
		assertEquals(app.getPackageName() + ".WallpaperSettings", nextStarted().getAction());
		click(nook, R.id.button_close);
		assertTrue(nook.isFinishing());
	}

	@Test
	public void rateReminderAsksAfterTheLaunchesAndDaysUntilDeclined() {
		// The caller's theme gives its dialogs a title, which the reminder unwraps.
		ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);
		controller.get().setTheme(android.R.style.Theme_Material_Light);
		Activity activity = controller.setup().get();
		// Three calls on the first day each return false and show no dialog, so the launch count
		// alone is not enough.
		assertFalse(RateAppReminder.app_launched(activity, "Beans", 2, 3));
		assertFalse(RateAppReminder.app_launched(activity, "Beans", 2, 3));
		// The third launch comes on the day of the first.
		assertFalse(RateAppReminder.app_launched(activity, "Beans", 2, 3));
		assertNull(ShadowDialog.getLatestDialog());

		SharedPreferences rater = activity.getSharedPreferences("apprater", 0);
		// Moves the first launch back two days: 2 * 24 * 3600 * 1000 = 172,800,000 ms.
		rater.edit().putLong("date_firstlaunch", System.currentTimeMillis() - 2 * 24 * 3600 * 1000L).commit();
		assertTrue(RateAppReminder.app_launched(activity, "Beans", 2, 3));
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The dialog's content view holds one layout whose children are, by position, the message
		// at 0 and the decline button at 3.
		ViewGroup content = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(app.getString(R.string.rate_enjoy) + " Beans " + app.getString(R.string.rate_support),
				((TextView) content.getChildAt(0)).getText().toString());
		Button no = (Button) content.getChildAt(3);
		assertEquals(app.getString(R.string.rate_no), no.getText().toString());
		no.performClick();
		// Runs the queued main-thread work so the dismissal has happened before isShowing is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		// After declining, further launches return false.
		assertFalse(RateAppReminder.app_launched(activity, "Beans", 2, 3));
	}

	@Test
	public void rateButtonWithoutAStoreAppStillStoresTheChoice() {
		ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);
		controller.get().setTheme(android.R.style.Theme_Material_Light);
		Activity activity = controller.setup().get();
		// Makes starting an activity with no matching component throw, as on a device without a
		// store app; the test expects the dialog to close and the choice to stick anyway.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// With arguments 0 and 1 the first launch already shows the dialog.
		assertTrue(RateAppReminder.app_launched(activity, "Beans", 0, 1));
		Dialog dialog = ShadowDialog.getLatestDialog();
		ViewGroup content = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		// The child at position 1 is the rate button.
		content.getChildAt(1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertFalse(RateAppReminder.app_launched(activity, "Beans", 0, 1));
	}
}
