package com.telvevex.beanboozled;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;

/**
 * Utility class for applying and tracking the frame textures that are
 * given to Fiery 5th Edition cases.
 *
 */
public class F5Frames {

    /** Indicates that there is to be no frame applied. */
    public static final int FRAME_NONE = 0;


    /**
     * Preferences store an index into this array, so its order must stay fixed once indices are
     * saved. Slot 0 stays FRAME_NONE.
     */
    private static final int[] FRAME_RESOURCE_IDS = {
            FRAME_NONE,
            R.drawable.f5_frame_01,
            R.drawable.f5_frame_02,
            R.drawable.f5_frame_03,
            R.drawable.f5_frame_04,
            R.drawable.f5_frame_05,
    };

    /**
     * A file and key prefix separate from E6Frames keep the two frame cycles independent, even for
     * the same case ID.
     */
    private static final String FRAME_PREFERENCES = "f5_frame_prefs";
    private static final String PREF_FRAME_KEY_PREFIX = "f5_frame_index/";

    //
    // STATIC FUNCTIONS
    //

    /**
     * Returns the resource ID for the frame that is currently set for
     * the given case.  If no frame is set, returns {@link #FRAME_NONE}.
     */
    public static int getFrame(
            Context context,
            String caseId) {

        SharedPreferences prefs = context.getSharedPreferences(
                FRAME_PREFERENCES,
                Context.MODE_PRIVATE);

        int index = prefs.getInt(getPrefFrameKey(caseId), FRAME_NONE);

        return getFrame(index);
    }

    /**
     * Call to set a frame onto the given view using the saved value
     * from the shared preferences for the given case ID.
     */
    public static void setFrameFromPrefs(
            Context context,
            ImageView frameView,
            String caseId) {

        SharedPreferences prefs = context.getSharedPreferences(
                FRAME_PREFERENCES,
                Context.MODE_PRIVATE);

        int index = prefs.getInt(getPrefFrameKey(caseId), FRAME_NONE);
        setFrame(frameView, index);
    }

    /**
     * Call to set the next frame onto the given view and save the
     * new frame value into the shared preferences for the given case.
     * @param context
     * @param frameView The ImageView to apply the resource a frame to.
     * @param caseId The ID of the case that this frame applies to.
     */
    public static void setNextFrame(
            Context context,
            ImageView frameView,
            String caseId) {

        SharedPreferences prefs = context.getSharedPreferences(
                FRAME_PREFERENCES,
                Context.MODE_PRIVATE);

        String prefKey = getPrefFrameKey(caseId);
        int index = prefs.getInt(prefKey, FRAME_NONE);

        // The view changes first. apply() makes the new value visible to reads at once while the
        // disk write runs in the background.
        int nextIndex = getNextFrameIndex(index);
        setFrame(frameView, nextIndex);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(prefKey, nextIndex);
        editor.apply();
    }

    /** Returns the next frame index after the given index. */
    private static int getNextFrameIndex(int currentIndex) {
        // With six entries, index 5 gives (5 + 1) % 6 = 0, so the cycle returns to no frame.
        return (currentIndex + 1) % FRAME_RESOURCE_IDS.length;
    }

    /** Returns the frame resource ID for the given frame index. */
    private static int getFrame(int index) {
        // Any index outside 0..5 yields FRAME_NONE.
        if (0 <= index && index < FRAME_RESOURCE_IDS.length) {
            return FRAME_RESOURCE_IDS[index];
        }

        return FRAME_NONE;
    }

    /** Sets the view to either show or hide the frame given an index. */
    private static void setFrame(ImageView frameView, int index) {
        // Tests the index against FRAME_NONE, relying on it being both 0 and the first slot.
        if (index == FRAME_NONE) {
            frameView.setVisibility(View.GONE);
        } else {
            frameView.setImageResource(getFrame(index));
            frameView.setVisibility(View.VISIBLE);
        }
    }

    /** Adds the prefix to the case ID to get the prefs frame value key. */
    private static String getPrefFrameKey(String caseId) {
        // A null caseId becomes the literal suffix "null".
        return PREF_FRAME_KEY_PREFIX + caseId;
    }
}
