package com.telvevex.beanboozled.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout wrapper that allows us to use fraction values to specify the layout's x- and y-position.
 *
 */
public class SlideableLinearLayout extends LinearLayout {

	public SlideableLinearLayout(Context context) {
		super(context);
	}

	public SlideableLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SlideableLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Returns raw x in pixels while the width is still 0.
	 */
	public float getXFraction() {
		int width = getWidth();
		float x = getX();
		return width > 0 ? (x / width) : x;
	}
	
	/**
	 * Fraction of the layout's own width: width 300, fraction -0.5 gives x = -150. Before layout,
	 * the fraction is not kept.
	 */
	public void setXFraction(float fraction) {
		int width = getWidth();
		// Not laid out yet: keep the layout far off-screen
        setX(width > 0 ? (fraction * width) : -99999f);
    }
	
	public float getYFraction() {
        int height = getHeight();
        float y = getY();
        return height > 0 ? (y / height) : y;
    }

    public void setYFraction(float fraction) {
        int height = getHeight();
        setY(height > 0 ? (fraction * height) : -99999f);
    }

}
