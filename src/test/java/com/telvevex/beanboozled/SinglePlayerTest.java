/*
 * Robolectric tests that drive the app's activity by tapping views and advancing the main looper,
 * through the title screen, the editions menu, the spinner wheel, the flavours list and the menu's
 * link buttons. Every test first calls start(), which stores the controller that view(), tap() and
 * finish() all read, so start() must come before any of them. finish() tears the activity down
 * after each test, and is also called mid-test before a second start(). ExpiredLinksActivity swaps
 * in resources with blank store URLs and an ended snapchat promotion, so the menu's hidden-link
 * branch can be reached.
 */
package com.telvevex.beanboozled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telvevex.beanboozled.ui.BeanView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SinglePlayerTest {
	/**
	 * Used both to build the launch intent and, through its shadow, to read the activities the app
	 * starts.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The activity of the latest start(); it stays null until the first start, which is why
	 * finish() checks it.
	 */
	private ActivityController<? extends MainActivity> controller;

	/** A build with no store URLs and whose snapchat promotion has ended. */
	public static class ExpiredLinksActivity extends MainActivity {
		/**
		 * Created on the first getResources() call and returned on every later one, so the
		 * activity always sees the same wrapper.
		 */
		private Resources resources;

		@Override
		public Resources getResources() {
			Resources real = super.getResources();
			if (resources == null) {
				// The wrapper shares the real assets, display metrics and configuration, so only
				// getText changes.
				resources = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
					@Override
					public CharSequence getText(int id) {
						// The three store URL ids give empty text here; the menu test expects
						// their buttons to be gone.
						if (id == R.string.store_locator_url || id == R.string.online_store_url || id == R.string.f5_online_store_url) {
							return "";
						}
						// The end date lies long in the past; every other id falls through to the
						// real resources.
						return id == R.string.snapchat_end_date ? "2001-01-01 00:00:00" : super.getText(id);
					}
				};
			}
			return resources;
		}
	}

	private MainActivity start(Class<? extends MainActivity> activity) {
		// Built like a launcher start, with the target class set to the given subclass.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, activity);
		// setup() takes the activity through create, start and resume; idle() then runs the work
		// it posted.
		controller = Robolectric.buildActivity(activity, launch).setup();
		idle();
		return controller.get();
	}

	@After
	public void finish() {
		if (controller != null) {
			// Running the full lifecycle lets a later start() in the same test begin from a fresh
			// activity.
			controller.pause().stop().destroy();
		}
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the render thread draw frames while the main looper's clock moves on. */
	private static void runUntil(BooleanSupplier done) throws InterruptedException {
		// At most 4000 rounds of 2 ms real sleep, each advancing the looper by 16 ms, about one
		// frame: roughly 8 s of real time and 64 s of looper time before the assert below fails.
		for (int i = 0; i < 4000 && !done.getAsBoolean(); i++) {
			Thread.sleep(2);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		}
		assertTrue(done.getAsBoolean());
	}

	private View view(int id) {
		return controller.get().findViewById(id);
	}

	/** Taps the view and lets the page animations run. */
	private void tap(int id) {
		// performClick() is true only when a click listener handled the tap, so a button with no
		// listener fails here.
		assertTrue(view(id).performClick());
		// One second of looper time lets the page transition animations finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void titleOpensTheEditionsMenuAndKeepsTheEdition() {
		start(MainActivity.class);
		assertEquals(View.VISIBLE, view(R.id.title_me_button_image).getVisibility());
		tap(R.id.title_me_button_image);
		// Tapping the title puts a MainFragment into the main content view.
		assertTrue(controller.get().getFragmentManager().findFragmentById(R.id.main_content_view) instanceof MainFragment);
		assertEquals(View.VISIBLE, view(R.id.main_menu_button_play).getVisibility());

		tap(R.id.main_menu_button_edition);
		// The edition button removes the fragment and goes back to the title, which now shows the
		// other edition's button.
		assertEquals(null, controller.get().getFragmentManager().findFragmentById(R.id.main_content_view));
		assertEquals(View.VISIBLE, view(R.id.title_f5_button_image).getVisibility());

		// The next start remembers the edition.
		finish();
		// A new activity instance in the same test, so the edition must have been stored outside
		// the activity.
		start(MainActivity.class);
		assertTrue(Editions.isMinionsEditionCurrent(controller.get()));
	}

	@Test
	public void theWheelLandsOnTheFlavourThatTheBeanShowsAndOutFlavoursStayOut() throws Exception {
		start(MainActivity.class);
		tap(R.id.title_sixth_button_image);
		tap(R.id.main_menu_button_play);
		SpinnerFragment fragment = (SpinnerFragment) controller.get().getFragmentManager().findFragmentById(R.id.main_content_view);
		// The wheel is a private field, read by reflection; renaming it breaks this test.
		Spinner spinner = ReflectionHelpers.getField(fragment, "spinner");

		tap(R.id.spinner_button);
		assertTrue(spinner.isSpinning());
		assertTrue(((android.media.MediaPlayer) ReflectionHelpers.getField(fragment, "spinnerSound")).isPlaying());
		runUntil(() -> !spinner.isSpinning());
		// Runs the work posted when the wheel stopped, which updates the bean view.
		idle();
		BeanView bean = (BeanView) view(R.id.spinner_flavor);
		assertEquals(spinner.getFlavorId(), bean.getFlavorId());
		assertEquals(app.getString(Flavors.getFlavorInfo(spinner.getFlavorId()).nameResId),
				((TextView) bean.findViewById(R.id.__beanview_name)).getText().toString());

		// A spin, and a spin that interrupts it, report the flavour they head for as the target.
		int next = (spinner.getFlavorIndex() + 1) % spinner.getFlavorCount();
		// With 8 flavours and index 7, next is (7 + 1) % 8 = 0, so the wrap-around is covered.
		spinner.spin(next);
		assertEquals(next, spinner.getTargetFlavorIndex());
		int last = (next + 1) % spinner.getFlavorCount();
		// (last + 0.5) * 360 / count is the middle of slot last; with 8 flavours and last 3 that
		// is 3.5 * 45 = 157.5 degrees.
		spinner.spinInterrupt((last + 0.5f) * 360f / spinner.getFlavorCount());
		assertEquals(last, spinner.getTargetFlavorIndex());
		runUntil(() -> !spinner.isSpinning());
		assertEquals(last, spinner.getFlavorIndex());

		// The flavour the wheel now shows is the one marked out of stock by the next tap.
		int out = spinner.getFlavorIndex();
		tap(R.id.spinner_out_button);
		assertFalse(bean.getInStock());
		assertFalse(view(R.id.spinner_out_button).isEnabled());
		assertEquals(View.VISIBLE, view(R.id.spinner_reset_flavors).getVisibility());
		// Three more spins must each land somewhere other than the flavour marked out.
		for (int i = 0; i < 3; i++) {
			tap(R.id.spinner_button);
			runUntil(() -> !spinner.isSpinning());
			assertNotEquals(out, spinner.getFlavorIndex());
		}
		tap(R.id.spinner_out_button);
		// The second tap marks the current flavour out as well, so two flavours are out across the
		// recreate.
		int secondOut = spinner.getFlavorIndex();

		// Turning the device keeps the wheel's state.
		RuntimeEnvironment.setQualifiers("+land");
		controller.recreate();
		idle();
		fragment = (SpinnerFragment) controller.get().getFragmentManager().findFragmentById(R.id.main_content_view);
		Spinner turned = ReflectionHelpers.getField(fragment, "spinner");
		assertEquals(secondOut, turned.getFlavorIndex());
		assertFalse(turned.isFlavorInStock(out));
		assertFalse(((BeanView) view(R.id.spinner_flavor)).getInStock());

		// Resetting brings every flavour back into stock and hides the reset button again.
		tap(R.id.spinner_reset_flavors);
		assertFalse(turned.isAnyFlavorExhausted());
		assertEquals(View.GONE, view(R.id.spinner_reset_flavors).getVisibility());
		assertTrue(((BeanView) view(R.id.spinner_flavor)).getInStock());
	}

	@Test
	public void flavoursListTheEditionsBeansAndOrderOpensTheStore() {
		start(MainActivity.class);
		tap(R.id.title_sixth_button_image);
		tap(R.id.main_menu_button_flavors);
		RecyclerView list = (RecyclerView) view(R.id.flavors_recyclerview);
		// Measuring and laying out by hand at 480 by 4000 lets the adapter bind children so the
		// first one can be read.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		// The sixth edition's list holds one row per entry in its spinner array.
		assertEquals(app.getResources().obtainTypedArray(R.array.spinner_6e).length(), list.getAdapter().getItemCount());
		BeanView first = (BeanView) list.getChildAt(0);
		assertEquals(app.getResources().obtainTypedArray(R.array.spinner_6e).getResourceId(0, 0), first.getFlavorId());

		tap(R.id.flavors_order_button);
		// The order button starts an activity whose data is the online store URL.
		assertEquals(Uri.parse(app.getString(R.string.online_store_url)), nextStarted().getData());
	}

	@Test
	public void menuLinksOpenTheirUrlsAndHideWhenEmptyOrEnded() {
		start(MainActivity.class);
		// The F5 edition's online store button opens the F5 store URL rather than the general one.
		tap(R.id.title_f5_button_image);
		tap(R.id.main_menu_button_online_store);
		assertEquals(Uri.parse(app.getString(R.string.f5_online_store_url)), nextStarted().getData());
		tap(R.id.main_menu_button_store_locator);
		assertEquals(Uri.parse(app.getString(R.string.store_locator_url)), nextStarted().getData());
		tap(R.id.main_menu_button_snapchat);
		assertEquals(Uri.parse(app.getString(R.string.snapchat_url)), nextStarted().getData());
		// The website button stands in only for absent store buttons.
		assertEquals(View.GONE, view(R.id.main_menu_button_website).getVisibility());
		finish();

		// With blank store URLs and an ended promotion, all three buttons hide and the website
		// button shows in their place.
		start(ExpiredLinksActivity.class);
		tap(R.id.title_sixth_button_image);
		assertEquals(View.GONE, view(R.id.main_menu_button_store_locator).getVisibility());
		assertEquals(View.GONE, view(R.id.main_menu_button_online_store).getVisibility());
		assertEquals(View.GONE, view(R.id.main_menu_button_snapchat).getVisibility());
		tap(R.id.main_menu_button_website);
		assertEquals(Uri.parse(app.getString(R.string.website_url)), nextStarted().getData());
	}
}
