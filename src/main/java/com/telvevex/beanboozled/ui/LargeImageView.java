/*
 * Shows an image file scaled to fit the space its parent offers while keeping the image's aspect
 * ratio. setLargeImage reads only the file's pixel size on the calling thread so layout can
 * reserve the right shape, then starts a LoadingTask that decodes the full bitmap in the
 * background and hands it back to the view. onMeasure turns the known size into a fitted measured
 * size and a scale matrix, which onDraw applies. After a failed load, the error drawable is fitted
 * and drawn instead.
 */
package com.telvevex.beanboozled.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import java.io.FileInputStream;
import java.lang.ref.WeakReference;

/**
 * UI element for resizing and drawing really large images.
 *
 */
public class LargeImageView extends View {

	/**
	 * Holds the pixel size from the file header; -1 means unknown, which makes onMeasure keep the
	 * default measurement.
	 */
	private int imageWidth;
	private int imageHeight;
	private final Matrix matrix = new Matrix();
	private final Matrix imageMatrix = new Matrix();
	private Drawable errorDrawable;
	private Bitmap largeBitmap;
	private boolean loadError;
	
	public LargeImageView(Context context) {
		super(context);
		imageWidth = imageHeight = -1;
		largeBitmap = null;
		loadError = false;
	}

	public LargeImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		imageWidth = imageHeight = -1;
		largeBitmap = null;
		loadError = false;
	}
	
	public LargeImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		imageWidth = imageHeight = -1;
		largeBitmap = null;
		loadError = false;
	}
	
	/**
	 * An empty or null name is ignored, leaving any earlier image in place.
	 */
	public void setLargeImage(String imageFilename) {
		if (!TextUtils.isEmpty(imageFilename)) {
			loadError = false;

			// Read only the image bounds here; the bitmap itself is decoded in the background
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(imageFilename);
				
				try {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeStream(fis, null, options);
					imageWidth = options.outWidth;
					imageHeight = options.outHeight;
				} catch (Exception e) {
					// On a failed read, the 1x1 size makes layout reserve a square until the
					// background load reports back.
					imageWidth = imageHeight = 1;
				}
			} catch(Exception e) {
				imageWidth = imageHeight = 1;
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (Exception e) {}
				}
			}

			requestLayout();
			// The task holds the view only weakly, so a view dropped before decoding ends is not
			// kept alive by it.
			new LoadingTask(imageFilename, this).execute();
		}
	}
	
	public void setErrorImage(Drawable drawable) {
		errorDrawable = drawable;
	}
	
	public void setErrorImage(int resource_id) {
		errorDrawable = getContext().getResources().getDrawable(resource_id);
	}
	
	public void destroy() {
		largeBitmap = null;
	}

	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        if (loadError) {
        	if (errorDrawable != null) {
                float scale = ((float)errorDrawable.getIntrinsicWidth()) / errorDrawable.getIntrinsicHeight();
                
            	int w = getMeasuredWidth();
            	int h = getMeasuredHeight();
            	
            	int width = (int)(w / scale);
            	int height = (int)(h * scale);
            	
            	// Shrink one side to keep the aspect ratio within the measured bounds
            	if (width > h) {
            		w = height;
            	} else if (height > w) {
            		h = width;
            	}
            	
            	errorDrawable.setBounds(0, 0, w, h);
                setMeasuredDimension(w, h);
        	}
        } else if ((largeBitmap != null) || (imageWidth > 0 && imageHeight > 0)) {
            // The decoded bitmap sets the ratio once it is present; until then the header size
            // from setLargeImage does.
            float scale = largeBitmap != null ? (((float)largeBitmap.getWidth()) / largeBitmap.getHeight()) : (((float)imageWidth) / imageHeight);
        	imageMatrix.reset();
        	
        	int w = getMeasuredWidth();
        	int h = getMeasuredHeight();
        	
        	// Example: a 2000x1000 image in a 600x600 measured space gives scale 2, width 300 and
        	// height 1200; 300 is not above 600, but 1200 is, so h becomes 300 and the view
        	// measures 600x300.
        	int width = (int)(w / scale);
        	int height = (int)(h * scale);
        	
        	if (width > h) {
        		w = height;
        	} else if (height > w) {
        		h = width;
        	}
        	
        	// The matrix maps image pixels onto the fitted w by h box, so it is ready whether or
        	// not the bitmap has arrived.
        	if (largeBitmap != null) {
        		imageMatrix.postScale(((float)w) / largeBitmap.getWidth(), ((float)h) / largeBitmap.getHeight());
        	} else {
        		imageMatrix.postScale(((float)w) / imageWidth, ((float)h) / imageHeight);
        	}
            setMeasuredDimension(w, h);
        }
    }

	@Override
    protected void onDraw(Canvas canvas) {
		if (loadError) {
			if (errorDrawable != null) {
				errorDrawable.draw(canvas);
			}
		} else if (largeBitmap != null) {
			Paint paint = new Paint();
			paint.setAntiAlias(true);

			matrix.set(imageMatrix);
			// The offset is the gap between the laid-out and the measured size, pushing the image
			// toward the right and bottom when the view is laid out larger than measured.
			matrix.postTranslate(getWidth() - getMeasuredWidth(), getHeight() - getMeasuredHeight());

			canvas.drawBitmap(largeBitmap, matrix, paint);
			
	        invalidate();
		}
    }

	private class LoadingTask extends AsyncTask<Void, Integer, Integer> {
		
		private final String imageFilename;
		private final WeakReference<LargeImageView> largeImageViewReference;
		private Bitmap largeBitmap = null;
		
		public LoadingTask(String filename, LargeImageView livew) {
			imageFilename = filename;
			largeImageViewReference = new WeakReference<LargeImageView>(livew);
		}
		
		/**
		 * Catching Throwable also turns an OutOfMemoryError on a very large file into result 1
		 * instead of a crash.
		 */
		@Override
		protected Integer doInBackground(Void... args) {
			FileInputStream fis = null;

			try {
				if (!TextUtils.isEmpty(imageFilename)) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					fis = new FileInputStream(imageFilename);
					largeBitmap = BitmapFactory.decodeStream(fis, null, options);
					fis.close();
				}
			} catch (Throwable t) {
				return 1;
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (Exception e) {}
				}
			}
			
			return 0;
		}

		/**
		 * This runs on the UI thread, so writing the view's fields here does not race with
		 * onMeasure or onDraw; result 0 stores the bitmap, any other result switches to the error
		 * drawable.
		 */
		@Override
		protected void onPostExecute(Integer result) {
			LargeImageView livew = largeImageViewReference.get();
			
			if (livew != null) {
				if (result == 0) {
					livew.largeBitmap = largeBitmap;
					livew.loadError = false;
				} else {
					livew.largeBitmap = null;
					livew.loadError = true;
				}
				livew.invalidate();
				livew.requestLayout();
			}
		}
		
	}
}
