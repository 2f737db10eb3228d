/*
 * Lets the user pick an image through the system chooser, optionally crop it in an editor dialog,
 * and store a copy in the image cache under a name derived from the preference key. That name
 * becomes the preference's string value. A click sends a chooser intent through the
 * ActivityStarter, the host passes the result back to onActivityResult, and processImageResult
 * decides how to read the image from the returned URI. When aspectRatio is positive the bitmap
 * goes through editAndSaveImage and the editor dialog first; otherwise it is copied straight to
 * cache. Every successful route ends in saveImage, which clears the old cache names, runs the copy
 * and updates the value.
 */
package valrarix._engine30;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

public class PreferenceCustomImage extends Preference implements PreferenceManager.OnActivityResultListener, DialogInterface.OnDismissListener
{
	/**
	 * Appended to the key to form the alternate cache name. processImageResult switches between
	 * the plain key and the suffixed key on each pick: with key "bg" and value "bg" the next name
	 * is "bg_cstalt", and the pick after that is "bg" again. So each new image gets a name that
	 * differs from the stored one.
	 */
	protected static final String ALT_TAG = "_cstalt";
	
	/**
	 * Non-null while an editor dialog is open. onClick ignores clicks during that time, and the
	 * dialog's dismiss listener sets this back to null.
	 */
	protected DialogImageEditor dialogImageEditor = null;
	/**
	 * Progress dialog shown while an image is read on a background thread. onDismiss clears this
	 * field only when this same dialog closes.
	 */
	protected ProgressDialog loadingDialog = null;
	/**
	 * Used for the chooser request and matched in onActivityResult. It stays 0 unless
	 * onRegisterActivityResultListener sets it.
	 */
	protected int requestCode = 0;
	
	/**
	 * Deferred copy step handed to saveImage, so it runs after the old cache names are deleted and
	 * before the value is updated.
	 */
	protected interface DoCopyOperation
	{
		public void doCopyOperation();
	}
	
    protected String currentValue = "";
    protected int editorDialogTheme = 0;
    protected boolean editorDialogHideWindowTitle = false;
    protected String editorDialogTitle = "";
    protected String imageChooserTitle = "";
    protected String imageChooserToolTip = "";
    /**
     * Zero or below skips the editor and copies the image unchanged. Any positive value sends the
     * image through the crop dialog with this ratio.
     */
    protected float aspectRatio = 0.0f;
    protected float minScale = 0.25f;
    protected Drawable overlayImage = null;
    protected int dialogLayoutResID = 0;
    /**
     * A view set here takes precedence over dialogLayoutResID. With neither set, editAndSaveImage
     * looks up the dialog_image_editor layout by name.
     */
    protected View dialogLayoutView = null;
    /**
     * Must be set before a click does anything, because the preference has no other way to start
     * the chooser.
     */
    protected ActivityStarter activityStarter = null;
    
    /**
     * Implemented by the host to start the chooser. Its result must come back through
     * onActivityResult with the same request code.
     */
    public interface ActivityStarter
	{
    	public void startActivityForResult(Intent intent, int requestCode);
	}
    
    public PreferenceCustomImage (Context context)
    {
        this(context, null);
    }

