package valrarix._engine30;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Engine log under one fixed tag. When writeToSD is set, each line is also appended to a log file
 * in the app's external files directory. The file is opened on the first line written after
 * AppContext has a context, because writeToSD may be set before there is one.
 */
public final class SysLog
{
	private static final String TAG = "engine30";
	private static final String LOG_FILE_NAME = "syslog.txt";

	public static boolean writeToSD = false;

	private static PrintWriter sdWriter = null;

	public static void writeD(String msg)
	{
		Log.d(TAG, msg);
		writeFile("D", msg);
	}

	/**
	 * Formats with String.format only when arguments are given, so a message holding a '%' of its
	 * own is logged as it is.
	 */
	public static void writeD(String format, Object... args)
	{
		writeD(args.length == 0 ? format : String.format(format, args));
	}

	public static void writeV(String msg)
	{
		Log.v(TAG, msg);
		writeFile("V", msg);
	}

	public static void writeW(String msg)
	{
		Log.w(TAG, msg);
		writeFile("W", msg);
	}

	/**
	 * Closes the log file. The next line written with writeToSD set opens it again.
	 */
	public static synchronized void shutdown()
	{
		if(sdWriter != null)
		{
			sdWriter.close();
			sdWriter = null;
		}
	}

	private static synchronized void writeFile(String level, String msg)
	{
		if(!writeToSD) return;

		if(sdWriter == null)
		{
			final Context context = AppContext.getContext();
			if(context == null) return;

			final File dir = context.getExternalFilesDir(null);
			if(dir == null) return;

			try
			{
				sdWriter = new PrintWriter(new FileWriter(new File(dir, LOG_FILE_NAME), true), true);
			}
			catch(IOException e)
			{
				Log.w(TAG, "Cannot open the log file: " + e);
				return;
			}
		}

		sdWriter.println(System.currentTimeMillis() + " " + level + " " + msg);
	}
}
