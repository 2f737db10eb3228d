package com.telvevex.beanboozled.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.waynejo.androidndkgif.GifDecoder;

import java.io.FileInputStream;
import java.lang.ref.WeakReference;

/**
 * Plays an animated GIF from a file path, scaled to keep its aspect ratio. The view sizes itself
 * from the GIF header first, then decodes the frames in the background and starts animating when
 * they are ready.
 */
public class AnimatedGifView extends View {

    //-------------------------------------------------------------------------
    private class LoadingTask extends AsyncTask<Void, Integer, Integer> {

        //---------------------------------------------------------------------
        private final String gifFilename;
        private final WeakReference<AnimatedGifView> animatedGifViewReference;

        private GifDecoder loadingGifDecoder = null;
        private long loadingGifDuration = 0;

        //---------------------------------------------------------------------
        public LoadingTask(String gifFilename, AnimatedGifView animatedGifViewReference) {
            this.gifFilename = gifFilename;
            this.animatedGifViewReference = new WeakReference<AnimatedGifView>(animatedGifViewReference);
        }

        //---------------------------------------------------------------------
        @Override
        protected Integer doInBackground(Void... voidParams) {
            //-----------------------------------------------------------------
            // L O A D   T H E   A N I M A T E D   G I F
            //-----------------------------------------------------------------
            try {
                if( !TextUtils.isEmpty(gifFilename)) {
                    //---------------------------------------------------------
                    loadingGifDecoder = new GifDecoder();
                    loadingGifDecoder.load(gifFilename);

                    //---------------------------------------------------------
                    for( int i = 0; i < loadingGifDecoder.frameNum(); i++ ) {
                        // Total loop length is the sum of every frame delay.
                        loadingGifDuration += loadingGifDecoder.delay(i);
                    }
                }
            }
            catch( Throwable t ) {
                // Any failure, including errors thrown by the native decoder, is reported as code
                // 1. The view then shows the error image instead.
                return 1;
            }
            return 0;
        }

        //---------------------------------------------------------------------
        @Override
        protected void onPostExecute(Integer errorCode) {
            //-----------------------------------------------------------------
            // U P D A T E   V I E W   I F   I T   E X I S T S
            //-----------------------------------------------------------------
            final AnimatedGifView animatedGifView = animatedGifViewReference.get();
            // onPostExecute runs on the UI thread, so these field writes never overlap onDraw or
            // onMeasure.
            if( animatedGifView != null && animatedGifView.loadingTask == this ) {
                //-------------------------------------------------------------
                // R E I N I T   T H E   A N I M A T E D   V I E W
                //-------------------------------------------------------------
                animatedGifView.gifCurrentFrame = 0;
                animatedGifView.gifCurrentFrameTimeMS = 0;
                animatedGifView.gifStartTimeMS = 0;

                //-------------------------------------------------------------
                // U P D A T E   V A L U E S   I F   O K   E L S E   E R R O R
                //-------------------------------------------------------------
                if( errorCode == 0 ) {
                    animatedGifView.gifDecoder = loadingGifDecoder;
                    animatedGifView.gifDuration = loadingGifDuration;
                    animatedGifView.loadError = false;
                }
                else {
                    animatedGifView.gifDecoder = null;
                    animatedGifView.gifDuration = 0;
                    animatedGifView.loadError = true;
                }

                //-------------------------------------------------------------
                animatedGifView.invalidate();
                // The decoder's real size may differ from the header estimate, so the view is
                // measured again.
                animatedGifView.requestLayout();
            }
        }
    }

    //-------------------------------------------------------------------------
    private GifDecoder gifDecoder = null;
    private LoadingTask loadingTask = null;
    private long gifStartTimeMS = 0;

    private final Matrix matrix = new Matrix();
    private final Matrix imageMatrix = new Matrix();

    private int gifWidth = -1;
    private int gifHeight = -1;
    private int gifCurrentFrame = 0;
    private long gifCurrentFrameTimeMS = 0;
    private long gifDuration = 0;
    private Drawable errorDrawable;
    private boolean loadError = false;

    //-------------------------------------------------------------------------
    public AnimatedGifView(Context context) {
        super(context);
    }

