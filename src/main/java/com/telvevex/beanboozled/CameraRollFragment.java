/*
 * Shows the app's saved pictures from the device media store in a grid, switching between still
 * images and GIFs by restarting one of two cursor loaders. Tapping a cell opens a full-screen
 * overlay: an animated view for GIFs, or a large still image with a frame drawn over it. Per-cell
 * buttons share, delete or cycle the frame, and share or delete may start BitmapManager work whose
 * UUID task id is saved with the instance state, re-registered in onResume and unregistered in
 * onDestroy. While such work is pending a progress overlay covers the grid, and popup state, the
 * chosen list and task ids are restored in onCreateView.
 */
package com.telvevex.beanboozled;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.MimeTypeMap;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import com.telvevex.beanboozled.ui.AnimatedGifView;
import com.telvevex.beanboozled.ui.LargeImageView;
import com.telvevex.beanboozled.ui.SlideableRelativeLayout;
import com.telvevex.beanboozled.util.BitmapManager;
import com.telvevex.beanboozled.util.Log;

import java.io.File;
import java.util.UUID;

/**
 * Serves as its own LoaderCallbacks for both loader ids, so results from either query arrive here
 * and are filtered against the list that is currently active.
 */
public class CameraRollFragment extends PreloadFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String SAVE_GIF_LIST_ACTIVE = "SaveGifListActive";
    private static final String SAVE_POPUP_SHOWING = "SavePopupShowing";
    /**
     * The id and filename keys are read back for both the GIF popup and the still-image popup,
     * because the two popups share popupImageID and popupImageFilename.
     */
    private static final String SAVE_POPUP_IMAGE_ID = "SavePopupImageID";
    private static final String SAVE_POPUP_IMAGE_FILENAME = "SaveImageFilename";

    private static final String SAVE_POPUP_STILL_IMAGE_SHOWING = "SavePopupStillImageShowing";

    /**
     * onCreateLoader maps 1 to the still-image query and 2 to the GIF query; any other id yields a
     * null loader.
     */
    private static final int IMAGE_CURSOR_LOADER_ID = 1;
    private static final int GIF_CURSOR_LOADER_ID = 2;

    private GridView imageGridView;
    private View popupView;
    private View popupStillImageView;

    private SlideableRelativeLayout slideableRelativeLayout;
    private ImageView popupStillImageFrameImageView;

    private AnimatedGifView popupImageView;
    private LargeImageView popupStillImageImageView;
    private View progressBarOverlay;
    private View progressBar;
    private View noImagesView;
    /**
     * Set true when a delete succeeds or a composite completes; onResume and onLoadFinished then
     * hide the overlay and onPause hides the bar. Nothing in this class sets it back to false.
     */
    private boolean progressBarFinished = false;

    private CameraRollAdapter cameraRollAdapter;

    /**
     * At most one of these flags is cleared per back press; onBackPressed checks the GIF popup
     * first.
     */
    private boolean popupShowing = false;
    private boolean popupStillImageShowing = false;
    private long popupImageID;
    private String popupImageFilename;

    /**
     * Chooses which loader id is initialised or accepted in onLoadFinished, and which help cell
     * sits at grid position 0.
     */
    private boolean gifListActive = false;

    /**
     * One listener instance serves every grid cell; the file it acts on travels in the clicked
     * button's view tags, not in listener fields.
     */
    private final OnShareClickListener onShareClickListener = new OnShareClickListener();
    /**
     * Non-null while a composite is pending; cleared in onBitmapCompositeComplete and saved as a
     * string so a recreated fragment can reattach its listener.
     */
    private UUID compositeTaskId = null;
    private static final String KEY_COMPOSITE_TASK_ID = "CameraRollFragment.CompositeTaskId";

    private final OnDeleteClickListener onDeleteClickListener = new OnDeleteClickListener();
    private static final String KEY_DELETE_TASK_ID = "CameraRollFragment.DeleteTaskId";
    /**
     * Non-null while a delete is pending, with the same save, restore and reattach cycle as
     * compositeTaskId.
     */
    private UUID deleteTaskId = null;

    /**
     * View.setTag(int, Object) needs an application resource id as key, which is why these tag
     * keys come from R.id rather than plain constants.
     */
    private static final int TAG_MIME_TYPE = R.id.tag_mime_type;
    private static final int TAG_FILENAME = R.id.tag_filename;

    private static final int TAG_FRAME_IMAGE = R.id.tag_frame_image;
    private final OnFrameClickListener onFrameClickListener = new OnFrameClickListener();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Runs before the adapter is created, so the cache call happens before any cell can be
        // bound and loadBitmap is called.
        BitmapManager.createBitmapCache();

        View view;
        // The first matching edition wins; the sixth-edition branch and the fallback inflate the
        // same layout.
        if (Editions.isMinionsEditionCurrent(getActivity()))
        {
            view = inflater.inflate(R.layout.fragment_camera_roll_minions, container, false);
        }
        else if (Editions.isFiery5EditionCurrent(getActivity()))
        {
            view = inflater.inflate(R.layout.fragment_camera_roll_f5, container, false);
        }
        else if (Editions.isSixthEditionCurrent(getActivity()))
        {
            view = inflater.inflate(R.layout.fragment_camera_roll, container, false);
        }
        else
        {
            view = inflater.inflate(R.layout.fragment_camera_roll, container, false);
        }

        // This layout is the target of the show and hide animators and carries the one-shot global
        // layout listener.
        slideableRelativeLayout = (SlideableRelativeLayout) view.findViewById(R.id.camera_roll_layout);

        imageGridView = (GridView) view.findViewById(R.id.cameraroll_gridview);
        noImagesView = view.findViewById(R.id.cameraroll_no_images_view);
        progressBarOverlay = view.findViewById(R.id.cameraroll_progressbar_overlay);
        progressBar = view.findViewById(R.id.cameraroll_progressbar_progressbar);


        // Starts with no cursor; getCount still returns 1, so only the help cell shows until a
        // query finishes.
        cameraRollAdapter = new CameraRollAdapter(getActivity(), null, 0);

        // Assign adapter to GridView
        if (imageGridView != null)
        {
            imageGridView.setAdapter(cameraRollAdapter);
        }

        ImageButton imagesButton = (ImageButton) view.findViewById(R.id.cameraroll_imagesbutton);
        imagesButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Acts only on a real switch, so tapping the active list's button does not
                // re-query. Swapping in null first leaves just the help cell while restartLoader
                // discards the old loader and builds the other query through onCreateLoader.
                if (gifListActive)
                {
                    gifListActive = false;

                    cameraRollAdapter.swapCursor(null);
                    getLoaderManager().restartLoader(IMAGE_CURSOR_LOADER_ID, null, CameraRollFragment.this);
                }
            }
        });

        ImageButton gifsButton = (ImageButton) view.findViewById(R.id.cameraroll_gifbutton);
        gifsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Mirror of the images button: switching to GIFs empties the grid and restarts the
                // GIF loader, whose result onLoadFinished then accepts because gifListActive is
                // already true.
                if (!gifListActive)
                {
                    gifListActive = true;

                    cameraRollAdapter.swapCursor(null);
                    getLoaderManager().restartLoader(GIF_CURSOR_LOADER_ID, null, CameraRollFragment.this);
                }
            }
        });

        popupView = view.findViewById(R.id.cameraroll_popup_overlay);
        popupImageView = (AnimatedGifView) view.findViewById(R.id.cameraroll_popup_image);
        popupImageView.setErrorImage(R.drawable.animated_gif_error);
        ImageButton backButton = (ImageButton) view.findViewById(R.id.cameraroll_popup_back_button);
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Same close steps as the GIF branch of onBackPressed: clear the flag, hide the
                // overlay and destroy the animated view.
                popupShowing = false;
                popupView.setVisibility(View.GONE);
                popupImageView.destroy();
            }
        });

        // Reopens the GIF popup after recreation with the saved filename; a missing id key reads
        // back as 0 through getLong's default.
        if (savedInstanceState != null)
        {
            popupShowing = savedInstanceState.getBoolean(SAVE_POPUP_SHOWING, false);
            popupImageID = savedInstanceState.getLong(SAVE_POPUP_IMAGE_ID);
            popupImageFilename = savedInstanceState.getString(SAVE_POPUP_IMAGE_FILENAME);
            if (popupShowing)
            {
                popupView.setVisibility(View.VISIBLE);
                popupImageView.setAnimatedGif(popupImageFilename);
            }
        }

        popupStillImageView = view.findViewById(R.id.cameraroll_popup_stillimage_overlay);
        popupStillImageImageView = (LargeImageView) view.findViewById(R.id.cameraroll_popup_stillimage_image);
        popupStillImageFrameImageView = (ImageView) view.findViewById(R.id.cameraroll_popup_stillimage_frame);
        popupStillImageImageView.setErrorImage(R.drawable.animated_gif_error);
        ImageButton backStillImageButton = (ImageButton) view.findViewById(R.id.cameraroll_popup_stillimage_back_button);
        backStillImageButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Same close steps as the still-image branch of onBackPressed.
                popupStillImageShowing = false;
                popupStillImageView.setVisibility(View.GONE);
                popupStillImageImageView.destroy();
            }
        });

        // Re-reads the shared id and filename keys, so a still-image popup restores the same file
        // it showed before recreation.
        if (savedInstanceState != null)
        {
            popupStillImageShowing = savedInstanceState.getBoolean(SAVE_POPUP_STILL_IMAGE_SHOWING, false);
            popupImageID = savedInstanceState.getLong(SAVE_POPUP_IMAGE_ID);
            popupImageFilename = savedInstanceState.getString(SAVE_POPUP_IMAGE_FILENAME);
            if (popupStillImageShowing)
            {
                popupStillImageView.setVisibility(View.VISIBLE);

                // The frame drawn over the popup image is chosen by the current edition, using the
                // same order of checks as bindView and the share listener.
                if (Editions.isMinionsEditionCurrent(getActivity()))
                {
                    MinionsFrames.setFrameFromPrefs(getActivity(), popupStillImageFrameImageView, popupImageFilename);
                }
                else if (Editions.isFiery5EditionCurrent(getActivity()))
                {
                    F5Frames.setFrameFromPrefs(getActivity(), popupStillImageFrameImageView, popupImageFilename);
                }
                else if (Editions.isSixthEditionCurrent(getActivity()))
                {
                    E6Frames.setFrameFromPrefs(getActivity(), popupStillImageFrameImageView, popupImageFilename);
                }
                else
                {
                    Frames.setFrameFromPrefs(getActivity(), popupStillImageFrameImageView, popupImageFilename);
                }

                popupStillImageImageView.setLargeImage(popupImageFilename);
            }
        }

        // gifListActive must be restored before the initLoader call below, so the loader id that
        // is initialised matches the list onLoadFinished will accept. initLoader reuses an
        // existing loader with that id rather than creating a new one.
        if (savedInstanceState != null)
        {
            gifListActive = savedInstanceState.getBoolean(SAVE_GIF_LIST_ACTIVE, false);
        }

        if (gifListActive)
        {
            getLoaderManager().initLoader(GIF_CURSOR_LOADER_ID, null, this);
        }
        else
        {
            getLoaderManager().initLoader(IMAGE_CURSOR_LOADER_ID, null, this);
        }

        // One-shot listener: after the first layout pass it calls onGlobalLayout and removes
        // itself, so setShown runs once per created view rather than on every relayout.
        slideableRelativeLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                CameraRollFragment.this.onGlobalLayout();
                slideableRelativeLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        restorePreloadFragmentState(savedInstanceState);

        // getUuidFromBundle gives null for a missing or unparsable key; a non-null id makes
        // onResume show the overlay and reattach the completion listener.
        if (savedInstanceState != null)
        {
            compositeTaskId = getUuidFromBundle(savedInstanceState, KEY_COMPOSITE_TASK_ID);
            deleteTaskId = getUuidFromBundle(savedInstanceState, KEY_DELETE_TASK_ID);
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Task ids are written only when pending; an absent key reads back as null in
        // onCreateView, which matches the idle state.
        super.onSaveInstanceState(outState);

        outState.putBoolean(SAVE_GIF_LIST_ACTIVE, gifListActive);

        outState.putBoolean(SAVE_POPUP_SHOWING, popupShowing);
        outState.putBoolean(SAVE_POPUP_STILL_IMAGE_SHOWING, popupStillImageShowing);
        outState.putLong(SAVE_POPUP_IMAGE_ID, popupImageID);
        outState.putString(SAVE_POPUP_IMAGE_FILENAME, popupImageFilename);

        if (compositeTaskId != null)
        {
            putUuidInBundle(outState, KEY_COMPOSITE_TASK_ID, compositeTaskId);
        }

        if (deleteTaskId != null)
        {
            putUuidInBundle(outState, KEY_DELETE_TASK_ID, deleteTaskId);
        }
    }

    /**
     * Returns true when it closed a popup so the caller can consume the back press. If both flags
     * were set, one press closes only the GIF popup and a second closes the still one.
     */
    public boolean onBackPressed()
    {
        if (popupShowing)
        {
            popupShowing = false;
            popupView.setVisibility(View.GONE);
            popupImageView.destroy();
            return true;
        }
        else if (popupStillImageShowing)
        {
            popupStillImageShowing = false;
            popupStillImageView.setVisibility(View.GONE);
            popupStillImageImageView.destroy();
            return true;
        }

        return false;
    }

    @Override
    protected void hide(boolean instant)
    {
        // instant selects the page_exit_instant variant instead of page_exit; both animators
        // target the slideable layout.
        Animator animator = AnimatorInflater.loadAnimator(getActivity(), instant ? R.animator.page_exit_instant : R.animator.page_exit);
        animator.setTarget(slideableRelativeLayout);
        animator.start();
    }

    @Override
    protected void show(boolean instant)
    {
        // Counterpart of hide, choosing between page_enter_instant and page_enter.
        Animator animator = AnimatorInflater.loadAnimator(getActivity(), instant ? R.animator.page_enter_instant : R.animator.page_enter);
        animator.setTarget(slideableRelativeLayout);
        animator.start();
    }

    /**
     * Called once from the global layout listener registered in onCreateView, after the views have
     * been laid out.
     */
    private void onGlobalLayout()
    {
        setShown(true, false);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // After a finished operation only the small bar is hidden here; onResume shows it again
        // and hides the overlay.
        if(progressBarFinished && progressBar != null)
        {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy()
    {
        // Listeners are removed so BitmapManager no longer calls back into this instance; the ids
        // themselves stay in the saved state, so a recreated fragment reattaches its own listeners
        // in onResume.
        popupImageView.destroy();
        popupStillImageImageView.destroy();

        if (compositeTaskId != null)
        {
            BitmapManager.removeOnCompositeCompleteListener(compositeTaskId);
        }

        if (deleteTaskId != null)
        {
            BitmapManager.removeOnDeleteCompleteListener(deleteTaskId);
        }

        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        Log.v(VersionDefinition.TAG, "CameraRollFragment.OnResume()");
        super.onResume();

        // This step runs before the pending-task checks, so when an operation finished and another
        // is still pending the overlay ends up visible.
        if(progressBarFinished && progressBarOverlay != null)
        {
            progressBarOverlay.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }

        // A composite started before recreation gets the current share listener again, so its
        // completion still opens the share chooser.
        if (compositeTaskId != null)
        {
            if(progressBarOverlay != null)
            {
                progressBarOverlay.setVisibility(View.VISIBLE);
            }

            BitmapManager.setOnCompositeCompleteListener(compositeTaskId, onShareClickListener);
        }

        // Likewise for a pending delete: the overlay is shown again and the delete listener
        // reattached under the saved id.
        if (deleteTaskId != null)
        {
            Log.v(VersionDefinition.TAG, "CameraRollFragment.OnResume: deleteTaskId not null, showing overlay");
            if(progressBarOverlay != null)
            {
                progressBarOverlay.setVisibility(View.VISIBLE);
            }

            BitmapManager.setOnDeleteCompleteListener(deleteTaskId, onDeleteClickListener);
        }
    }

    private void putUuidInBundle(Bundle bundle, String key, UUID uuid)
    {
        // UUIDs are stored in their string form; getUuidFromBundle parses them back.
        bundle.putString(key, uuid.toString());
    }

    private UUID getUuidFromBundle(Bundle bundle, String key)
    {
        // Any failure while parsing gives null instead of throwing; UUID.fromString throws
        // IllegalArgumentException for a malformed string and NullPointerException for a null one.
        if (bundle.containsKey(key))
        {
            try {
                return UUID.fromString(bundle.getString(key));
            } catch (Exception ignored) { }
        }

        return null;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // Both loaders share the same projection, path filter and sort order and differ only in
        // whether the MIME type equals or excludes the GIF type.
        if (IMAGE_CURSOR_LOADER_ID == id)
        {
            return new ImageCursorLoader(getActivity());
        }
        else if (GIF_CURSOR_LOADER_ID == id)
        {
            return new GifCursorLoader(getActivity());
        }

        // An invalid id was passed in
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        // Drops results from the inactive loader. Example: the user taps the GIF button while the
        // image query (id 1) is still running; gifListActive is now true, so the expected id is 2
        // and the late image cursor is ignored.
        if (loader.getId() != (gifListActive ? GIF_CURSOR_LOADER_ID : IMAGE_CURSOR_LOADER_ID))
        {
            return;
        }

        cameraRollAdapter.swapCursor(data);

        if (cameraRollAdapter.getCount() > 0)
        {
            imageGridView.setVisibility(View.VISIBLE);
            noImagesView.setVisibility(View.GONE);
        }
        else
        {
            imageGridView.setVisibility(View.GONE);
            noImagesView.setVisibility(View.VISIBLE);
        }

        // The overlay is removed here only after an operation finished, so a pending one keeps it
        // up across reloads.
        if(progressBarFinished && progressBarOverlay != null)
        {
            progressBarOverlay.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        // The old cursor is released from the adapter, and the grid, empty view and overlay are
        // all hidden until a new result arrives.
        cameraRollAdapter.swapCursor(null);
        imageGridView.setVisibility(View.GONE);
        noImagesView.setVisibility(View.GONE);

        progressBarOverlay.setVisibility(View.GONE);

    }

    /**
     * Queries external media images whose DATA path contains the app's image_directory string
     * anywhere (the LIKE pattern wraps it in %) and whose MIME type is not the GIF type, sorted by
     * bucket and then by id.
     */
    private static class ImageCursorLoader extends CursorLoader
    {
        public ImageCursorLoader(Context context)
        {
            super(context,
                  MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                  new String[]{ MediaStore.Images.ImageColumns._ID,
                          MediaStore.Images.ImageColumns.DATA,
                          MediaStore.Images.ImageColumns.BUCKET_ID,
                          MediaStore.Images.ImageColumns.MIME_TYPE
                  },
                  MediaStore.Images.ImageColumns.DATA + " like ? AND " +
                          MediaStore.Images.ImageColumns.MIME_TYPE + " != ? ",
                  new String[]{"%" + context.getString(R.string.image_directory) + "%",
                               MimeTypeMap.getSingleton().getMimeTypeFromExtension("gif")
                              },
                  MediaStore.Images.ImageColumns.BUCKET_ID + ", " + MediaStore.Images.ImageColumns._ID);
        }
    }

    /**
     * Same query as ImageCursorLoader except that the MIME type must equal the GIF type, so the
     * two lists never share a row.
     */
    private static class GifCursorLoader extends CursorLoader
    {
        public GifCursorLoader(Context context)
        {
            super(context,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{ MediaStore.Images.ImageColumns._ID,
                            MediaStore.Images.ImageColumns.DATA,
                            MediaStore.Images.ImageColumns.BUCKET_ID,
                            MediaStore.Images.ImageColumns.MIME_TYPE
                    },
                    MediaStore.Images.ImageColumns.DATA + " like ? AND " +
                            MediaStore.Images.ImageColumns.MIME_TYPE + " = ? ",
                    new String[]{"%" + context.getString(R.string.image_directory) + "%",
                                 MimeTypeMap.getSingleton().getMimeTypeFromExtension("gif")
                                },
                    MediaStore.Images.ImageColumns.BUCKET_ID + ", " + MediaStore.Images.ImageColumns._ID);
        }
    }

    /**
     * Puts a help cell at position 0 and shifts every cursor row down by one. Example: a cursor
     * with 3 rows gives getCount 4, and grid position 2 shows cursor row 1.
     */
    private class CameraRollAdapter extends CursorAdapter
    {
        private LayoutInflater layoutInflater;

        public CameraRollAdapter(Context context, Cursor c, int flags)
        {
            super(context, c, flags);
            layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount()
        {
            return super.getCount() + 1;
        }

        @Override
        public Object getItem(int position)
        {
            // Position 0 has no cursor row behind it, so it yields null here and id 0 in
            // getItemId.
            if (position == 0)
            {
                return null;
            }
            return super.getItem(position - 1);
        }

        @Override
        public long getItemId(int position)
        {
            if  (position == 0)
            {
                return 0;
            }
            return super.getItemId(position -1);
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // The grid may hand back any earlier view for reuse, so a recycled help cell is kept
            // only when its tag matches the current list. Example: after switching to GIFs, a
            // recycled view tagged "helpimage" is dropped and the GIF help layout inflated.
            if (position == 0)
            {
                if (convertView != null)
                {
                    String tag = getStringFromViewTag(convertView, R.id.tag_viewid, "");
                    if ((gifListActive && !TextUtils.equals(tag, "helpgif"))
                            || (!gifListActive && !TextUtils.equals(tag, "helpimage")))
                    {
                        convertView = null;
                    }
                }

                View view = convertView;
                if (view == null)
                {
                    if (Editions.isFiery5EditionCurrent(getActivity()))
                    {
                        view = layoutInflater.inflate(gifListActive ? R.layout.listitem_cameraroll_gif_help_f5 : R.layout.listitem_cameraroll_screenshot_help_f5, parent, false);
                    }
                    else
                    {
                        view = layoutInflater.inflate(gifListActive ? R.layout.listitem_cameraroll_gif_help : R.layout.listitem_cameraroll_screenshot_help, parent, false);
                    }
                    // This tag is what the reuse checks in getView compare against.
                    view.setTag(R.id.tag_viewid, gifListActive ? "helpgif" : "helpimage");
                }
                return view;
            }

            View view = convertView;

            // Only views tagged "gif" or "image" by bindView are passed on for reuse, so a help
            // cell is never handed to bindView. An untagged view reads as null and is dropped as
            // well.
            String viewTag = "";
            if (view != null)
            {
                viewTag = getStringFromViewTag(view, R.id.tag_viewid, viewTag);
                if (!TextUtils.equals(viewTag, "gif") &&
                        !TextUtils.equals(viewTag, "image"))
                {
                    view = null;
                }
            }

            // The position is shifted back by one so CursorAdapter moves its cursor to the
            // matching row.
            return super.getView(position - 1, view, parent);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent)
        {
            if (position == 0)
            {
                // Position 0 gives no drop-down view.
                return null;
            }

            return super.getDropDownView(position - 1, convertView, parent);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent)
        {
            // Either layout must contain the image, loading, share, delete, frame button and frame
            // view ids that bindView looks up.
            if (Editions.isFiery5EditionCurrent(getActivity()))
            {
                return layoutInflater.inflate(R.layout.listitem_cameraroll_f5, parent, false);
            }
            else
            {
                return layoutInflater.inflate(R.layout.listitem_cameraroll, parent, false);
            }
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor)
        {
            // Read the image ID, path and MIME type from the Cursor
            final long imageId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID));
            final String imageFilename = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            final String mimeType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE));

            boolean isGif = TextUtils.equals(mimeType, MimeTypeMap.getSingleton().getMimeTypeFromExtension("gif"));
            // Set before the early return below, so getView's reuse check always sees "gif" or
            // "image" on a bound cell.
            view.setTag(R.id.tag_viewid, isGif ? "gif" : "image");

            // A cell rebound to the same image id returns at once and keeps its listeners and
            // frame, since those were built for that id. A different id first tells BitmapManager
            // to clear views for the previous id before this cell is reused.
            Object tagObject = view.getTag(R.id.tag_id);
            if (tagObject != null)
            {
                // The tag holds a boxed Long set by setTag below, so this cast unboxes it.
                long tag = (long) tagObject;
                if (tag == imageId)
                {
                    return;
                }
                else
                {
                    BitmapManager.clearViewsForBitmapTask(tag);
                }
            }

            view.setTag(R.id.tag_id, imageId);

            final ImageView imageView = (ImageView) view.findViewById(R.id.listitem_cameraroll_image);
            final View loadingView = view.findViewById(R.id.listitem_cameraroll_loading);

            if (!isGif)
            {
                // The click handler captures this row's id and filename, so the popup shows the
                // row bound at the time, not whatever the cursor points to later.
                imageView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The flag and shared fields are set before the overlay is shown so
                        // onSaveInstanceState can restore this popup.
                        popupStillImageShowing = true;
                        popupImageID = imageId;
                        popupImageFilename = imageFilename;

                        popupStillImageView.setVisibility(View.VISIBLE);

                        if (Editions.isMinionsEditionCurrent(getActivity()))
                        {
                            MinionsFrames.setFrameFromPrefs(getActivity(), popupStillImageFrameImageView, popupImageFilename);
                        }
                        else if (Editions.isFiery5EditionCurrent(getActivity()))
                        {
                            F5Frames.setFrameFromPrefs(getActivity(), popupStillImageFrameImageView, popupImageFilename);
                        }
                        else if (Editions.isSixthEditionCurrent(getActivity()))
                        {
                            E6Frames.setFrameFromPrefs(getActivity(), popupStillImageFrameImageView, popupImageFilename);
                        }
                        else
                        {
                            Frames.setFrameFromPrefs(getActivity(), popupStillImageFrameImageView, popupImageFilename);
                        }

                        popupStillImageImageView.setLargeImage(popupImageFilename);
                    }
                });

            }
            else
            {
                imageView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // GIF rows open the animated overlay instead; popupShowing is what
                        // onBackPressed and the saved state use for it.
                        popupShowing = true;
                        popupImageID = imageId;
                        popupImageFilename = imageFilename;

                        popupView.setVisibility(View.VISIBLE);

                        popupImageView.setAnimatedGif(popupImageFilename);
                    }
                });
            }

            // The loading view is passed with the image view so BitmapManager gets both views for
            // this id.
            BitmapManager.loadBitmap(imageId, imageFilename, imageView, loadingView);

            ImageButton shareButton = (ImageButton) view.findViewById(R.id.listitem_cameraroll_sharebutton);
            // The shared listener reads these tags on click, so they must be refreshed on every
            // bind or a recycled cell would share its previous file.
            shareButton.setOnClickListener(onShareClickListener);
            shareButton.setTag(TAG_FILENAME, imageFilename);
            shareButton.setTag(TAG_MIME_TYPE, mimeType);

            ImageButton deleteButton = (ImageButton) view.findViewById(R.id.listitem_cameraroll_deletebutton);
            // Only the filename is tagged for delete; the confirm dialog passes this button back
            // into deleteImage.
            deleteButton.setOnClickListener(onDeleteClickListener);
            deleteButton.setTag(TAG_FILENAME, imageFilename);

            ImageButton frameButton = (ImageButton) view.findViewById(R.id.listitem_cameraroll_framebutton);
            ImageView frameImageView = (ImageView) view.findViewById(R.id.listitem_cameraroll_frame);

            // Frames apply only to still images: their button gets the filename and this cell's
            // frame view as tags, and the current frame is drawn from prefs.
            if (!isGif)
            {
                frameButton.setOnClickListener(onFrameClickListener);
                frameButton.setTag(TAG_FILENAME, imageFilename);
                frameButton.setTag(TAG_FRAME_IMAGE, frameImageView);
                frameButton.setVisibility(View.VISIBLE);
                frameImageView.setVisibility(View.VISIBLE);

                if (Editions.isMinionsEditionCurrent(context))
                {
                    MinionsFrames.setFrameFromPrefs(context, frameImageView, imageFilename);
                }
                else if (Editions.isFiery5EditionCurrent(context))
                {
                    F5Frames.setFrameFromPrefs(context, frameImageView, imageFilename);
                }
                else if (Editions.isSixthEditionCurrent(context))
                {
                    E6Frames.setFrameFromPrefs(context, frameImageView, imageFilename);
                }
                else
                {
                    Frames.setFrameFromPrefs(context, frameImageView, imageFilename);
                }
            }
            else
            {
                // INVISIBLE keeps the button's space in the row, while GONE removes the frame
                // overlay view from layout.
                frameButton.setVisibility(View.INVISIBLE);
                frameImageView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns defaultValue only when the tag is not a String and the cast throws
     * ClassCastException; a missing tag returns null, because casting null does not throw.
     */
    private String getStringFromViewTag (View view, int key, String defaultValue)
    {
        try
        {
            return (String) view.getTag(key);
        }
        catch (Exception ignored) { }
        return defaultValue;
    }

    private class OnDeleteClickListener implements View.OnClickListener, BitmapManager.OnDeleteCompleteListener
    {
        @Override
        public void onClick(final View v)
        {
            // Deletion is confirmed first; the negative button does nothing beyond the dialog's
            // default dismissal.
            String title = getActivity().getString(R.string.cameraroll_delete_dialog_title);
            String message = getActivity().getString(R.string.cameraroll_delete_dialog_text);
            String yes = getActivity().getString(android.R.string.yes);
            String no = getActivity().getString(android.R.string.no);

            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(title)
                    .setMessage(message)
                    .setNegativeButton(no, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                        }
                    })
                    .setPositiveButton(yes, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // v is the clicked delete button, whose TAG_FILENAME tag names the
                            // file to remove.
                            deleteImage(v);
                        }
                    })
                    .create();

            dialog.show();
        }

        /* async task to delete bitmap */
        public void deleteImage(View v)
        {
            // A button without a filename tag does nothing; otherwise the overlay goes up before
            // the id is stored, so onResume can restore both.
            String filename = getStringFromViewTag(v, TAG_FILENAME, null);
            if(filename != null)
            {
                if(progressBarOverlay != null)
                {
                    progressBarOverlay.setVisibility(View.VISIBLE);
                }
                deleteTaskId = BitmapManager.deleteBitmap(getActivity(), filename, this);
            }
        }

        @Override
        public void onBitmapDeleteComplete(boolean result)
        {
            // On success the overlay stays until onLoadFinished or onResume sees
            // progressBarFinished; on failure it is hidden at once.
            deleteTaskId = null;
            if (result)
            {
                progressBarFinished = true;
            }
            else
            {
                if(progressBarOverlay != null)
                {
                    progressBarOverlay.setVisibility(View.GONE);
                }
            }
        }
    }

    private class OnShareClickListener implements View.OnClickListener, BitmapManager.OnCompositeCompleteListener
    {
        @Override
        public void onClick(View v)
        {
            // Both values come from the tags set in bindView; a missing mime type falls back to
            // image/png below.
            String mimeType = getStringFromViewTag(v, TAG_MIME_TYPE, null);
            String filename = getStringFromViewTag(v, TAG_FILENAME, null);

            if (filename != null)
            {
                Log.v(VersionDefinition.TAG, "Filename is: " + filename);

                boolean noFrame;
                int frame;

                // Frame 0 means no frame is chosen for the file, so it can be shared as it is; any
                // other value sends the file through a composite first.
                if (Editions.isMinionsEditionCurrent(getActivity()))
                {
                    frame = MinionsFrames.getFrame(getActivity(), filename);
                    noFrame = (frame == 0);
                }
                else if (Editions.isFiery5EditionCurrent(getActivity()))
                {
                    frame = F5Frames.getFrame(getActivity(), filename);
                    noFrame = (frame == 0);
                }
                else if (Editions.isSixthEditionCurrent(getActivity()))
                {
                    frame = E6Frames.getFrame(getActivity(), filename);
                    noFrame = (frame == 0);
                }
                else
                {
                    frame = Frames.getFrame(getActivity(), filename);
                    noFrame = (frame == 0);
                }

                if (noFrame)
                {
                    // Nothing is shared if the file is gone. getUriForFile gives a content URI and
                    // throws IllegalArgumentException for a file outside the paths configured for
                    // the authority; the read-permission flag lets the chosen app open that URI.
                    File file = new File(filename);
                    if (file.exists())
                    {
                        String authority = getString(R.string.file_provider_authority);

                        Uri bmpUri = FileProvider.getUriForFile(getActivity(), authority, file);
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        shareIntent.setType((mimeType == null) ? "image/png" : mimeType);
                        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.image_share_message));
                        shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.image_share_subject));

                        startActivity(Intent.createChooser(shareIntent, getString(R.string.image_share_dialog_title)));
                    }
                }
                else
                {
                    // The overlay is shown and the returned id stored so a recreated fragment can
                    // reattach this listener and keep the overlay up.
                    progressBarOverlay.setVisibility(View.VISIBLE);
                    compositeTaskId = BitmapManager.compositeBitmapFrame(getActivity(),
                                                                         filename,
                                                                         frame,
                                                                         this);
                }
            }
        }

        @Override
        public void onBitmapCompositeComplete(String filename)
        {
            // The id is cleared and the finished flag set even when filename is null, so the
            // overlay is then hidden by the next onResume or onLoadFinished.
            compositeTaskId = null;
            progressBarFinished = true;

            if (filename != null)
            {
                File file = new File(filename);
                if (file.exists())
                {
                    String authority = getString(R.string.file_provider_authority);

                    Uri bmpUri = FileProvider.getUriForFile(getActivity(), authority, file);
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // Unlike the direct share, the MIME type here is asked from the
                    // ContentResolver for the composite file's URI rather than read from a tag.
                    shareIntent.setType(getActivity().getContentResolver().getType(bmpUri));
                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.image_share_message));
                    shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.image_share_subject));

                    startActivity(Intent.createChooser(shareIntent, getString(R.string.image_share_dialog_title)));
                }
            }
        }
    }

    /**
     * Attached only to still-image cells; the filename and the cell's frame view come from the
     * tags set in bindView, and the next frame is applied through the current edition's frame
     * class, in the same order of edition checks used elsewhere.
     */
    private class OnFrameClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            String filename = getStringFromViewTag(v, TAG_FILENAME, null);
            ImageView frameImageView = (ImageView) v.getTag(TAG_FRAME_IMAGE);

            if (Editions.isMinionsEditionCurrent(getActivity()))
            {
                MinionsFrames.setNextFrame(getActivity(), frameImageView, filename);
            }
            else if (Editions.isFiery5EditionCurrent(getActivity()))
            {
                F5Frames.setNextFrame(getActivity(), frameImageView, filename);
            }
            else if (Editions.isSixthEditionCurrent(getActivity()))
            {
                E6Frames.setNextFrame(getActivity(), frameImageView, filename);
            }
            else
            {
                Frames.setNextFrame(getActivity(), frameImageView, filename);
            }
        }
    }
}
