/*
 * Remembers a decorative frame per screen as an index in the "frame_prefs" SharedPreferences,
 * under the key "frame_index/" plus the screen name. It maps that index to a drawable.
 * setNextFrame advances the index cyclically, updates the ImageView and saves the new index.
 * setFrameFromPrefs reapplies the saved index. Index 0 means no frame and hides the image.
 */
package com.telvevex.beanboozled;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;

public class Frames
{
	private static final String FRAME_PREFERENCES = "frame_prefs";

	private static final String PREF_FRAME_KEY_PREFIX = "frame_index" + '/';

	public static final int FRAME_NONE = 0;

	/**
	 * Index 0 holds FRAME_NONE, so the cycle has five steps: no frame, then four drawables.
	 */
	private static final int[] FRAME_RESOURCE_IDS = new int[] {FRAME_NONE,
			R.drawable.frame_01,
			R.drawable.frame_02,
			R.drawable.frame_03,
			R.drawable.frame_04
	};

	public static int getFrame(Context context, String screenName)
	{
		String prefKey = getPrefFrameKey(screenName);
		SharedPreferences prefs = context.getSharedPreferences(FRAME_PREFERENCES, 0);
		// A screen with no saved entry defaults to index 0 and so returns FRAME_NONE.
		return getFrame(prefs.getInt(prefKey, 0));
	}

	public static void setFrameFromPrefs(Context context, ImageView frameImage, String screenName)
	{
		SharedPreferences prefs = context.getSharedPreferences(FRAME_PREFERENCES, 0);
		String prefKey = getPrefFrameKey(screenName);
		setFrame(frameImage, prefs.getInt(prefKey, 0));
	}

	public static void setNextFrame(Context context, ImageView frameImage, String screenName)
	{
		SharedPreferences prefs = context.getSharedPreferences(FRAME_PREFERENCES, 0);
		String prefKey = getPrefFrameKey(screenName);
		int nextFrameIndex = getNextFrameIndex(prefs.getInt(prefKey, 0));
		setFrame(frameImage, nextFrameIndex);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(prefKey, nextFrameIndex);
		editor.apply();
	}


	private static int getNextFrameIndex(int frameIndex)
	{
		// Wraps around the table length; for example, index 2 gives 3, while index 4 gives (4 + 1)
		// % 5 = 0, back to no frame.
		return (frameIndex + 1) % FRAME_RESOURCE_IDS.length;
	}

	private static int getFrame(int frameIndex)
	{
		if(frameIndex >= 0 && frameIndex < FRAME_RESOURCE_IDS.length)
		{
			return FRAME_RESOURCE_IDS[frameIndex];
		}
		// A saved index outside 0..4 maps to 0, the same value as no frame.
		return 0;
	}

	private static void setFrame(ImageView imageView, int frameIndex)
	{
		// The test is on the index, not the resource id. Index 0 hides the view; any other index
		// shows the drawable looked up for it.
		if(frameIndex == 0)
		{
			imageView.setVisibility(View.GONE);

		}
		else
		{
			imageView.setImageResource(getFrame(frameIndex));
			imageView.setVisibility(View.VISIBLE);
		}
	}

	private static String getPrefFrameKey(String screenName)
	{
		return PREF_FRAME_KEY_PREFIX + screenName;
	}
}
