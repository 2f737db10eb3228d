/*
 * Exercises three UI helpers inside a plain activity: the image editor dialog's crop, turn, reset,
 * help and cancel buttons; the calendar's month grid, title and month buttons; and a list click
 * listener that passes item clicks on to a sectioned adapter. JUnit builds a new test instance for
 * each test method, so each test gets its own activity.
 */
package valrarix._engine30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** DialogImageEditor, CalendarView and SectionedAdapterItemClickListener in an activity. */
@RunWith(RobolectricTestRunner.class)
public class DialogJobsTest {
	/**
	 * A field initializer, so it runs once per test method and every test starts from a new
	 * activity.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Shows the editor, presses the buttons in order, runs posted work and returns the result; the
	 * editor is reused, so each call starts from the state the last one left.
	 */
	private static Bitmap editAndPress(DialogImageEditor editor, int... buttons) {
		editor.show();
		for (int button : buttons) editor.findViewById(button).performClick();
		idle();
		return editor.getModifiedBitmap();
	}

	@Test
	public void imageEditorCropsToTheAspectAndTurnsThePicture() {
		DialogImageEditor editor = new DialogImageEditor(activity);
		// An aspect of 2 on a 300 by 100 bitmap gives the largest 2:1 area that fits, 200 by 100.
		editor.setAspectRatio(2f);
		editor.setBitmap(Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888));

		Bitmap cropped = editAndPress(editor, R.id.dialog_image_editor_ok);
		assertEquals(200, cropped.getWidth());
		assertEquals(100, cropped.getHeight());

		// Turned clockwise the picture is 100 wide and 300 tall, and the largest 2:1 area in it is
		// 100 by 50.
		Bitmap turned = editAndPress(editor, R.id.dialog_image_editor_rotate_cw, R.id.dialog_image_editor_ok);
		assertEquals(100, turned.getWidth());
		assertEquals(50, turned.getHeight());

		// Two counter-clockwise turns from the clockwise state leave a net turn, which reset
		// undoes, so the width is back to 200.
		Bitmap reset = editAndPress(editor, R.id.dialog_image_editor_rotate_ccw, R.id.dialog_image_editor_rotate_ccw,
				R.id.dialog_image_editor_reset, R.id.dialog_image_editor_ok);
		assertEquals(200, reset.getWidth());

		// Help shows a toast, and cancel closes the dialog and leaves no modified bitmap.
		assertNull(editAndPress(editor, R.id.dialog_image_editor_help, R.id.dialog_image_editor_cancel));
		assertEquals(activity.getString(R.string.dialog_image_editor_help_content), ShadowToast.getTextOfLatestToast());
		assertFalse(editor.isShowing());
	}

	@Test
	public void calendarShowsTheMonthAndMovesBetweenMonths() {
		CalendarView calendar = new CalendarView(activity);
		activity.setContentView(calendar);
		List<Integer> clicked = new ArrayList<>();
		// Records the item object at the clicked position, which for a day cell is its day number.
		calendar.setOnItemClickListener((parent, view, position, id) -> clicked.add((Integer) parent.getItemAtPosition(position)));
		idle();

		TextView title = calendar.findViewById(R.id.calendarview_title);
		String format = activity.getString(R.string.calendarview_title_format);
		Calendar month = Calendar.getInstance();
		month.set(Calendar.DATE, 1);
		assertEquals(DateFormat.format(format, month).toString(), title.getText().toString());

		GridView grid = (GridView) calendar.getChildAt(1);
		// The blanks before day 1 fill the week up to its weekday; a month beginning on a
		// Wednesday (4) has 4 - 1 = 3 blanks.
		int blanks = month.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
		assertEquals(blanks + month.getActualMaximum(Calendar.DAY_OF_MONTH), grid.getAdapter().getCount());
		TextView first = (TextView) grid.getAdapter().getView(blanks, null, grid);
		assertEquals("1", first.getText().toString());
		// Clicking the cell after the blanks reports day 1.
		grid.performItemClick(first, blanks, blanks);
		assertEquals(List.of(1), clicked);

		calendar.findViewById(R.id.calendarview_next).performClick();
		idle();
		month.add(Calendar.MONTH, 1);
		assertEquals(DateFormat.format(format, month).toString(), title.getText().toString());
		// One step forward and two back leaves the calendar one month before the current month.
		calendar.findViewById(R.id.calendarview_previous).performClick();
		calendar.findViewById(R.id.calendarview_previous).performClick();
		idle();
		month.add(Calendar.MONTH, -2);
		assertEquals(DateFormat.format(format, month).toString(), title.getText().toString());
	}

	/** Two sections, each a header row and its items. */
	static class Sections extends SectionedAdapter {
		/**
		 * Rows 0 and 3 are the headers, and the rows after each header are its items.
		 */
		final String[] rows = {"Fruit", "apple", "pear", "Spice", "pepper"};
		final List<String> clicked = new ArrayList<>();

		@Override public int getCount() { return rows.length; }
		@Override public Object getItem(int position) { return rows[position]; }
		@Override public long getItemId(int position) { return position; }
		/**
		 * Returns a new blank view each time; the test only clicks rows and never reads their
		 * text.
		 */
		@Override public View getView(int position, View view, ViewGroup parent) { return new TextView(parent.getContext()); }

		@Override
		public void onSectionItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Positions from 3 on belong to the second header; a click on a header row itself
			// records nothing, so position 4 gives "Spice/pepper".
			int header = position >= 3 ? 3 : 0;
			if (position != header) clicked.add(rows[header] + "/" + rows[position]);
		}
	}

	@Test
	public void sectionedListForwardsItemClicksToItsAdapter() {
		ListView list = new ListView(activity);
		Sections sections = new Sections();
		list.setAdapter(sections);
		list.setOnItemClickListener(new SectionedAdapterItemClickListener());
		// Position 4 is recorded; position 0 is a header and adds nothing.
		list.performItemClick(null, 4, 4);
		list.performItemClick(null, 0, 0);

		// With a header view the list's own adapter only wraps the sections, so they are named.
		ListView headed = new ListView(activity);
		headed.addHeaderView(new TextView(activity));
		headed.setAdapter(sections);
		headed.setOnItemClickListener(new SectionedAdapterItemClickListener());
		// The list passed in is the wrapper, and the assert shows this click added nothing.
		headed.performItemClick(null, 1, 1);
		// Given the sections directly, the listener reaches them, and the click at position 2 is
		// recorded as "Fruit/pear".
		headed.setOnItemClickListener(new SectionedAdapterItemClickListener(sections));
		headed.performItemClick(null, 2, 2);
		assertEquals(List.of("Spice/pepper", "Fruit/pear"), sections.clicked);
	}
}