    public PreferenceCustomImage (Context context, AttributeSet attrs)
    {
        super(context, attrs);
    	Resources resources = context.getResources();
    	String packageName = context.getPackageName();
        // Without attributes, only the overlay, the editor title and the chooser title get
        // defaults, each looked up by resource name in the app package; the tooltip stays empty.
        if (attrs != null)
        {
	        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.preferenceCustomImage, 0, 0);
	        aspectRatio = a.getFloat(R.styleable.preferenceCustomImage_aspectRatio, 0.0f);
	        minScale = a.getFloat(R.styleable.preferenceCustomImage_minScale, 0.25f);
	        overlayImage = a.getDrawable(R.styleable.preferenceCustomImage_overlayImage);
	        if (overlayImage == null)
        		overlayImage = resources.getDrawable(resources.getIdentifier("crop_frame", "drawable", packageName));
	        editorDialogTheme = a.getResourceId(R.styleable.preferenceCustomImage_editorDialogTheme, 0);
	        editorDialogHideWindowTitle = a.getBoolean(R.styleable.preferenceCustomImage_editorDialogHideWindowTitle, false);
	        editorDialogTitle = a.getString(R.styleable.preferenceCustomImage_editorDialogTitle);
	        if (TextUtils.isEmpty(editorDialogTitle))
	        	editorDialogTitle = resources.getString(resources.getIdentifier("dialog_image_editor_title", "string", packageName));
	        imageChooserTitle = a.getString(R.styleable.preferenceCustomImage_imageChooserTitle);
	        if (TextUtils.isEmpty(imageChooserTitle))
	        	imageChooserTitle = resources.getString(resources.getIdentifier("dialog_image_editor_system_chooser_title", "string", packageName));
	        // No fallback here: a missing attribute leaves the tooltip null, which onClick treats
	        // as empty, so no toast is shown.
	        imageChooserToolTip = a.getString(R.styleable.preferenceCustomImage_imageChooserToolTip);
	        a.recycle();
        }
        else
        {
			overlayImage = resources.getDrawable(resources.getIdentifier("crop_frame", "drawable", packageName));
	        editorDialogTitle = resources.getString(resources.getIdentifier("dialog_image_editor_title", "string", packageName));
	        imageChooserTitle = resources.getString(resources.getIdentifier("dialog_image_editor_system_chooser_title", "string", packageName));
        }
    }
    
    public void setActivityStarter(ActivityStarter activityStarter)
    {
    	this.activityStarter = activityStarter;
    }
    
    public void setValue(String value)
    {
        // Only updates the in-memory value; storage is written in onSetInitialValue and saveImage.
        currentValue = value;
    }
    
    public String getValue()
    {
        return currentValue;
    }

    public void setAspectRatio(float aspectRatio)
    {
        this.aspectRatio = aspectRatio;
    }
    
    public float getAspectRatio()
    {
        return aspectRatio;
    }
    
    public void setMinScale(float minScale)
    {
        this.minScale = minScale;
    }
    
    public float getMinScale()
    {
        return minScale;
    }
    
    public void setOverlayImage(Drawable image)
    {
        overlayImage = image;
    }
    
    public void setOverlayImage(int resid)
    {
        setOverlayImage(getContext().getResources().getDrawable(resid));
    }
    
    public Drawable getOverlayImage()
    {
        return overlayImage;
    }

    public void setEditorDialogTheme(int editorDialogTheme)
    {
        this.editorDialogTheme = editorDialogTheme;
    }
    
    public int getEditorDialogTheme()
    {
        return editorDialogTheme;
    }
    
    public void setEditorDialogHideWindowTitle(boolean editorDialogHideWindowTitle)
    {
        this.editorDialogHideWindowTitle = editorDialogHideWindowTitle;
    }
    
    public boolean getEditorDialogHideWindowTitle()
    {
        return editorDialogHideWindowTitle;
    }

    public void setEditorDialogLayout(View view)
    {
    	// Takes precedence over any resource ID set through the int overload.
    	dialogLayoutView = view;
    }
    
    public void setEditorDialogLayout(int resid)
    {
    	dialogLayoutResID = resid;
    }
    
    public void setEditorDialogTitle(String editorDialogTitle)
    {
        this.editorDialogTitle = editorDialogTitle;
    }
    
    public void setEditorDialogTitle(int resid)
    {
        setEditorDialogTitle(getContext().getResources().getString(resid));
    }
    
    public String getEditorDialogTitle()
    {
        return editorDialogTitle;
    }

    public void setImageChooserTitle(String imageChooserTitle)
    {
    	this.imageChooserTitle = imageChooserTitle;
    }
    
    public void setImageChooserTitle(int resid)
    {
        setImageChooserTitle(getContext().getResources().getString(resid));
    }
    
    public String getImageChooserTitle()
    {
    	return imageChooserTitle;
    }
    
    public void setImageChooserToolTip(String imageChooserToolTip)
    {
    	this.imageChooserToolTip = imageChooserToolTip;
    }
    
    public void setImageChooserToolTip(int resid)
    {
        setImageChooserToolTip(getContext().getResources().getString(resid));
    }
    
    public String getImageChooserToolTip()
    {
    	return imageChooserToolTip;
    }
    
    @Override
    protected Object onGetDefaultValue(TypedArray a, int index)
    {
        // With no default in XML, the key itself becomes the default value, which is the plain,
        // unsuffixed cache name.
        String defaultValue = a.getString(index);
        if (defaultValue == null)
        	defaultValue = getKey();
        return defaultValue;
    }
    
    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue)
    {
        // The current value is the fallback when nothing has been stored yet. A start without
        // restore writes the default to storage at once.
        String value = getValue();
        
        if (restoreValue)
        	value = getPersistedString(value);
        else
        {
        	value = (String) defaultValue;
        	persistString(value);
        }
        
        setValue(value);
    }
    
    @Override
    protected void onClick()
    {
        // A click while the editor dialog is open is ignored.
        if (dialogImageEditor != null)
        	return;
        
        // Without an ActivityStarter the click does nothing.
        if (activityStarter != null)
        {
            Intent imageIntent = new Intent();
            imageIntent.setType("image/*");
            imageIntent.setAction(Intent.ACTION_GET_CONTENT);
            // createChooser wraps the GET_CONTENT intent, so the user picks the source app from a
            // chooser titled imageChooserTitle.
            activityStarter.startActivityForResult(Intent.createChooser(imageIntent, imageChooserTitle), requestCode);
            
            if (!TextUtils.isEmpty(imageChooserToolTip))
            {
	            Toast toast = Toast.makeText(getContext(), imageChooserToolTip, Toast.LENGTH_LONG);
	            // Centered, with half the default horizontal offset, and moved 200 pixels down.
	            toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, 200);
	            toast.show();
            }
        }
    }

	public void launchCustomImageChooser ()
	{
		// Public entry to the same chooser flow that a click starts.
		onClick();
	}

	public void onRegisterActivityResultListener(int requestCode)
	{
		this.requestCode = requestCode;
	}
	
	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent result)
	{
		// Results with other request codes, and cancelled picks, return false so that other
		// listeners can handle them.
		if (requestCode == this.requestCode && resultCode == Activity.RESULT_OK)
		{
			processImageResult(result);
			return true;
		}
		else
			return false;
	}
	
	/**
	 * Returns the cache name the image is planned to be stored under, or null when no source was
	 * found or an exception was caught. On the background-thread and editor routes the save
	 * happens later. A rejecting change listener can still leave the value unchanged.
	 */
	public String processImageResult(Intent result)
	{
		final Context context = getContext();
		Resources resources = context.getResources();
		final String packageName = context.getPackageName();
		
		try
		{
			final Uri imageUri = result.getData();
			SysLog.writeD("Trying to open URI ["+imageUri.toString()+"]");

            boolean useContentResolver = false;
            
            // Check to see if the image comes from any random document-provider app instead of an app that provides an actual path to the image.
            if (TextUtils.equals(imageUri.getScheme(), "content"))
			{
            	String imageUriHost = imageUri.getHost();
				// URIs that match skip the cursor query below and are read through the content
				// resolver on the background thread.
				if (imageUriHost != null && imageUriHost.contains("android") && imageUriHost.contains("apps") && imageUriHost.contains("docs"))
					useContentResolver = true;
			}

            String dataPath = "";
            // Set when the image has no usable file path and has to be loaded from the URI itself
            boolean loadFromUri = false;
		
			// Other URIs are queried for a file path column, and the result decides between a
			// direct file path and reading from the URI.
			if (!useContentResolver)
			{
				String[] filePathColumn = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME };
				Cursor cursor = context.getContentResolver().query(imageUri, filePathColumn, null, null, null);
				
				if (cursor != null)
				{
					try {
					int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					cursor.moveToFirst();
					
					String host = imageUri.getHost();
					
					// On SDK 17 and below, only content URIs whose host contains both gallery3d
					// and android are read from the URI. On newer versions every content URI is.
					// Any other URI uses the DATA column as a file path.
					if (Build.VERSION.SDK_INT <= 17 ? TextUtils.equals(imageUri.getScheme(), "content") && host.contains("gallery3d") && host.contains("android") : TextUtils.equals(imageUri.getScheme(), "content"))
					{
						if (cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME) != -1)
							loadFromUri = true;
					}
					else
					{
						dataPath = cursor.getString(columnIndex);
					}
					
					} finally { cursor.close(); }
				}
				else
				{
					// With no cursor, any non-empty URI is still read directly on the background
					// thread.
					if (imageUri != null && imageUri.toString().length() > 0)
						loadFromUri = true;
				}
			}
			
			// Continues only when one of the three sources was found; otherwise execution falls
			// through to return null.
			if (!TextUtils.isEmpty(dataPath) || loadFromUri || useContentResolver)
			{
				String tmpFilename = getKey();
				if (!getValue().contains(ALT_TAG))
					tmpFilename += ALT_TAG;

		    	final String finalFilename = tmpFilename;

				// A plain file path is handled on the calling thread, without a progress dialog.
				if (!loadFromUri && !useContentResolver)
				{
					if (aspectRatio > 0.0f)
					{
						Bitmap image = null;
						// A failed decode leaves image null, and editAndSaveImage then does
						// nothing, so no image is saved.
						try { image = TextureManager.getSizedArbitraryBitmap(dataPath); } catch (Exception e) { }
						editAndSaveImage(finalFilename, image);
					}
					else
					{
						final String finalDataPath = dataPath;
	                	saveImage(finalFilename, new DoCopyOperation()
	                	{
							@Override
							public void doCopyOperation()
							{
								TextureManager.copyImageToCache(context, finalDataPath, finalFilename);
							}
						});
					}
				}
				else
				{
					// Any earlier progress dialog is closed before a new one replaces the field.
					if (loadingDialog != null)
						loadingDialog.dismiss();
					
					loadingDialog = new ProgressDialog(context);
					loadingDialog.setOnDismissListener(this);
			    	// Not cancelable, so it closes only through the worker thread's finally block.
			    	loadingDialog.setCancelable(false);
			    	loadingDialog.setMessage(resources.getString(resources.getIdentifier("loading_dialog_message", "string", packageName)));
			    	loadingDialog.setProgress(0);
			    	loadingDialog.show();

			    	// Copied into a final local so that the anonymous Runnable can read it.
			    	final boolean finalUseContentResolver = useContentResolver;
		            new Thread(new Runnable() {
		            	public void run() {		            		
							try
							{
								if (finalUseContentResolver)
								{
									if (aspectRatio > 0.0f)
									{
										Bitmap image = null;
										try { image = TextureManager.getSizedArbitraryBitmapFromContentResolver(context, imageUri); } catch (Exception e) { }
				    					editAndSaveImage(finalFilename, image);
									}
									else
									{
					                	saveImage(finalFilename, new DoCopyOperation()
					                	{
											@Override
											public void doCopyOperation()
											{
												TextureManager.copyImageFromContentResolverToCache(context, imageUri, finalFilename);
											}
										});
									}
								}
								else
								{
									String imageUriHost = imageUri.getHost();
									// Repeats the version and host test from the cursor branch to
									// choose between the content loaders and the plain URI
									// loaders.
									if (Build.VERSION.SDK_INT <= 17 ? TextUtils.equals(imageUri.getScheme(), "content") && imageUriHost.contains("gallery3d") && imageUriHost.contains("android") : TextUtils.equals(imageUri.getScheme(), "content"))
									{
										if (aspectRatio > 0.0f)
										{
											Bitmap image = null;
											try { image = TextureManager.getSizedArbitraryBitmapFromContent(context, imageUri); } catch (Exception e) { }
											editAndSaveImage(finalFilename, image);
										}
										else
										{
						                	saveImage(finalFilename, new DoCopyOperation()
						                	{
												@Override
												public void doCopyOperation()
												{
													TextureManager.copyImageContentToCache(context, imageUri, finalFilename);
												}
											});
										}
									}
									else
									{
										if (aspectRatio > 0.0f)
										{
											Bitmap image = null;
											try { image = TextureManager.getSizedArbitraryBitmapFromUri(imageUri); } catch (Exception e) { }
											editAndSaveImage(finalFilename, image);
										}
										else
										{
						                	saveImage(finalFilename, new DoCopyOperation()
						                	{
												@Override
												public void doCopyOperation()
												{
													TextureManager.copyImageUriToCache(context, imageUri, finalFilename);
												}
											});
										}
									}
								}
							}
							catch(Exception e) { SysLog.writeD("ERROR: Problem getting Picasa image result!"); e.printStackTrace(); }
							finally
							{
								// Runs even when loading failed. Dismissing fires onDismiss, which
								// sets loadingDialog back to null.
								if (loadingDialog != null)
									loadingDialog.dismiss();
							}
		            	}
		            }).start();
				}

	            return tmpFilename;
			}
		}
		catch(Exception e) { SysLog.writeD("ERROR: Problem getting image result!"); e.printStackTrace(); }
		return null;
	}
	
	/**
	 * deleteCachedImage is called for both the plain and the suffixed name before the copy. The
	 * copy runs before callChangeListener, so a listener that returns false leaves the new file
	 * written while the value keeps its old name.
	 */
	protected void saveImage(String filename, DoCopyOperation doCopyOperation)
	{
		Context context = getContext();
		TextureManager.deleteCachedImage(context, getKey());
		TextureManager.deleteCachedImage(context, getKey() + ALT_TAG);
		
		if (doCopyOperation != null)
			doCopyOperation.doCopyOperation();
		
		if (callChangeListener(filename))
		{
			setValue(filename);
			// The value is kept in memory even when persistence is off.
			if (shouldPersist())
				persistString(filename);
        }
	}
	
	@Override
	public void onDismiss(DialogInterface dialog)
	{
		// Only the tracked dialog clears the field. An older dialog dismissed after being replaced
		// leaves the newer one in place.
		if (dialog == loadingDialog)
			loadingDialog = null;
	}
    
    /**
     * A null bitmap ends the flow with no dialog and no save. Otherwise the dialog is built on the
     * UI thread, because this method is also called from the worker thread. It requires the
     * preference's context to be an Activity.
     */
    private void editAndSaveImage(final String filename, final Bitmap image)
    {
        if (image != null)
        {
			final Activity activity = (Activity) getContext();
			activity.runOnUiThread(new Runnable()
			{
				@Override
				@SuppressWarnings("deprecation")
				public void run()
				{
		            // Closes any editor left open before a new one replaces the field.
		            if (dialogImageEditor != null)
		            	dialogImageEditor.dismiss();

		            if (dialogLayoutView != null)
		            	dialogImageEditor = new DialogImageEditor(activity, dialogLayoutView, overlayImage, editorDialogHideWindowTitle, editorDialogTheme);
		            else
		            {
		            	int layoutResId = dialogLayoutResID;
		            	// Zero or negative means no ID was set, so the default layout is looked up
		            	// by name.
		            	if (layoutResId <= 0)
		            		layoutResId = getContext().getResources().getIdentifier("dialog_image_editor", "layout", getContext().getPackageName());
		            	
		            	dialogImageEditor = new DialogImageEditor(activity, layoutResId, overlayImage, editorDialogHideWindowTitle, editorDialogTheme);
		            }
		            
		        	dialogImageEditor.setAspectRatio(aspectRatio);
		        	dialogImageEditor.setTitle(editorDialogTitle);
		        	dialogImageEditor.setMinScale(minScale);
		        	dialogImageEditor.setBitmap(image);
		        	dialogImageEditor.setOnDismissListener(new DialogInterface.OnDismissListener()
		        	{
						public void onDismiss(DialogInterface dialog)
						{
				            // The modified bitmap is read before the source bitmap is recycled and
				            // cleared from the dialog.
				            final Bitmap modifiedImage = dialogImageEditor.getModifiedBitmap();
				            dialogImageEditor.getBitmap().recycle();
				            dialogImageEditor.setBitmap(null);
				            
							// A null result saves nothing and keeps the old value.
							if (modifiedImage != null)
							{
				                saveImage(filename, new DoCopyOperation()
				                {
									@Override
									public void doCopyOperation()
									{
										TextureManager.copyBitmapToCache(activity, modifiedImage, filename);
									}
								});
							}
			
			            	// Clearing the field lets onClick open the chooser again.
			            	dialogImageEditor = null;
						}
		        	});
				    dialogImageEditor.show();
				}
			});
        }
    }
}
