/*
 * Runs an app-widget provider, service, widget and configuration activity on Robolectric's main
 * looper and records what the widgets do as strings in one static list. The provider names Service
 * as its service. Service makes a Widget for each id and treats the action "CLICK" as a click,
 * Widget logs ticks, view updates and single or double clicks, and Configuration adds a "flavour"
 * extra to the update it sends. Tests start the service with intents taken from the application's
 * queue of started services and advance looper time to fire timed work.
 */
package valrarix._engine30.appwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppWidgetJobsTest {
	/**
	 * Static and shared by all tests, so each test clears it before the events it checks.
	 */
	static final List<String> events = new ArrayList<>();

	public static class Provider extends BaseAppWidgetProvider {
		@Override
		protected Class<? extends BaseAppWidgetService> getAppWidgetServiceClass() {
			return Service.class;
		}
	}

	public static class Widget extends BaseAppWidget {
		Widget(int id) {
			super(id);
		}

		@Override protected void setAppWidgetValuesForConfigurationActivity(Intent intent) { }
		@Override public void update(BaseAppWidgetService service, long time) { events.add("tick " + widgetID); }
		@Override public void updateView(BaseAppWidgetService service, long time) { events.add("view " + widgetID); }
		@Override protected void handleDoubleClick(String action) { events.add("double " + widgetID); }
		@Override protected void handleSingleClick(String action) { events.add("single " + widgetID); }
		@Override protected Class<? extends BaseAppWidgetService> getAppWidgetServiceClass() { return Service.class; }
		@Override protected Class<? extends BaseAppWidgetConfigurationActivity> getAppWidgetConfigurationActivityClass() { return null; }
	}

	public static class Service extends BaseAppWidgetService {
		@Override protected BaseAppWidget createAppWidget(int id) { return new Widget(id); }
		/**
		 * Maps every click action to "SINGLE", which isSingleClickAction then accepts.
		 */
		@Override public String getSingleClickActionForClickAction(String action) { return "SINGLE"; }
		@Override protected BaseAppWidget createAppWidgetFromIntent(int id, Intent intent) {
			events.add("configured " + id + " " + intent.getStringExtra("flavour"));
			return new Widget(id);
		}
		@Override protected boolean isClickAction(String action) { return "CLICK".equals(action); }
		@Override protected boolean isSingleClickAction(String action) { return "SINGLE".equals(action); }
		@Override protected void updateAppWidgetFromIntent(BaseAppWidget widget, Intent intent) { }
		@Override protected void deleteAppWidget(BaseAppWidget widget) { events.add("deleted " + widget.getWidgetID()); }
		@Override protected Class<? extends BaseAppWidgetProvider> getAppWidgetProviderClass() { return Provider.class; }
	}

	public static class Untimed extends Service {
		/**
		 * An interval of 0 is the case the zero-interval test checks for no periodic tick.
		 */
		@Override protected long getUpdateIntervalMS() { return 0; }
	}

	public static class Configuration extends BaseAppWidgetConfigurationActivity {
		@Override protected SharedPreferences getGlobalPrefs() { return PreferenceManager.getDefaultSharedPreferences(this); }
		@Override protected void initializeFromExistingAppWidget(Intent intent) { }
		@Override protected void setAppWidgetUpdateIntentValues(Intent intent) { intent.putExtra("flavour", "lime"); }
		@Override protected Class<? extends BaseAppWidgetService> getAppWidgetServiceClass() { return Service.class; }
	}

	/**
	 * The click intent the service reads: action "CLICK" plus the widget id extra.
	 */
	private static Intent click(int id) {
		return new Intent("CLICK").putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
	}

	@Test
	public void widgetsTickAndTellSingleFromDoubleClicks() {
		events.clear();
		AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
		int[] ids = shadowOf(manager).createWidgets(Provider.class, android.R.layout.simple_list_item_1, 2);

		// The provider's update reaches the service as the intent that it reads.
		Intent update = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("valrarix._engine30.appwidget.ACTION_APPWIDGET_UPDATE", update.getAction());
		// Creating and starting the service with the update intent ticks both widgets, then
		// updates both views.
		Service service = Robolectric.buildService(Service.class, update).create().startCommand(0, 1).get();
		assertEquals(List.of("tick " + ids[0], "tick " + ids[1], "view " + ids[0], "view " + ids[1]), events);

		events.clear();
		// Five seconds of looper time bring exactly one more round of ticks and view updates.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(List.of("tick " + ids[0], "tick " + ids[1], "view " + ids[0], "view " + ids[1]), events);

		events.clear();
		// Two clicks on the first widget 200 ms apart are expected as one double click; the lone
		// click on the second, with 600 ms to wait, as a single click.
		service.onStartCommand(click(ids[0]), 0, 2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		service.onStartCommand(click(ids[0]), 0, 3);
		service.onStartCommand(click(ids[1]), 0, 4);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		// Drops the ticks and view updates the timer may add while idling, leaving only clicks.
		events.removeIf(e -> e.startsWith("tick") || e.startsWith("view"));
		assertEquals(List.of("double " + ids[0], "single " + ids[1]), events);

		events.clear();
		new Provider().onDeleted(RuntimeEnvironment.getApplication(), new int[] {ids[1]});
		// onDeleted hands its work to the service as a started-service intent, which deletes only
		// the second widget.
		service.onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 5);
		events.removeIf(e -> e.startsWith("tick") || e.startsWith("view"));
		assertEquals(List.of("deleted " + ids[1]), events);
	}

	@Test
	public void zeroIntervalServiceStartsWithoutAPeriodicTick() {
		events.clear();
		AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
		shadowOf(manager).createWidgets(Provider.class, android.R.layout.simple_list_item_1, 1);
		// Created without a start command, and ten seconds of looper time still log nothing.
		Robolectric.buildService(Untimed.class).create();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(List.of(), events);
	}

	@Test
	public void configurationActivityPlacesTheWidgetOnOkAndCancelsOnCancel() {
		// The same widget id 42 is given to both runs of the activity.
		Intent placed = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 42);
		Activity cancelled = Robolectric.buildActivity(Configuration.class, placed).setup().get();
		cancelled.findViewById(valrarix._engine30.R.id.baseappwidget_configurationactivity_cancel_button).performClick();
		assertTrue(cancelled.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
		// Cancel finishes with RESULT_CANCELED and starts no service.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

		Activity configured = Robolectric.buildActivity(Configuration.class, placed).setup().get();
		configured.findViewById(valrarix._engine30.R.id.baseappwidget_configurationactivity_ok_button).performClick();
		assertTrue(configured.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(configured).getResultCode());
		assertEquals(42, shadowOf(configured).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

		events.clear();
		Intent update = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// The update carries the "flavour" extra that Configuration adds, so the service builds
		// widget 42 from the intent and then updates its view, with no tick.
		Robolectric.buildService(Service.class, update).create().startCommand(0, 1);
		assertEquals(List.of("configured 42 lime", "view 42"), events);
	}
}
