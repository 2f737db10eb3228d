/*
 * Stores a frame choice for each user name as an index into a fixed table of frame drawables, kept
 * in a private SharedPreferences file. Index 0 means no frame: setFrame hides the ImageView for
 * it. setNextFrame advances the stored index cyclically, shows the new frame and saves it;
 * setFrameFromPrefs only applies the saved index, and getFrame(Context, String) returns the
 * drawable id for it.
 */
package com.telvevex.beanboozled;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;

public class MinionsFrames {
    /**
     * The value 0 serves both as slot 0 of the table and as the result meaning no frame.
     */
    public static final int FRAME_NONE = 0;

    private static final String PREF_FRAME_KEY_PREFIX = "minions_frame_index/";

    private static final String FRAME_PREFERENCES = "minions_frame_prefs";

    /**
     * The no-frame entry must stay at index 0, because 0 is the default read index and the index
     * setFrame hides the view for.
     */
    private static final int[] FRAME_RESOURCE_IDS = {
            FRAME_NONE,             // ALWAYS FIRST: No frame
            R.drawable.minions_frame_01,
            R.drawable.minions_frame_02,
            R.drawable.minions_frame_03,
            R.drawable.minions_frame_04
    };

    public static int getFrame(Context context, String userName) {
        SharedPreferences prefs = context.getSharedPreferences(FRAME_PREFERENCES, Context.MODE_PRIVATE);

        // A user with no saved entry reads as index 0, which means no frame.
        int frameIndex = prefs.getInt(getPrefFrameKey(userName), 0);

        return getFrame(frameIndex);
    }

    public static void setFrameFromPrefs(Context context, ImageView imageView, String userName) {
        SharedPreferences prefs = context.getSharedPreferences(FRAME_PREFERENCES, Context.MODE_PRIVATE);

        int frameIndex = prefs.getInt(getPrefFrameKey(userName), 0);

        setFrame(imageView, frameIndex);
    }

    public static void setNextFrame(Context context, ImageView imageView, String userName) {
        SharedPreferences prefs = context.getSharedPreferences(FRAME_PREFERENCES, Context.MODE_PRIVATE);
        String prefKey = getPrefFrameKey(userName);

        int frameIndex = prefs.getInt(prefKey, 0);

        // The view is updated first and the new index is persisted afterwards; apply queues the
        // write instead of waiting for it.
        frameIndex = getNextFrameIndex(frameIndex);

        setFrame(imageView, frameIndex);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(prefKey, frameIndex);
        editor.apply();
    }

    private static int getNextFrameIndex(int frameIndex) {
        // Cycles through the five slots, so index 4 wraps to 0 (no frame) and index 0 becomes 1.
        return (frameIndex + 1) % FRAME_RESOURCE_IDS.length;
    }

    private static int getFrame(int frameIndex) {
        // An out-of-range index, such as 7 from an older entry, yields FRAME_NONE instead of
        // throwing.
        if (frameIndex >= 0 && frameIndex < FRAME_RESOURCE_IDS.length)
            return FRAME_RESOURCE_IDS[frameIndex];
        else
            return FRAME_NONE;
    }

    private static void setFrame(ImageView imageView, int frameIndex) {
        // This compares the index, not a resource id, with 0.
        if (frameIndex == FRAME_NONE)
            imageView.setVisibility(View.GONE);
        else {
            imageView.setImageResource(getFrame(frameIndex));
            imageView.setVisibility(View.VISIBLE);
        }
    }

    private static String getPrefFrameKey(String userName) {
        // Gives one key per user name; a null name becomes the text "null" through string
        // concatenation.
        return PREF_FRAME_KEY_PREFIX + userName;
    }

}
