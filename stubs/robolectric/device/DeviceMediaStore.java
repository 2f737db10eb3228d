/*
 * Stand-in for the device's media store, under Robolectric, which has no provider for it: the images
 * table at content://media/.../images/media with the columns and selections that the app uses, kept in
 * SQLite (in memory, or in the folder that the system property device.storage names). A row's bucket is
 * the folder of its file, as on a device. DeviceApplication registers it when the application starts,
 * where Android's own media provider would be.
 */
package device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

public class DeviceMediaStore extends ContentProvider {
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		String storage = System.getProperty("device.storage");
		db = storage == null ? SQLiteDatabase.create(null)
				: SQLiteDatabase.openOrCreateDatabase(new File(storage, "media.db"), null);
		db.execSQL("CREATE TABLE IF NOT EXISTS images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, title TEXT,"
				+ " _display_name TEXT, mime_type TEXT, orientation INTEGER, _size INTEGER, bucket_id INTEGER,"
				+ " bucket_display_name TEXT)");
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues row = new ContentValues(values);
		String data = values.getAsString(MediaStore.MediaColumns.DATA);
		if (data != null) {
			File folder = new File(data).getParentFile();
			row.put(MediaStore.Images.ImageColumns.BUCKET_ID, folder.getPath().toLowerCase().hashCode());
			row.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, folder.getName());
		}
		return ContentUris.withAppendedId(uri, db.insert("images", null, row));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		Cursor rows = db.query("images", projection, where(uri, selection), args(uri, args), null, null, order);
		rows.setNotificationUri(getContext().getContentResolver(), uri);
		return rows;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		int deleted = db.delete("images", where(uri, selection), args(uri, args));
		getContext().getContentResolver().notifyChange(uri, null);
		return deleted;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return db.update("images", values, where(uri, selection), args(uri, args));
	}

	@Override
	public String getType(Uri uri) {
		try (Cursor row = query(uri, new String[] {MediaStore.MediaColumns.MIME_TYPE}, null, null, null)) {
			return row.moveToFirst() ? row.getString(0) : null;
		}
	}

	/** A row's own uri (ending in its id) selects that row. */
	private static boolean isRow(Uri uri) {
		return uri.getLastPathSegment() != null && uri.getLastPathSegment().matches("\\d+");
	}

	private static String where(Uri uri, String selection) {
		return !isRow(uri) ? selection : "_id = ?" + (selection == null ? "" : " AND (" + selection + ")");
	}

	private static String[] args(Uri uri, String[] args) {
		if (!isRow(uri)) {
			return args;
		}
		String[] all = new String[1 + (args == null ? 0 : args.length)];
		all[0] = uri.getLastPathSegment();
		if (args != null) {
			System.arraycopy(args, 0, all, 1, args.length);
		}
		return all;
	}
}
