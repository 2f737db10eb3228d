package com.telvevex.beanboozled.util;

import android.os.Environment;

import com.telvevex.beanboozled.R;
import com.telvevex.beanboozled.VersionDefinition;

import valrarix._engine30.AppContext;

import java.io.File;

public class VideoManager
{
	/**
	 * Returns the same video.mp4 path in Movies/<image_directory> on every call, or null if that
	 * directory cannot be made. The file itself is not created.
	 */
	public static File getVideoFile()
	{
		// Make sure that our directory is available.
		String imageDirectoryName = AppContext.getContext().getString(R.string.image_directory);
		File imageDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), imageDirectoryName);
		if (!imageDirectory.exists())
		{
			// Create the directory if it doesn't yet exist.
			imageDirectory.mkdirs();

			// Check for directory existence and return error if we
			// couldn't create it.
			imageDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), imageDirectoryName);
			if (!imageDirectory.exists())
			{
				Log.w(VersionDefinition.TAG, "BitmapManager.SaveBitmapTask.doInBackground: Image directory not found.");
				return null;
			}
		}

		// Create the file to which we're writing.
		return new File(imageDirectory, "video.mp4");
	}
}
