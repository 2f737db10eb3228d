/*
 * Shows a drawable rotated by a right angle while keeping its aspect ratio. setRotation accepts
 * only 0, 90, 180 or 270 and requests a layout. onMeasure then builds the image matrix by moving
 * the drawable's center to the origin, rotating, moving it back by half the rotated box and
 * scaling to the fitted size, and reports that size plus padding. The MATRIX scale type set in
 * each constructor makes the view draw with that matrix.
 */
package valrarix._engine30;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RotatableFixedAspectImageView extends ImageView {

    protected final Matrix imageMatrix = new Matrix();
    protected float angle = 0.0f;

    public RotatableFixedAspectImageView( Context context ) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }

    public RotatableFixedAspectImageView( Context context, AttributeSet attrs ) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public RotatableFixedAspectImageView( Context context, AttributeSet attrs, int defStyle ) {
        super(context, attrs, defStyle);
        setScaleType(ScaleType.MATRIX);
    }

    /**
     * Other angles are ignored but still trigger a layout; super is not called, so the View itself
     * is not rotated, only the image matrix.
     */
    @Override
    public void setRotation(float angle) {
        if (angle == 0.0f || angle == 90.0f || angle == 180.0f || angle == 270.0f)
            this.angle = angle;
        requestLayout();
    }

    @Override
    public float getRotation() {
        return angle;
    }

    @Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {
        final Drawable d = getDrawable();

        if(null == d) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        else {
            final int pl = getPaddingLeft();
            final int pr = getPaddingRight();
            final int pt = getPaddingTop();
            final int pb = getPaddingBottom();

            // w and h are the content size, and ww and hh the full size allowed by the measure
            // specs.
            int w, h, ww, hh;

            imageMatrix.reset();
            imageMatrix.postTranslate(0.5f * d.getIntrinsicWidth() * -1.0f, 0.5f * d.getIntrinsicHeight() * -1.0f);
            imageMatrix.postRotate(angle);
            if (angle == 0.0f || angle == 180.0f) {
                w = d.getIntrinsicWidth();
                h = d.getIntrinsicHeight();
                ww = getDefaultSize(w, widthMeasureSpec);
                hh = getDefaultSize(h, heightMeasureSpec);
                w -= (pl + pr);
                h -= (pt + pb);

                // Shrink to the allowed width and derive the height from the aspect ratio: a
                // 200x100 drawable with no padding and a 150 px limit gives w = 150 and h = 150 *
                // 100 / 200 + 0.5, truncated to 75.
                if(w + pl + pr > ww)
                {
                    w = ww - pl - pr;
                    h = (int)((float)w * d.getIntrinsicHeight() / d.getIntrinsicWidth() + 0.5f);
                }

                // The height limit is applied second, so it wins when both limits are exceeded.
                if(h + pt + pb > hh)
                {
                    h = hh - pt - pb;
                    w = (int)((float)h * d.getIntrinsicWidth() / d.getIntrinsicHeight() + 0.5f);
                }

                imageMatrix.postTranslate(d.getIntrinsicWidth() * 0.5f, d.getIntrinsicHeight() * 0.5f);
                imageMatrix.postScale((float)w / d.getIntrinsicWidth(), (float)h / d.getIntrinsicHeight());
            } else {
                w = d.getIntrinsicHeight();
                h = d.getIntrinsicWidth();
                ww = getDefaultSize(h, widthMeasureSpec);
                hh = getDefaultSize(w, heightMeasureSpec);
                w -= (pl + pr);
                h -= (pt + pb);

                if(w + pl + pr > ww)
                {
                    w = ww - pl - pr;
                    h = (int)((float)w * d.getIntrinsicWidth() / d.getIntrinsicHeight() + 0.5f);
                }

                if(h + pt + pb > hh)
                {
                    h = hh - pt - pb;
                    w = (int)((float)h * d.getIntrinsicHeight() / d.getIntrinsicWidth() + 0.5f);
                }

                imageMatrix.postTranslate(d.getIntrinsicHeight() * 0.5f, d.getIntrinsicWidth() * 0.5f);
                imageMatrix.postScale((float)w / d.getIntrinsicHeight(), (float)h / d.getIntrinsicWidth());
            }

            setImageMatrix(imageMatrix);
            // The measured size is the fitted content plus padding.
            setMeasuredDimension(w + pl + pr, h + pt + pb);
        }
    }
}
