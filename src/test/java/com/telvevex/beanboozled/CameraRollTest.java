/*
 * Robolectric tests that open the camera roll from the main menu and check its lists, popups,
 * sharing, deleting and back handling against real files. Helper methods first write pictures into
 * the app's folder under the public Pictures directory and register them in the media store, then
 * openCameraRoll builds MainActivity, clicks through to the camera roll and answers its permission
 * request. The controller and activity it stores in fields are what the other helpers read, so
 * each test calls it before using them. Loading happens off the main thread, so tests poll with
 * waitFor, which sleeps and idles the main looper between checks. The grid's child 0 is a help
 * tile tagged by view id, and each later child is a picture row whose share button carries the
 * file path as a tag.
 */
package com.telvevex.beanboozled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.waynejo.androidndkgif.GifEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The camera roll from the main menu, with pictures saved as the app's capture code saves them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraRollTest {
	/**
	 * Keys under which the permission request intent carries the requested names and the grant
	 * results; openCameraRoll reads the names and writes both back.
	 */
	private static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
	private static final String PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

	/**
	 * Set anew by each openCameraRoll call and kept so a test can pause and resume the activity.
	 */
	private ActivityController<MainActivity> controller;
	private Activity activity;

	@Test
	public void listsStillsAndGifsWithTheirHelpTiles() throws Exception {
		File still = placeStill("still.png");
		File gif = placeGif("animated.gif", Color.BLUE);
		// Two cells: the help tile and the one still, since the GIF belongs to the other list.
		GridView grid = openCameraRoll(2);
		assertEquals("helpimage", grid.getChildAt(0).getTag(R.id.tag_viewid));
		assertEquals(still.getPath(), shareButton(grid).getTag(R.id.tag_filename));
		ImageView thumbnail = grid.getChildAt(1).findViewById(R.id.listitem_cameraroll_image);
		// The thumbnail is loaded in the background, so it is awaited rather than asserted at
		// once.
		waitFor(() -> thumbnail.getVisibility() == View.VISIBLE && thumbnail.getDrawable() != null);

		activity.findViewById(R.id.cameraroll_gifbutton).performClick();
		// Both lists hold two cells here, so the count alone could pass on the old list; the share
		// path proves the GIF list is the one shown.
		waitFor(() -> grid.getChildCount() == 2 && gif.getPath().equals(shareButton(grid).getTag(R.id.tag_filename)));
		assertEquals("helpgif", grid.getChildAt(0).getTag(R.id.tag_viewid));

		activity.findViewById(R.id.cameraroll_imagesbutton).performClick();
		waitFor(() -> grid.getChildCount() == 2 && still.getPath().equals(shareButton(grid).getTag(R.id.tag_filename)));
		assertEquals("helpimage", grid.getChildAt(0).getTag(R.id.tag_viewid));
	}

	@Test
	public void aMediaChangeKeepsTheGifListShown() throws Exception {
		placeStill("still.png");
		File gif = placeGif("animated.gif", Color.BLUE);
		GridView grid = openCameraRoll(2);
		activity.findViewById(R.id.cameraroll_gifbutton).performClick();
		waitFor(() -> grid.getChildCount() == 2 && gif.getPath().equals(shareButton(grid).getTag(R.id.tag_filename)));

		// A new still, of which the media store tells its observers: the grid gets only the GIF list again, never
		// the help tile and two stills of the other list.
		List<Integer> counts = new ArrayList<>();
		// Records the adapter count at every change, so even a brief load of the stills list (help
		// tile plus two stills, 3) is caught.
		grid.getAdapter().registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				counts.add(grid.getAdapter().getCount());
			}
		});
		placeStill("second.png");
		activity.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
		waitFor(() -> !counts.isEmpty());
		// Gives any further reloads time to land before the final checks.
		idle();
		assertFalse(counts.toString(), counts.contains(3));
		assertEquals(2, grid.getChildCount());
		assertEquals(gif.getPath(), shareButton(grid).getTag(R.id.tag_filename));
	}

	@Test
	public void aStillOpensUnderTheFrameChosenForIt() throws Exception {
		placeStill("still.png");
		GridView grid = openCameraRoll(2);
		View row = grid.getChildAt(1);
		ImageView rowFrame = row.findViewById(R.id.listitem_cameraroll_frame);
		// Two presses of the frame button must leave frame_05 on the row, and the popup must open
		// with that same frame.
		row.findViewById(R.id.listitem_cameraroll_framebutton).performClick();
		row.findViewById(R.id.listitem_cameraroll_framebutton).performClick();
		assertEquals(R.drawable.frame_05, shadowOf(rowFrame.getDrawable()).getCreatedFromResId());

		row.findViewById(R.id.listitem_cameraroll_image).performClick();
		View popup = activity.findViewById(R.id.cameraroll_popup_stillimage_overlay);
		ImageView popupFrame = activity.findViewById(R.id.cameraroll_popup_stillimage_frame);
		assertEquals(View.VISIBLE, popup.getVisibility());
		assertEquals(View.VISIBLE, popupFrame.getVisibility());
		assertEquals(R.drawable.frame_05, shadowOf(popupFrame.getDrawable()).getCreatedFromResId());
		View image = activity.findViewById(R.id.cameraroll_popup_stillimage_image);
		// The still was erased to red, so a red centre means the image has been decoded and drawn.
		waitFor(() -> centre(image) == Color.RED);
		// The image sits centred on the frame, within one pixel.
		assertEquals((popupFrame.getTop() + popupFrame.getBottom()) / 2, (image.getTop() + image.getBottom()) / 2, 1);
	}

	@Test
	public void aGifPlaysInThePopupAndOneThatDoesNotDecodeShowsTheError() throws Exception {
		File gif = placeGif("animated.gif", Color.BLUE);
		// A GIF signature followed by two zero bytes, which is too short to decode.
		File broken = placeFile("broken.gif", "image/gif", new byte[] {'G', 'I', 'F', '8', '9', 'a', 0, 0});
		// Only the help tile, because both placed files are GIFs and the stills list is shown
		// first.
		GridView grid = openCameraRoll(1);
		activity.findViewById(R.id.cameraroll_gifbutton).performClick();
		waitFor(() -> grid.getChildCount() == 3);
		View gifImage = activity.findViewById(R.id.cameraroll_popup_image);

		rowWith(grid, broken).findViewById(R.id.listitem_cameraroll_image).performClick();
		// The error colour is read from the error drawable itself; checking it differs from blue
		// keeps the next wait from passing on the good GIF.
		int error = centre(BitmapFactory.decodeResource(activity.getResources(), R.drawable.animated_gif_error));
		assertNotEquals(Color.BLUE, error);
		waitFor(() -> centre(gifImage) == error);

		activity.findViewById(R.id.cameraroll_popup_back_button).performClick();
		assertEquals(View.GONE, activity.findViewById(R.id.cameraroll_popup_overlay).getVisibility());
		rowWith(grid, gif).findViewById(R.id.listitem_cameraroll_image).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.cameraroll_popup_overlay).getVisibility());
		waitFor(() -> centre(gifImage) == Color.BLUE);
	}

	@Test
	public void shareSendsTheFramedStillAndTheGifThroughTheFileProvider() throws Exception {
		placeStill("still.png");
		File gif = placeGif("animated.gif", Color.BLUE);
		GridView grid = openCameraRoll(2);
		// One frame press before sharing, so the shared PNG must carry a frame.
		grid.getChildAt(1).findViewById(R.id.listitem_cameraroll_framebutton).performClick();
		shareButton(grid).performClick();
		Intent share = sharedIntent();
		assertEquals("image/png", share.getType());
		// The framed still is written under the cache directory's temp folder and served from
		// there.
		File sent = served(share.getParcelableExtra(Intent.EXTRA_STREAM), new File(activity.getCacheDir(), "temp"));
		Bitmap framed;
		try (InputStream in = new FileInputStream(sent)) {
			framed = BitmapFactory.decodeStream(in);
		}
		// The still is 64 by 48, so a square result with a red centre and a non-red corner shows
		// the frame was drawn around it.
		assertEquals(framed.getWidth(), framed.getHeight());
		assertEquals(Color.RED, centre(framed));
		assertNotEquals(Color.RED, framed.getPixel(0, 0));
		// Pausing and resuming stands in for returning from the chooser, after which the progress
		// overlay must be hidden.
		controller.pause().resume(); // back from the chooser
		assertEquals(View.GONE, activity.findViewById(R.id.cameraroll_progressbar_overlay).getVisibility());

		activity.findViewById(R.id.cameraroll_gifbutton).performClick();
		waitFor(() -> grid.getChildCount() == 2 && gif.getPath().equals(shareButton(grid).getTag(R.id.tag_filename)));
		shareButton(grid).performClick();
		share = sharedIntent();
		assertEquals("image/gif", share.getType());
		// Unlike the still, the GIF is shared as the original file in the pictures folder.
		assertEquals(gif, served(share.getParcelableExtra(Intent.EXTRA_STREAM), pictures()));
	}

	@Test
	public void deleteAsksThenRemovesTheFileAndItsRow() throws Exception {
		File still = placeStill("still.png");
		GridView grid = openCameraRoll(2);
		grid.getChildAt(1).findViewById(R.id.listitem_cameraroll_deletebutton).performClick();
		// The delete button only opens a confirmation dialog; the file must still exist until it
		// is confirmed.
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(ask.isShowing());
		assertTrue(still.exists());

		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// A count of 1 means only the help tile is left.
		waitFor(() -> grid.getCount() == 1
				&& activity.findViewById(R.id.cameraroll_progressbar_overlay).getVisibility() == View.GONE);
		assertFalse(still.exists());
		// No media store row may still point at the deleted path.
		try (Cursor rows = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				null, MediaStore.Images.ImageColumns.DATA + " = ?", new String[] {still.getPath()}, null)) {
			assertEquals(0, rows.getCount());
		}
	}

	@Test
	public void backClosesAnOpenPopupFirst() throws Exception {
		placeStill("still.png");
		GridView grid = openCameraRoll(2);
		grid.getChildAt(1).findViewById(R.id.listitem_cameraroll_image).performClick();
		// The first back press only closes the popup and keeps the camera roll fragment; the
		// second returns to the main fragment.
		activity.onBackPressed();
		idle();
		assertEquals(View.GONE, activity.findViewById(R.id.cameraroll_popup_stillimage_overlay).getVisibility());
		assertTrue(activity.getFragmentManager().findFragmentById(R.id.main_content_view) instanceof CameraRollFragment);

		activity.onBackPressed();
		idle();
		assertTrue(activity.getFragmentManager().findFragmentById(R.id.main_content_view) instanceof MainFragment);
	}

	/** Starts the app, opens the sixth edition's main menu and its camera roll, allowing storage as the user would. */
	private GridView openCameraRoll(int cells) throws Exception {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		idle();
		activity.findViewById(R.id.title_sixth_button_image).performClick();
		idle();
		activity.findViewById(R.id.main_menu_button_camera).performClick();
		idle();
		// Robolectric records the runtime permission request as an activity started for a result.
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		String[] names = request.intent.getStringArrayExtra(PERMISSION_NAMES);
		shadowOf(activity.getApplication()).grantPermissions(names);
		// A zero-filled int array reports PERMISSION_GRANTED, which is 0, for every requested
		// name.
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
				.putExtra(PERMISSION_NAMES, names)
				.putExtra(PERMISSION_RESULTS, new int[names.length]));
		// Cleared so sharedIntent later finds only the activities started by the share button.
		shadowOf(activity).clearNextStartedActivities();
		idle();
		GridView grid = activity.findViewById(R.id.cameraroll_gridview);
		waitFor(() -> grid.getChildCount() == cells);
		return grid;
	}

	private Intent sharedIntent() throws InterruptedException {
		// The share intent reaches the started activities wrapped in a chooser.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		return share;
	}

	/** The file behind a shared uri of a folder that file_paths names, which the file provider serves with its name and size. */
	private File served(Uri uri, File root) {
		assertEquals(activity.getString(R.string.file_provider_authority), uri.getAuthority());
		// Drops the first path segment, the folder name, and resolves the rest against root: a
		// path of "/a/b.png" gives indexOf 2, so the file is root/b.png.
		File file = new File(root, uri.getPath().substring(uri.getPath().indexOf('/', 1)));
		// The provider must also answer a query with the file's display name and byte size.
		try (Cursor about = activity.getContentResolver().query(uri, null, null, null, null)) {
			assertTrue(about.moveToFirst());
			assertEquals(file.getName(), about.getString(about.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
			assertEquals(file.length(), about.getLong(about.getColumnIndexOrThrow(OpenableColumns.SIZE)));
		}
		return file;
	}

	private static View shareButton(GridView grid) {
		return grid.getChildAt(1).findViewById(R.id.listitem_cameraroll_sharebutton);
	}

	private static View rowWith(GridView grid, File file) {
		// Starts at 1 to skip the help tile.
		for (int i = 1; i < grid.getChildCount(); i++) {
			View row = grid.getChildAt(i);
			if (file.getPath().equals(row.findViewById(R.id.listitem_cameraroll_sharebutton).getTag(R.id.tag_filename))) {
				return row;
			}
		}
		throw new AssertionError("No row shows " + file);
	}

	private static int centre(View view) {
		// Before layout the view has no size and cannot be drawn; 0 is returned so a waitFor keeps
		// polling.
		if (view.getWidth() == 0) {
			return 0;
		}
		Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(shot));
		return centre(shot);
	}

	private static int centre(Bitmap bitmap) {
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	private File placeStill(String name) throws Exception {
		// Not square, so any squareness in the shared image comes from the frame.
		Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		File file = new File(pictures(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return addToMediaStore(file, "image/png");
	}

	private File placeGif(String name, int colour) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(colour);
		File file = new File(pictures(), name);
		GifEncoder encoder = new GifEncoder();
		// Two identical frames make the file animated; the blue fill is what the popup's centre is
		// checked against.
		encoder.init(40, 20, file.getPath(), GifEncoder.EncodingType.ENCODING_TYPE_FAST);
		encoder.encodeFrame(bitmap, 100);
		encoder.encodeFrame(bitmap, 100);
		encoder.close();
		return addToMediaStore(file, "image/gif");
	}

	private File placeFile(String name, String mimeType, byte[] content) throws Exception {
		File file = new File(pictures(), name);
		Files.write(file.toPath(), content);
		return addToMediaStore(file, mimeType);
	}

	private static File pictures() {
		File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				RuntimeEnvironment.getApplication().getString(R.string.image_directory));
		folder.mkdirs();
		return folder;
	}

	/** As the app's capture code registers a saved picture. */
	private static File addToMediaStore(File file, String mimeType) {
		Context context = RuntimeEnvironment.getApplication();
		ContentValues values = new ContentValues(6);
		values.put(MediaStore.Images.Media.TITLE, context.getString(R.string.image_title));
		values.put(MediaStore.Images.Media.DISPLAY_NAME, context.getString(R.string.image_display_name));
		values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
		values.put(MediaStore.Images.Media.ORIENTATION, 0);
		values.put(MediaStore.Images.ImageColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.Images.ImageColumns.SIZE, file.length());
		// Only files with a media store row are listed by the camera roll.
		context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		return file;
	}

	/** Idles the main looper while the app's background tasks run, for at most five seconds. */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// At most 500 rounds of 10 ms, about five seconds; the final assertion fails the test if
		// the condition never held.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	private static void idle() throws InterruptedException {
		// A fixed ten rounds, for steps that have no condition to wait on.
		for (int i = 0; i < 10; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
