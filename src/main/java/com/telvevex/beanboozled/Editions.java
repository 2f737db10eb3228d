package com.telvevex.beanboozled;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.TypedValue;

/**
 * Operations for managing the Beanboozled case editions that the
 * application knows about.  An edition is a collection of data
 * relevant to a case.
 *
 */
public class Editions {

    /**
     * Display and spinner data for one edition, stored in editions under the edition's resource
     * ID.
     */
    public static class EditionInfo {
        /** Resource ID for the string edition name. */
        public int nameResId;
        /** Resource ID for the name stored in shared preferences. */
        public int saveNameResId;
        /** Resource ID for the spinner flavor array. */
        public int spinnerFlavorArrayResId;
        /** Texture name for the spinner background. */
        public String spinnerTextureName;
        /** The X-offset of the back portion of the spinner on the left. */
        public float spinnerOffset;

        public EditionInfo(
                int nameResId,
                int saveNameResId,
                int spinnerFlavorArrayResId,
                String spinnerTextureName,
                float spinnerOffset) {

            this.nameResId = nameResId;
            this.saveNameResId = saveNameResId;
            this.spinnerFlavorArrayResId = spinnerFlavorArrayResId;
            this.spinnerTextureName = spinnerTextureName;
            this.spinnerOffset = spinnerOffset;
        }
    }

    /** Name of the preferences that stores information about the current edition. */
    private static final String SHARED_PREFS_NAME = "EditionPrefs";

    /** Preference key for the current edition. */
    private static final String SAVE_EDITION = "SaveEdition";

    /** The set of editions that are known by the application. */
    private static SparseArray<EditionInfo> editions = new SparseArray<>();

    /** The resource ID of the default edition. */
    private static int defaultEditionId = 0;

    /** The currently selected edition. */
    private static int savedEditionId = -1;

    //----------------------------------------------------------
    // STATIC FUNCTIONS
    //----------------------------------------------------------

    public static void initialize(Context context) {

        // Resetting both lets a repeated call rebuild the set and re-read the saved edition from
        // preferences.
        editions.clear();
        savedEditionId = -1;

        // Retrieve all edition loaded from configuration.
        TypedArray editionsArray = context.getResources().obtainTypedArray(R.array.editions);
        for (int edInd = 0; edInd < editionsArray.length(); ++edInd) {
            // IDs not handled below are skipped, including the 0 returned for an entry that is not
            // a resource. A repeated ID replaces the earlier entry. In every case,
            // Float.parseFloat throws if the offset string is not a number, which aborts
            // initialization.
            int editionResId = editionsArray.getResourceId(edInd, 0);
            switch (editionResId) {

                case R.id.edition_third:
                    // The texture is kept as the drawable's entry name, not its resource ID.
                    editions.put(editionResId, new EditionInfo(
                            R.string.edition_name_third,
                            R.string.edition_save_name_third,
                            R.array.spinner_3e,
                            context.getResources().getResourceEntryName(R.drawable.spinner_3e),
                            Float.parseFloat(context.getString(R.string.spinner_3e_offset))
                    ));

                    break;

                case R.id.edition_fourth:
                    editions.put(editionResId, new EditionInfo(
                            R.string.edition_name_fourth,
                            R.string.edition_save_name_fourth,
                            R.array.spinner_4e,
                            context.getResources().getResourceEntryName(R.drawable.spinner_4e),
                            Float.parseFloat(context.getString(R.string.spinner_4e_offset))
                    ));

                    break;

                case R.id.edition_fifth:
                    editions.put(editionResId, new EditionInfo(
                            R.string.edition_name_fifth,
                            R.string.edition_save_name_fifth,
                            R.array.spinner_5e,
                            context.getResources().getResourceEntryName(R.drawable.spinner_5e),
                            Float.parseFloat(context.getString(R.string.spinner_5e_offset))
                    ));

                    break;

                // Unlike fiery5 and minions, this edition is added without a flag check.
                // has6thEdition and isSixthEditionCurrent apply SIXTH_ENABLED instead.
                case R.id.edition_sixth:
                    editions.put(editionResId, new EditionInfo(
                            R.string.edition_name_sixth,
                            R.string.edition_save_name_sixth,
                            R.array.spinner_6e,
                            context.getResources().getResourceEntryName(R.drawable.spinner_6e),
                            Float.parseFloat(context.getString(R.string.spinner_6e_offset))
                    ));

                    break;

                case R.id.edition_fiery5:
                    // Only add the edition if enabled for this version.
                    if (VersionDefinition.FIERY5_ENABLED) {
                        editions.put(editionResId, new EditionInfo(
                                R.string.edition_name_fiery5,
                                R.string.edition_save_name_fiery5,
                                R.array.spinner_f5,
                                context.getResources().getResourceEntryName(R.drawable.spinner_f5),
                                Float.parseFloat(context.getString(R.string.spinner_f5_offset))
                        ));
                    }

                    break;

                case R.id.edition_minions:
                    // Only add the edition if enabled for this version.
                    if (VersionDefinition.MINIONS_ENABLED) {
                        editions.put(editionResId, new EditionInfo(
                                R.string.edition_name_minions,
                                R.string.edition_save_name_minions,
                                R.array.spinner_me,
                                context.getResources().getResourceEntryName(R.drawable.spinner_me),
                                Float.parseFloat(context.getString(R.string.spinner_me_offset))
                        ));
                    }

                    break;
            }
        }
        // The TypedArray must not be used after recycle().
        editionsArray.recycle();

        // After this fallback, editions is never empty once initialize has run.
        if (editions.size() == 0) {
            // No editions enabled?  Then add the default edition to ensure
            // there is always one valid edition.
            editions.put(R.id.edition_fifth, new EditionInfo(
                    R.string.edition_name_fifth,
                    R.string.edition_save_name_fifth,
                    R.array.spinner_5e,
                    context.getResources().getResourceEntryName(R.drawable.spinner_5e),
                    Float.parseFloat(context.getString(R.string.spinner_5e_offset))
            ));
        }

        TypedValue defaultEdition = new TypedValue();
        // With resolveRefs true the reference is followed, so resourceId holds the target edition
        // ID. The default is not checked against the loaded editions.
        context.getResources().getValue(R.id.default_edition, defaultEdition, true);
        defaultEditionId = defaultEdition.resourceId;
    }