    //-------------------------------------------------------------------------
    public AnimatedGifView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    //-------------------------------------------------------------------------
    public AnimatedGifView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    //-------------------------------------------------------------------------
    public void setAnimatedGif(String gifFilename) {
        // An empty or null name leaves the current GIF and state untouched.
        if( !TextUtils.isEmpty(gifFilename)) {
            //---------------------------------------------------------
            // P R E - S E T   T H E   G I F   S I Z E
            //---------------------------------------------------------
            gifDecoder = null;
            loadError = false;

            FileInputStream fis = null;
            try {
                fis = new FileInputStream(gifFilename);
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // Only the header is parsed, giving the size without decoding pixels. If the
                // header can't be parsed, outWidth and outHeight come back as -1, and the gifWidth
                // > 0 check in onMeasure then keeps the parent's measurement.
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(fis, null, opts);
                gifWidth = opts.outWidth;
                gifHeight = opts.outHeight;
            }
            catch(Exception e) {
                // 1x1 gives an aspect ratio of 1 until the real load finishes or fails.
                gifWidth = 1;
                gifHeight = 1;
            }
            finally {
                if(fis != null) {
                    try {
                        fis.close();
                    }
                    catch(Exception ignored) {}
                }
            }

            //---------------------------------------------------------
            requestLayout();

            //---------------------------------------------------------
            // S T A R T   T H E   L O A D
            //---------------------------------------------------------
            final LoadingTask task = new LoadingTask(gifFilename, this);
            // Each call starts its own task, and only the most recently started task sets the decoder.
            loadingTask = task;
            task.execute();
        }
    }

    //-------------------------------------------------------------------------
    public void setErrorImage(final Drawable errorImage) {
        this.errorDrawable = errorImage;
    }

    //-------------------------------------------------------------------------
    public void setErrorImage(int resId) {
        this.errorDrawable = getContext().getResources().getDrawable(resId);
    }

    //-------------------------------------------------------------------------
    public void destroy() {
        gifDecoder = null;
    }

