/*
 * Opens a settings activity built on BaseWallpaperSettingsActivity and, in each test, adds one
 * engine preference control to an empty screen. Each test then drives the control as a user would:
 * tapping its list row, working its dialog and answering started activities with results. Results
 * are read back from the default shared preferences and from toasts, dialogs, the media store and
 * the image cache. Work posted to the main looper is flushed with idle(); results that take real
 * time are polled with await(). Views inside dialogs are found by walking the view tree by type
 * rather than by id.
 */
package valrarix._engine30;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.AttributeSetBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** A settings screen built on BaseWallpaperSettingsActivity with each of the engine's preference controls. */
@RunWith(RobolectricTestRunner.class)
public class PreferenceJobsTest {
	public static class Settings extends BaseWallpaperSettingsActivity {
		@Override
		protected SharedPreferences getGlobalPrefs() {
			// Returns the same default preferences the test reads through prefs, so controls and
			// asserts share one store.
			return PreferenceManager.getDefaultSharedPreferences(this);
		}
	}

	private Settings settings;
	private PreferenceScreen screen;
	private SharedPreferences prefs;

	@Before
	public void openSettings() {
		// setup takes the activity through create, start and resume, so its list view exists
		// before click looks for rows.
		settings = Robolectric.buildActivity(Settings.class).setup().get();
		// A fresh, empty screen for each test, so only the control under test is listed.
		screen = settings.getPreferenceManager().createPreferenceScreen(settings);
		settings.setPreferenceScreen(screen);
		prefs = PreferenceManager.getDefaultSharedPreferences(settings);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Up to 500 rounds of a 10 ms sleep plus an idle, about 5 s, before the final assert
		// fails.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	private static AttributeSetBuilder attrs(String key) {
		// Gives the control its android:key through attributes, as XML inflation would.
		return Robolectric.buildAttributeSet().addAttribute(android.R.attr.key, key);
	}

	private <P extends Preference> P add(P preference) {
		screen.addPreference(preference);
		// The preference list adapter syncs with the screen through a posted message, so the
		// looper is idled before click searches the rows.
		idle();
		return preference;
	}

