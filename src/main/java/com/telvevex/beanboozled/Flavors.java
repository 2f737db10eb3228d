/*
 * Holds a static table of bean flavor display data, keyed by R.id flavor identifiers, where each
 * entry pairs a name string and an alternative name string with a drawable. initialize() fills the
 * shared SparseArray and getFlavorInfo() reads from it, so initialize() must run first or every
 * lookup comes back null. Calling initialize() more than once does not create duplicates, because
 * SparseArray.put replaces whatever is already stored under an existing key. Each key is put once
 * per call, so the table ends up with one entry per listed ID.
 */
package com.telvevex.beanboozled;

import android.util.SparseArray;

/**
 * Class that encompasses the known flavors of bean for the BeanBoozled
 * application.
 *
 */
public class Flavors {

    /**
     * Fields are public and mutable, and getFlavorInfo() returns the stored instance itself. A
     * caller that changes one of these fields therefore changes what every later lookup of that ID
     * sees.
     */
    public static class FlavorInfo {
        /** Resource ID of the name of the flavor. */
        public int nameResId;
        /** Resource ID of the alternative name for the flavor. */
        public int altNameResId;
        /** Resource ID of the drawable for the flavor. */
        public int drawableResId;
        /** Whether the flavor has an alternative flavor. */
        public boolean hasAltFlavor;

        /**
         * Three-argument form always sets hasAltFlavor to true, so use it only when altNameResId
         * refers to a real string resource.
         */
        public FlavorInfo(int nameResId, int altNameResId, int drawableResId) {
            this.nameResId = nameResId;
            this.altNameResId = altNameResId;
            this.drawableResId = drawableResId;
            this.hasAltFlavor = true;
        }

        /**
         * Four-argument form sets hasAltFlavor explicitly. Entries registered with false pass -1
         * as altNameResId, so callers should check hasAltFlavor before resolving the alternative
         * name.
         */
        public FlavorInfo(int nameResId, int altNameResId, int drawableResId, boolean hasAlt) {
            this.nameResId = nameResId;
            this.altNameResId = altNameResId;
            this.drawableResId = drawableResId;
            this.hasAltFlavor = hasAlt;
        }
    }

    /** The set of flavor info objects. */
    private static SparseArray<FlavorInfo> flavors = new SparseArray<>();

    //----------------------------------------------------------
    // STATIC FUNCTIONS
    //----------------------------------------------------------