    //-------------------------------------------------------------------------
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        //-----------------------------------------------------------------
        // H A N D L E   A   L O A D   E R R O R   S T A T E
        //-----------------------------------------------------------------
        if(loadError) {
            if(errorDrawable != null) {
                // The error image gets the same aspect-fit as the GIF. Its bounds match the
                // measured size so draw() fills the view.
                final float gifAspectRatio = (float)errorDrawable.getIntrinsicWidth() / (float)errorDrawable.getIntrinsicHeight();

                final int measuredWidth = getMeasuredWidth();
                final int measuredHeight = getMeasuredHeight();

                int imageWidth = measuredWidth;
                int imageHeight = measuredHeight;
                int variantW = (int)((float)measuredWidth / gifAspectRatio);
                int variantH = (int)((float)measuredHeight * gifAspectRatio);
                if( variantW > measuredHeight ) {
                    imageWidth = variantH;
                }
                else if( variantH > measuredWidth ) {
                    imageHeight = variantW;
                }

                //-------------------------------------------------------------
                errorDrawable.setBounds(0, 0, imageWidth, imageHeight);
                setMeasuredDimension(imageWidth, imageHeight);
            }
        }
        else {
            //---------------------------------------------------------
            // H A N D E   T H E   S T A N D A R D   S T A T E
            //---------------------------------------------------------
            if (this.gifDecoder != null || (gifWidth > 0 && gifHeight > 0)) {
                //-----------------------------------------------------------------
                final float gifAspectRatio;
                // Once loaded, the decoder's own size is used. Before that, the header bounds read
                // in setAnimatedGif keep the layout from jumping when frames arrive.
                if(gifDecoder != null) {
                    gifAspectRatio = (float)gifDecoder.width() / (float)gifDecoder.height();
                }
                else {
                    gifAspectRatio = (float) gifWidth / (float) gifHeight;
                }

                //-----------------------------------------------------------------
                imageMatrix.reset();

                //-----------------------------------------------------------------
                final int measuredWidth = getMeasuredWidth();
                final int measuredHeight = getMeasuredHeight();

                int imageWidth = measuredWidth;
                int imageHeight = measuredHeight;
                // Aspect-fit. variantW is the height needed if the width fills, and variantH is
                // the width needed if the height fills. In a 400x400 space with a 200x100 GIF
                // (ratio 2), variantW is 200 and variantH is 800, so the result is 400x200.
                int variantW = (int) ((float) measuredWidth / gifAspectRatio);
                int variantH = (int) ((float) measuredHeight * gifAspectRatio);
                if (variantW > measuredHeight) {
                    imageWidth = variantH;
                } else if (variantH > measuredWidth) {
                    imageHeight = variantW;
                }

                //-----------------------------------------------------------------
                if(gifDecoder != null) {
                    // Scales the source pixels to the fitted size. For the 400x200 case with a
                    // 200x100 source, both factors are 2.
                    imageMatrix.postScale((float) imageWidth / (float)gifDecoder.width(), (float) imageHeight / (float)gifDecoder.height());
                } else {
                    imageMatrix.postScale((float) imageWidth / (float)gifWidth, (float) imageHeight / (float)gifHeight);
                }

                setMeasuredDimension(imageWidth, imageHeight);
            }
        }
    }

    //-------------------------------------------------------------------------
    @Override
    protected void onDraw(Canvas canvas) {
        //-----------------------------------------------------------------
        // I N I T   O N   F I R S T   D R A W
        //-----------------------------------------------------------------
        final long currTime = SystemClock.uptimeMillis();
        // A start time of 0 means "not started". onPostExecute resets it so a newly loaded GIF
        // plays from its first frame.
        if( gifStartTimeMS == 0 ) {
            gifStartTimeMS = currTime;
        }

        //-----------------------------------------------------------------
        // H A N D L E   T H E   E R R O R   S T A T E
        //-----------------------------------------------------------------
        if(loadError) {
            if(errorDrawable != null) {
                errorDrawable.draw(canvas);
            }
        }
        else {
            //-------------------------------------------------------------
            // H A N D L E   S T A N D A R D   D R A W I N G
            //-------------------------------------------------------------
            if (gifDecoder != null) {
                //---------------------------------------------------------
                //---------------------------------------------------------
                Paint paint = new Paint();
                paint.setAntiAlias(true);

                //---------------------------------------------------------
                // O F F S E T   T H E   I M A G E   B Y   T H E   S P A R E   S P A C E
                //---------------------------------------------------------
                matrix.set(imageMatrix);
                // Shifts the image by the room between laid-out and measured size. If the parent
                // gives more space than measured, the image sits against the right and bottom
                // edges.
                matrix.postTranslate(getWidth() - getMeasuredWidth(), getHeight() - getMeasuredHeight());

                //---------------------------------------------------------
                // C H A N G E   F R A M E   I F   N E C E S S A R Y
                //---------------------------------------------------------
                final long duration = gifDuration == 0 ? 1000 : gifDuration;
                // Elapsed time wraps around the whole loop. With delays 100, 100, 100 (duration
                // 300) and 350 ms elapsed, now is 50.
                final long now = (currTime - gifStartTimeMS) % duration;

                // A position earlier than the current frame's start means the loop wrapped, so
                // frame stepping restarts at frame 0.
                if (now < gifCurrentFrameTimeMS) {
                    gifCurrentFrame = 0;
                    gifCurrentFrameTimeMS = 0;
                }

                // Advances frame by frame until now falls inside the current frame's delay.
                // Because the test is strict, a time exactly on a boundary stays on the earlier
                // frame. The index never goes past frameNum() - 1, so the last frame holds until
                // the next wrap.
                while (now > gifCurrentFrameTimeMS + gifDecoder.delay(gifCurrentFrame) && gifCurrentFrame < gifDecoder.frameNum() - 1) {
                    gifCurrentFrameTimeMS += gifDecoder.delay(gifCurrentFrame);
                    gifCurrentFrame++;
                }

                //---------------------------------------------------------
                // D R A W   T H E   C U R R E N T   F R A M E   I N   T H E   A N I M A T I O N
                //---------------------------------------------------------
                Bitmap bitmap = this.gifDecoder.frame(gifCurrentFrame);
                if (bitmap != null) {
                    canvas.drawBitmap(bitmap, matrix, paint);
                }

                //---------------------------------------------------------
                invalidate();
            }
        }
    }
}
