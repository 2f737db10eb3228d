package com.telvevex.beanboozled;

import android.app.Fragment;
import android.os.Bundle;

/**
 * Base for fragments whose visibility is tracked as a shown flag and animated by subclasses. The
 * flag is saved across recreation.
 */
public abstract class PreloadFragment extends Fragment {
    private static final String BUNDLE_KEY_SHOWN = "PreloadFragment.shown";

    private static final boolean VERBOSE = false;

    private boolean shown = false;

    /**
     * Restores the shown state saved in the given bundle, applying it instantly.
     * @param savedInstanceState Bundle passed to onCreate()
     */
    protected void restorePreloadFragmentState(Bundle savedInstanceState) {
        // Because shown starts false, restoring false does nothing. Restoring true shows the
        // fragment instantly.
        boolean showNow = false;

        if (savedInstanceState != null) {
            showNow = savedInstanceState.getBoolean(BUNDLE_KEY_SHOWN, false);
        }

        setShown(showNow, true);
    }

    /**
     * Saves the shown state.
     * @param outState Bundle passed to onSaveInstanceState()
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(BUNDLE_KEY_SHOWN, shown);
    }


    protected void setShown(boolean newShown, boolean instant) {
        // show or hide runs only when the state actually changes, so repeated calls with the same
        // value do nothing.
        if (newShown != shown) {
            shown = newShown;

            if (shown)
                show(instant);
            else
                hide(instant);
        }
    }


    protected abstract void show(boolean instant);

    protected abstract void hide(boolean instant);
}