    /**
     * Registers the known flavors.
     */
    public static void initialize() {
        flavors.put(R.id.jb_berry_blue, new FlavorInfo(
                R.string.jb_name_berry_blue,
                R.string.jb_altname_berry_blue,
                R.drawable.rot_jb_berry_blue));

        flavors.put(R.id.jb_buttered_popcorn, new FlavorInfo(
                R.string.jb_name_buttered_popcorn,
                R.string.jb_altname_buttered_popcorn,
                R.drawable.rot_jb_buttered_popcorn));

        flavors.put(R.id.jb_caramel_corn, new FlavorInfo(
                R.string.jb_name_caramel_corn,
                R.string.jb_altname_caramel_corn,
                R.drawable.rot_jb_caramel_corn));

        flavors.put(R.id.jb_chocolate_pudding, new FlavorInfo(
                R.string.jb_name_chocolate_pudding,
                R.string.jb_altname_chocolate_pudding,
                R.drawable.rot_jb_chocolate_pudding));

        // Both coconut IDs share the same name string and drawable and differ only in their
        // alternative name. Lookups by ID rather than by name keep them distinct.
        flavors.put(R.id.jb_coconut_baby_wipes, new FlavorInfo(
                R.string.jb_name_coconut,
                R.string.jb_altname_coconut_3e,
                R.drawable.rot_jb_coconut));

        flavors.put(R.id.jb_coconut_spoiled_milk, new FlavorInfo(
                R.string.jb_name_coconut,
                R.string.jb_altname_coconut_4e,
                R.drawable.rot_jb_coconut));

        flavors.put(R.id.jb_juicy_pear, new FlavorInfo(
                R.string.jb_name_juicy_pear,
                R.string.jb_altname_juicy_pear,
                R.drawable.rot_jb_juicy_pear));

        flavors.put(R.id.jb_lime, new FlavorInfo(
                R.string.jb_name_lime,
                R.string.jb_altname_lime,
                R.drawable.rot_jb_lime));

        flavors.put(R.id.jb_licorice, new FlavorInfo(
                R.string.jb_name_licorice,
                R.string.jb_altname_licorice,
                R.drawable.rot_jb_licorice));

        flavors.put(R.id.jb_peach, new FlavorInfo(
                R.string.jb_name_peach,
                R.string.jb_altname_peach,
                R.drawable.rot_jb_peach));

        flavors.put(R.id.jb_strawberry_banana_smoothie, new FlavorInfo(
                R.string.jb_name_strawberry_banana_smoothie,
                R.string.jb_altname_strawberry_banana_smoothie,
                R.drawable.rot_jb_strawberry_banana_smoothie));

        // This Minions variant reuses the base smoothie's name and alternative name strings but
        // has its own drawable and a separate ID. Lookups by the two IDs therefore return the same
        // text with different images.
        flavors.put(R.id.jb_strawberry_banana_smoothie_minions, new FlavorInfo(
                R.string.jb_name_strawberry_banana_smoothie,
                R.string.jb_altname_strawberry_banana_smoothie,
                R.drawable.rot_jb_strawberry_banana_smoothie_minions));

        flavors.put(R.id.jb_tutti_fruitti, new FlavorInfo(
                R.string.jb_name_tutti_fruitti,
                R.string.jb_altname_tutti_fruitti,
                R.drawable.rot_jb_tutti_fruitti));

        flavors.put(R.id.jb_tutti_fruitti_minions, new FlavorInfo(
                R.string.jb_name_tutti_fruitti,
                R.string.jb_altname_tutti_fruitti,
                R.drawable.rot_jb_tutti_fruitti_minions));

        // Minions-only flavor with no non-Minions counterpart in this table.
        flavors.put(R.id.jb_sour_apple_minions, new FlavorInfo(
                R.string.jb_name_sour_apple_minions,
                R.string.jb_altname_sour_apple_minions,
                R.drawable.rot_jb_sour_apple_minions));

        flavors.put(R.id.jb_banana_minions, new FlavorInfo(
                R.string.jb_name_banana_minions,
                R.string.jb_altname_banana_minions,
                R.drawable.rot_jb_banana_minions));

        flavors.put(R.id.jb_toasted_marshmallow, new FlavorInfo(
                R.string.jb_name_toasted_marshmallow,
                R.string.jb_altname_toasted_marshmallow,
                R.drawable.rot_jb_toasted_marshmallow));

        flavors.put(R.id.jb_birthday_cake, new FlavorInfo(
                R.string.jb_name_birthday_cake,
                R.string.jb_altname_birthday_cake,
                R.drawable.rot_jb_birthday_cake));

        // Flavors without an alternative flavor.
        flavors.put(R.id.jb_carolina_reaper, new FlavorInfo(
                R.string.jb_name_carolina_reaper,
                -1,
                R.drawable.rot_jb_carolina_reaper,
                false));

        // Like the entry above, this spicy flavor has no alternative: hasAltFlavor is false and
        // altNameResId holds -1 instead of a resource ID.
        flavors.put(R.id.jb_habanero, new FlavorInfo(
                R.string.jb_name_habanero,
                -1,
                R.drawable.rot_jb_habanero,
                false));

        flavors.put(R.id.jb_cayenne, new FlavorInfo(
                R.string.jb_name_cayenne,
                -1,
                R.drawable.rot_jb_cayenne,
                false));

        flavors.put(R.id.jb_jalapeno, new FlavorInfo(
                R.string.jb_name_jalapeno,
                -1,
                R.drawable.rot_jb_jalapeno,
                false));

        flavors.put(R.id.jb_sriracha, new FlavorInfo(
                R.string.jb_name_sriracha,
                -1,
                R.drawable.rot_jb_sriracha,
                false));

        // Passing true to the four-argument form stores exactly the values the three-argument form
        // would. The result is the same as for the earlier entries.
        flavors.put(R.id.jb_pomegranate, new FlavorInfo(
                R.string.jb_name_pomegranate,
                R.string.jb_altname_pomegranate,
                R.drawable.rot_jb_pomegranate,
                true));

        // Drawable resource name is spelled differently from the flavor ID and name strings here,
        // so keep both spellings as they are when renaming resources.
        flavors.put(R.id.jb_cappuccino, new FlavorInfo(
                R.string.jb_name_cappuccino,
                R.string.jb_altname_cappuccino,
                R.drawable.rot_jb_cappucino,
                true));
    }

    /** Returns the flavor information for the given ID. */
    public static FlavorInfo getFlavorInfo(int id) {
        // Passing null as the fallback means an unregistered ID returns null rather than throwing.
        // Callers must handle null both for unknown IDs and for any ID looked up before
        // initialize() runs.
        return flavors.get(id, null);
    }

}
