/*
 * Stand-in for the device's media store, under Robolectric, which has no provider for it: the images
 * table at content://media/.../images/media and the audio table at content://media/.../audio/media, with
 * the columns and selections that the app and the engine use, kept in SQLite (in memory, or in the folder
 * that the system property device.storage names). Each row's file is in the device's storage: a row
 * inserted with a relative path gets its file in that folder of the external storage, and openFile opens
 * a row's file to read or write. A row's bucket is the folder of its file, as on a device.
 * DeviceApplication registers it when the application starts, where Android's own media provider would be.
 */
package device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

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
		db.execSQL("CREATE TABLE IF NOT EXISTS audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, title TEXT,"
				+ " _display_name TEXT, mime_type TEXT, relative_path TEXT, artist TEXT, is_ringtone INTEGER,"
				+ " is_notification INTEGER, is_alarm INTEGER, is_music INTEGER, bucket_id INTEGER, bucket_display_name TEXT)");
		return true;
	}

	/** The table of the uri's media type: content://media/<volume>/images/... or .../audio/... */
	private static String table(Uri uri) {
		return uri.getPathSegments().get(1);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues row = new ContentValues(values);
		String data = values.getAsString(MediaStore.MediaColumns.DATA);
		String relativePath = values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
		if (data == null && relativePath != null) {
			data = new File(new File(Environment.getExternalStorageDirectory(), relativePath),
					values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)).getPath();
			row.put(MediaStore.MediaColumns.DATA, data);
		}
		if (data != null) {
			File folder = new File(data).getParentFile();
			row.put(MediaStore.Images.ImageColumns.BUCKET_ID, folder.getPath().toLowerCase().hashCode());
			row.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, folder.getName());
		}
		return ContentUris.withAppendedId(uri, db.insert(table(uri), null, row));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		Cursor rows = db.query(table(uri), projection, where(uri, selection), args(uri, args), null, null, order);
		rows.setNotificationUri(getContext().getContentResolver(), uri);
		return rows;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		int deleted = db.delete(table(uri), where(uri, selection), args(uri, args));
		getContext().getContentResolver().notifyChange(uri, null);
		return deleted;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return db.update(table(uri), values, where(uri, selection), args(uri, args));
	}

	@Override
	public String getType(Uri uri) {
		try (Cursor row = query(uri, new String[] {MediaStore.MediaColumns.MIME_TYPE}, null, null, null)) {
			return row.moveToFirst() ? row.getString(0) : null;
		}
	}

	/** Opens the file of the uri's row, to read or write as the mode says (a file to write is made with its folder). */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		try (Cursor row = query(uri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
			if (!row.moveToFirst() || row.getString(0) == null) {
				throw new FileNotFoundException("No file for " + uri);
			}
			File file = new File(row.getString(0));
			file.getParentFile().mkdirs();
			return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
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