    /** Returns the edition information for the edition given by ID. */
    public static EditionInfo getEditionInfo(int editionId) {
        // Falls back from the requested edition, to the default, to the first loaded one.
        EditionInfo info = editions.get(editionId, null);
        if (info == null) {
            info = editions.get(defaultEditionId, null);
        }

        // SparseArray keeps keys in ascending order, so valueAt(0) is the edition with the
        // smallest ID, not the first in R.array.editions. Null is returned only when editions is
        // empty, before initialize.
        if (info == null && editions.size() > 0) {
            // No chosen edition, so choose the first.
            info = editions.valueAt(0);
        }

        return info;
    }

    /** Returns the ID of the default edition. */
    public static int getDefaultEditionId() {
        return defaultEditionId;
    }

    /** Returns whether there is a minions edition defined. */
    public static boolean hasMinionsEdition() {
        // Requires both the build flag and a loaded entry.
        return VersionDefinition.MINIONS_ENABLED &&
                editions.get(R.id.edition_minions, null) != null;
    }

    /** Returns whether there is a fiery 5 edition defined. */
    public static boolean hasFiery5Edition() {
        return VersionDefinition.FIERY5_ENABLED &&
                editions.get(R.id.edition_fiery5, null) != null;
    }

    /** Returns whether there is a 6th edition defined. */
    public static boolean has6thEdition() {
        return VersionDefinition.SIXTH_ENABLED &&
                editions.get(R.id.edition_sixth, null) != null;
    }

    /**
     * Sets the current edition ID for the application and to
     * be retained using shared preferencess.
     * @param context Context used to get preferences.
     * @param editionId Resource ID of the current edition.
     */
    public static void setCurrentEditionId(Context context, int editionId) {
        // Unknown or unloaded IDs are ignored, leaving the current edition and preferences
        // unchanged.
        EditionInfo info = editions.get(editionId, null);
        if (info != null) {
            savedEditionId = editionId;
            SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // Stores the edition's save name rather than its numeric ID, because generated
            // resource IDs are not stable across builds. getCurrentEditionId matches on this name.
            editor.putString(SAVE_EDITION, context.getString(info.saveNameResId));
            // commit() writes to disk before returning.
            editor.commit();
        }
    }

    /**
     * Returns the current edition ID for the application.
     * @param context Context used to get preferences.
     */
    public static int getCurrentEditionId(Context context) {
        // -1 means not yet resolved. Once it is set, later calls skip the preferences read.
        if (savedEditionId < 0) {
            SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
            String currentEdition = prefs.getString(SAVE_EDITION, null);
            if (currentEdition != null) {
                // Scan for the edition given by the name (resources specify
                // a name specific to only the save preferences).
                for (int editionInd = 0; editionInd < editions.size(); ++editionInd) {
                    int editionId = editions.keyAt(editionInd);
                    // If no loaded edition has the saved name, for example one disabled by its
                    // flag, savedEditionId stays -1 and the scan repeats on every call.
                    if (TextUtils.equals(currentEdition, context.getString(editions.get(editionId).saveNameResId))) {
                        savedEditionId = editionId;
                        break;
                    }
                }
            } else {
                // No edition in prefs so use the default.
                savedEditionId = defaultEditionId;
            }
        }

        // The default ID returned here is not itself checked against editions; getEditionInfo
        // still falls back if it is missing.
        if (savedEditionId < 0 ||
            editions.indexOfKey(savedEditionId) < 0) {
            // If the current edition is not a known edition, then use the default.
            return defaultEditionId;
        }

        return savedEditionId;
    }

    /** Returns whether the Minions edition is current. */
    public static boolean isMinionsEditionCurrent(Context context) {
        // The flag is tested first, so preferences are read only when the edition is enabled.
        return VersionDefinition.MINIONS_ENABLED &&
                getCurrentEditionId(context) == R.id.edition_minions;
    }

    /** Returns whether the Fiery 5 edition is current. */
    public static boolean isFiery5EditionCurrent(Context context) {
        return VersionDefinition.FIERY5_ENABLED &&
                getCurrentEditionId(context) == R.id.edition_fiery5;
    }

    /** Returns whether the 6th edition is current. */
    public static boolean isSixthEditionCurrent(Context context) {
        return VersionDefinition.SIXTH_ENABLED &&
                getCurrentEditionId(context) == R.id.edition_sixth;
    }

}