	/** Taps the preference's row in the settings list. */
	private void click(Preference preference) {
		ListView list = settings.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Matches by identity and clicks as a tap would. A preference missing from the list is
			// silently not clicked, and the later asserts fail instead.
			if (list.getAdapter().getItem(i) == preference) list.performItemClick(null, i, i);
		}
		idle();
	}

	private static void press(DialogPreference preference, int button) {
		((AlertDialog) preference.getDialog()).getButton(button).performClick();
		idle();
	}

	private static ListView listOf(Dialog dialog) {
		return find(dialog.getWindow().getDecorView(), ListView.class);
	}

	/**
	 * Depth-first: returns the view itself if it has the type, otherwise the first match among its
	 * descendants, or null if there is none.
	 */
	private static <V> V find(View view, Class<V> type) {
		if (type.isInstance(view)) return type.cast(view);
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			V found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) return found;
		}
		return null;
	}

	private static int resourceOf(ImageView view) {
		// The resource the drawable was built from, so icons can be compared by resource id.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	private File picture(int width, int height) throws Exception {
		// Writes an all-black PNG of the given size, replacing any earlier "picture.png" in the
		// cache.
		File file = new File(settings.getCacheDir(), "picture.png");
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
		return file;
	}

	private int[] cachedSize(String name) {
		int[] size = new int[2];
		// The fourth array receives the decoded image's {width, height}; the third array is
		// discarded.
		assertNotNull(TextureManager.loadCachedImage(settings, name, new int[2], size, false));
		return size;
	}

	@Test
	public void imageButtonPicksAPictureAndCropsItToTheAspect() throws Exception {
		Preference background = new Preference(settings);
		background.setKey("background");
		background.setOnPreferenceClickListener(
				settings.new PrefButtonImageCustomListener(BaseWallpaperSettingsActivity.REQUESTCODE_PREF_IMAGE, 0, 2f));
		click(add(background));

		ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
		// The click must start an activity for a result under REQUESTCODE_PREF_IMAGE.
		assertEquals(BaseWallpaperSettingsActivity.REQUESTCODE_PREF_IMAGE, pick.requestCode);
		// A gallery hands back the picture's content Uri in the device's media store.
		ContentValues row = new ContentValues();
		row.put(MediaStore.Images.Media.DATA, picture(300, 100).getPath());
		row.put(MediaStore.Images.Media.DISPLAY_NAME, "picture.png");
		row.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
		// The media store row points at the PNG file, so the returned content Uri resolves to the
		// picture.
		Uri picked = settings.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
		shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
		// The editor dialog appears only after the picked image has been handled, so it is polled
		// for.
		await(() -> ShadowDialog.getLatestDialog() instanceof DialogImageEditor);

		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_image_editor_ok).performClick();
		idle();
		// Confirming the editor stores the key of the cropped image rather than the picked Uri.
		assertEquals("background_cstalt", prefs.getString("background", null));
		int[] size = cachedSize("background_cstalt");
		assertEquals(200, size[0]);
		assertEquals(100, size[1]);
	}

	@Test
	public void ringtoneButtonPreviewsAndInstallsTheSound() throws Exception {
		// A system raw sound serves as the tone; its bytes are compared with the installed file
		// below.
		int tone = Resources.getSystem().getIdentifier("fallbackring", "raw", "android");
		// Gives every data source empty media info so ShadowMediaPlayer can prepare and play
		// without real decoding.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());

		Preference ringtone = new Preference(settings);
		ringtone.setOnPreferenceClickListener(
				settings.new PrefButtonInstallRingtoneListener("beans.ogg", tone, android.R.string.untitled, android.R.string.ok));
		click(add(ringtone));
		DialogRingtone dialog = (DialogRingtone) ShadowDialog.getLatestDialog();

		Button preview = dialog.findViewById(R.id.ringtone_preview_btn);
		preview.performClick();
		// The first click starts playback and relabels the button ringtone_stop; the second stops
		// it and restores ringtone_preview.
		assertTrue(dialog._mediaPlayer.isPlaying());
		assertEquals(settings.getString(R.string.ringtone_stop), preview.getText().toString());
		preview.performClick();
		assertFalse(dialog._mediaPlayer.isPlaying());
		assertEquals(settings.getString(R.string.ringtone_preview), preview.getText().toString());

		// Install must add an audio row marked as a ringtone, make it the default ringtone and
		// copy the raw bytes to the row's DATA path.
		dialog.findViewById(R.id.ringtone_install_btn).performClick();
		try (Cursor row = settings.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] {
				MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.IS_RINGTONE}, null, null, null)) {
			assertTrue(row.moveToFirst());
			// Column 2 is IS_RINGTONE, in the order of the projection above.
			assertEquals(1, row.getInt(2));
			assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row.getLong(0)),
					RingtoneManager.getActualDefaultRingtoneUri(settings, RingtoneManager.TYPE_RINGTONE));
			try (InputStream sound = Resources.getSystem().openRawResource(tone)) {
				// The installed file must match the raw resource byte for byte.
				assertArrayEquals(sound.readAllBytes(), Files.readAllBytes(Paths.get(row.getString(1))));
			}
		}
		assertEquals(settings.getString(android.R.string.ok), ShadowToast.getTextOfLatestToast());

		dialog.findViewById(R.id.ringtone_done_btn).performClick();
		idle();
		// Done must close the dialog and drop it from the activity's activeDialogRingtones.
		assertFalse(dialog.isShowing());
		assertTrue(settings.activeDialogRingtones.isEmpty());
	}

	@Test
	public void colourPickerStoresTheChosenColourAsAVector4String() {
		PreferenceColor colour = add(new PreferenceColor(settings,
				attrs("tint").addAttribute(R.attr.iconSrc, "@drawable/preferencecolor_swatch").build()));
		click(colour);
		Dialog dialog = colour.getDialog();
		((SeekBar) dialog.findViewById(R.id.hue)).setProgress(0);
		((SeekBar) dialog.findViewById(R.id.saturation)).setProgress(100);
		((SeekBar) dialog.findViewById(R.id.value)).setProgress(100);
		((SeekBar) dialog.findViewById(R.id.alpha)).setProgress(50);
		// Hue 0 with full saturation and value is pure red; the positive button stores it.
		press(colour, DialogInterface.BUTTON_POSITIVE);

		Vector4 stored = new Vector4();
		stored.set(prefs.getString("tint", null), 0f, 1f);
		// Alpha progress 50 of 100 comes out as 127 of 255.
		assertEquals(Color.argb(127, 255, 0, 0), stored.getWebColor());
	}

	@Test
	public void sliderStoresItsValueBetweenMinAndMax() {
		PreferenceSlider slider = add(new PreferenceSlider(settings, attrs("speed")
				.addAttribute(android.R.attr.defaultValue, "25").addAttribute(R.attr.min, "10").addAttribute(R.attr.max, "50")
				.addAttribute(R.attr.minLabel, "Slow").addAttribute(R.attr.maxLabel, "Fast").build()));
		// The default is written to the preferences as soon as the slider is added.
		assertEquals("25", prefs.getString("speed", null));

		click(slider);
		Dialog dialog = slider.getDialog();
		SeekBar bar = dialog.findViewById(R.id.SliderBar);
		// The bar runs from 0 to max - min = 40, and default 25 sits at 25 - 10 = 15.
		assertEquals(40, bar.getMax());
		assertEquals(15, bar.getProgress());
		assertEquals("Slow", ((TextView) dialog.findViewById(R.id.SliderLabelLeft)).getText().toString());
		assertEquals("Fast", ((TextView) dialog.findViewById(R.id.SliderLabelRight)).getText().toString());
		bar.setProgress(30);
		// Progress 30 shows as 30 + 10 = 40.
		assertEquals("40", ((TextView) dialog.findViewById(R.id.SliderLabelCenter)).getText().toString());
		press(slider, DialogInterface.BUTTON_POSITIVE);
		assertEquals("40", prefs.getString("speed", null));
	}

	private PreferenceRadio radio(String value) {
		// Each radio has its own key, mode_X, but all write their radioValue under the shared key
		// "mode".
		return add(new PreferenceRadio(settings, attrs("mode_" + value)
				.addAttribute(R.attr.radioSharedKey, "mode").addAttribute(R.attr.radioValue, value).build()));
	}

	private boolean checked(Preference preference) {
		// Builds the row's view fresh and reads its radio button's state.
		return ((Checkable) preference.getView(null, settings.getListView()).findViewById(R.id.radio_button)).isChecked();
	}

	@Test
	public void radiosShareOneKey() {
		PreferenceRadio a = radio("A");
		PreferenceRadio b = radio("B");
		click(b);
		assertEquals("B", prefs.getString("mode", null));
		click(a);
		assertEquals("A", prefs.getString("mode", null));
		assertTrue(checked(a));
		// Choosing A must also uncheck B, since both share one stored value.
		assertFalse(checked(b));
	}

	@Test
	public void checkBoxListStoresTheCheckedValuesAndKeepsTheMinimum() {
		PreferenceCheckBoxList flavours = new PreferenceCheckBoxList(settings);
		flavours.setKey("flavours");
		flavours.setEntries(new String[] {"Apple", "Berry", "Cherry"});
		flavours.setEntryValues(new String[] {"a", "b", "c"});
		flavours.setMinSelection(2);
		flavours.setDefaultItem(1);
		click(add(flavours));
		// The minimum is met with the default item, then the first.
		assertEquals("a,b", prefs.getString("flavours", null));

		ListView rows = listOf(flavours.getDialog());
		// Checking Cherry adds c, keeping entry order.
		rows.performItemClick(null, 2, 2);
		assertEquals("a,b,c", prefs.getString("flavours", null));
		// Unchecking Apple leaves b and c, still meeting the minimum of 2.
		rows.performItemClick(null, 0, 0);
		assertEquals("b,c", prefs.getString("flavours", null));
		// Unchecking Berry would leave one item, below 2, so the value must not change and a toast
		// explains why.
		rows.performItemClick(null, 1, 1);
		assertEquals("b,c", prefs.getString("flavours", null));
		assertEquals("Select at least 2 items.", ShadowToast.getTextOfLatestToast());

		// A stored default item counts once toward the minimum.
		press(flavours, DialogInterface.BUTTON_POSITIVE);
		// The stored "b" is already the default item, so reaching 2 adds only a, not b a second
		// time.
		prefs.edit().putString("flavours", "b").commit();
		click(flavours);
		assertEquals("a,b", prefs.getString("flavours", null));

		// A separator with regex meaning is matched literally.
		press(flavours, DialogInterface.BUTTON_POSITIVE);
		prefs.edit().putString("flavours", "a.c").commit();
		flavours.setSeparator(".");
		click(flavours);
		// "a.c" split literally gives a and c, so rows 0 and 2 are checked and row 1 is not.
		rows = listOf(flavours.getDialog());
		assertTrue(rows.isItemChecked(0));
		assertFalse(rows.isItemChecked(1));
		assertTrue(rows.isItemChecked(2));
	}

	@Test
	public void checkBoxListWithIconShowsEachValuesIconInCheckableRows() {
		PreferenceCheckBoxListWithIcon parts = new PreferenceCheckBoxListWithIcon(settings);
		parts.setKey("parts");
		// Each value picks its icon by this prefix plus the lower-cased value: "Thumb" gives
		// color_picker_thumb.
		parts.setPrefix("color_picker");
		parts.setEntries(new String[] {"The frame", "The thumb"});
		parts.setEntryValues(new String[] {"Frame", "Thumb"});
		click(add(parts));

		ListView rows = listOf(parts.getDialog());
		rows.performItemClick(null, 1, 1);
		assertEquals("Thumb", prefs.getString("parts", null));
		// Idles so the list lays out its rows again before they are read.
		idle();
		View row = rows.getChildAt(1);
		// Rows must be CheckableLinearLayout, and their text must reflect the checked state.
		assertTrue(row instanceof CheckableLinearLayout);
		assertEquals(R.drawable.color_picker_thumb, resourceOf(row.findViewById(R.id.preferencecheckboxlistwithicon_listitem_icon)));
		CheckedTextView text = row.findViewById(android.R.id.text1);
		assertEquals("The thumb", text.getText().toString());
		assertTrue(text.isChecked());
		assertFalse(((CheckedTextView) rows.getChildAt(0).findViewById(android.R.id.text1)).isChecked());
	}

	@Test
	public void listWithIconHighlightsTheValueAndShowsItsIcon() {
		ListPreferenceWithIcon part = add(new ListPreferenceWithIcon(settings,
				attrs("part").addAttribute(R.attr.prefix, "color_picker").build()));
		part.setEntries(new String[] {"The frame", "The thumb"});
		part.setEntryValues(new String[] {"frame", "thumb"});
		part.setValue("frame");
		click(part);

		ListView rows = listOf(part.getDialog());
		// Row 0 holds the current value, "frame", so it must get the highlight background, black
		// text and the frame icon.
		View current = rows.getAdapter().getView(0, null, rows);
		assertEquals(R.drawable.listpreferencewithicon_listitem_highlight, shadowOf(current.getBackground()).getCreatedFromResId());
		assertEquals(0xff000000, ((TextView) current.findViewById(R.id.listpreferencewithicon_listitem_text)).getCurrentTextColor());
		assertEquals(R.drawable.color_picker_frame, resourceOf(current.findViewById(R.id.listpreferencewithicon_listitem_icon)));

		// Choosing a row stores its value and closes the dialog; the control's own icon then shows
		// the new value.
		rows.performItemClick(null, 1, 1);
		idle();
		assertEquals("thumb", prefs.getString("part", null));
		assertFalse(part.getDialog() != null && part.getDialog().isShowing());
		ImageView icon = part.getView(null, settings.getListView()).findViewById(R.id.listpreference_icon);
		assertEquals(R.drawable.color_picker_thumb, resourceOf(icon));
	}

	@Test
	public void saveLoadSavesASlotAndLoadsItBack() {
		PreferenceSaveLoad presets = new PreferenceSaveLoad(settings);
		presets.setKey("presets");
		presets.setSaveSlots(new String[] {"One", "Two"});
		// Saves one string and one int, so the slot must keep both types.
		presets.setPrefsToSave(new String[] {"folder", "speed"});
		add(presets);
		// A value with backslashes and a comma, which the slot's record escapes, ending in a backslash.
		String folder = "\\\\beans\\jar,lid\\";
		prefs.edit().putString("folder", folder).putInt("speed", 5).commit();

		click(presets);
		// Selects slot "Two", index 1.
		listOf(presets.getDialog()).performItemClick(null, 1, 1);
		// The neutral button saves the current values into the selected slot.
		press(presets, DialogInterface.BUTTON_NEUTRAL);
		// Overwrites both values, so only a real load can bring the saved ones back.
		prefs.edit().putString("folder", "none").putInt("speed", 9).commit();

		click(presets);
		// Positive loads the selected slot; the key "presets" must hold that slot's index, 1.
		press(presets, DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, prefs.getInt("presets", 0));
		// The string must survive its escaped record unchanged, and the int must come back as an
		// int.
		assertEquals(folder, prefs.getString("folder", null));
		assertEquals(5, prefs.getInt("speed", 0));
	}

	@Test
	public void customImageCopiesThePickedPictureIntoTheCache() throws Exception {
		PreferenceCustomImage image = add(new PreferenceCustomImage(settings,
				attrs("bg").addAttribute(R.attr.imageChooserToolTip, "Pick a picture").build()));
		image.setActivityStarter(settings);
		// Starter and request code are set before the click, so the chooser must start under code
		// 7.
		image.onRegisterActivityResultListener(7);
		click(image);

		ShadowActivity.IntentForResult chooser = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(7, chooser.requestCode);
		assertEquals(settings.getString(R.string.dialog_image_editor_system_chooser_title),
				chooser.intent.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
		// The tooltip attribute is shown as a toast when the chooser opens.
		assertEquals("Pick a picture", ShadowToast.getTextOfLatestToast());

		// Must return true for its own request code; here the file's Uri is passed directly.
		assertTrue(image.onActivityResult(7, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture(300, 100)))));
		// The copy finishes after the call returns, so the stored key is polled for.
		await(() -> "bg_cstalt".equals(prefs.getString("bg", null)));
		int[] size = cachedSize("bg_cstalt");
		// The copy keeps the full 300x100, unlike the cropped image in the first test.
		assertEquals(300, size[0]);
		assertEquals(100, size[1]);
	}
}
