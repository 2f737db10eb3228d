package com.telvevex.beanboozled;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;

/**
 * Utility class for applying and tracking E6 case frames.
 *
 */
public class E6Frames {

    /** Indicates that there is to be no frame applied. */
    public static final int FRAME_NONE = 0;


    /**
     * Saved preferences hold an index into this array, not a resource ID, so reordering or
     * inserting entries changes the frame every stored case shows. Slot 0 must stay FRAME_NONE.
     */
    private static final int[] FRAME_RESOURCE_IDS = {
            FRAME_NONE,
            R.drawable.frame_01,
            R.drawable.frame_05,
            R.drawable.frame_06
    };

    private static final String FRAME_PREFERENCES = "frame_prefs";
    private static final String PREF_FRAME_KEY_PREFIX = "frame_index/";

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

        // The view changes before the save. apply() updates the in-memory preferences at once and
        // writes to disk in the background, so a following getFrame already sees nextIndex.
        int nextIndex = getNextFrameIndex(index);
        setFrame(frameView, nextIndex);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(prefKey, nextIndex);
        editor.apply();
    }

    /** Returns the next frame index after the given index. */
    private static int getNextFrameIndex(int currentIndex) {
        // Wraps past the last frame back to none: with four entries, index 3 gives (3 + 1) % 4 =
        // 0, which hides the view.
        return (currentIndex + 1) % FRAME_RESOURCE_IDS.length;
    }

    /** Returns the frame resource ID for the given frame index. */
    private static int getFrame(int index) {
        // Any index outside 0..3 maps to FRAME_NONE.
        if (0 <= index && index < FRAME_RESOURCE_IDS.length) {
            return FRAME_RESOURCE_IDS[index];
        }

        return FRAME_NONE;
    }

    /** Sets the view to either show or hide the frame given an index. */
    private static void setFrame(ImageView frameView, int index) {
        // Compares the index, not a resource ID. This works only because FRAME_NONE is 0 and sits
        // at slot 0.
        if (index == FRAME_NONE) {
            frameView.setVisibility(View.GONE);
        } else {
            frameView.setImageResource(getFrame(index));
            frameView.setVisibility(View.VISIBLE);
        }
    }

    /** Adds the prefix to the case ID to get the prefs frame value key. */
    private static String getPrefFrameKey(String caseId) {
        // Each case gets its own key; a null caseId becomes the literal suffix "null".
        return PREF_FRAME_KEY_PREFIX + caseId;
    }
}
