/*
 * Builds a clickable horizontal button from an inflated layout holding one image and one text
 * label, and forwards the image and text setters straight to those two child views. Views built
 * from XML read the CornerButton styleable to choose the normal or the reversed layout and to
 * preset drawable, text and text color. Views built in code always get the normal layout and start
 * empty.
 */
package com.telvevex.beanboozled.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvevex.beanboozled.R;

/**
 * UI element for buttons made of an image and a text label.
 *
 */
public class CornerButton extends LinearLayout {
	
	private ImageView imageView;
	private TextView textView;
	private CharSequence text;
	
	/**
	 * Code-built instances have no attributes to read, so they always use the image-left layout.
	 */
	public CornerButton(Context context) {
		super(context);
		setLayoutOptions();
		inflateViews(context, false);
	}

	public CornerButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayoutOptions();
		// Inflation happens inside this call because the choice of layout depends on the
		// image-on-right attribute.
		applyCustomAtrributes(context, attrs);
	}
	
	public CornerButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setLayoutOptions();
		applyCustomAtrributes(context, attrs);
	}
	
	public void setImageResource(int resId) {
		imageView.setImageResource(resId);
	}
	
	public void setImageDrawable(Drawable drawable) {
		imageView.setImageDrawable(drawable);
	}
	
	public void setImageBitmap(Bitmap bitmap) {
		imageView.setImageBitmap(bitmap);
	}
	
	public void setImageURI(Uri uri) {
		imageView.setImageURI(uri);
	}
	
	public void setText(int resId) {
		textView.setText(resId);
	}
	
	public void setText(int resId, TextView.BufferType type) {
		textView.setText(resId, type);
	}
	
	public void setText(char[] text, int start, int len) {
		textView.setText(text, start, len);
	}
	
	public void setText(CharSequence text) {
		textView.setText(text);
	}
	
	public void setText(CharSequence text, TextView.BufferType type) {
		textView.setText(text, type);
	}
	
	public CharSequence getText() {
		return textView.getText();
	}
	
	/**
	 * Clickable lets the whole composite, not just its children, take taps and pressed state.
	 */
	private void setLayoutOptions() {
		setOrientation(LinearLayout.HORIZONTAL);
		setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		setClickable(true);
	}
	
	/**
	 * The chosen layout is inflated into this view and both children are then looked up by id, so
	 * both layouts must declare the same two ids.
	 */
	private void inflateViews(Context context, boolean image_on_right) {
		inflate(context, image_on_right ? R.layout.view_cornerbutton_reverse : R.layout.view_cornerbutton, this);
		imageView = (ImageView) findViewById(R.id.__cornerbutton_image);
		textView = (TextView) findViewById(R.id.__cornerbutton_text);
	}

	private void applyCustomAtrributes(Context context, AttributeSet attrs) {
		TypedArray styled_attrs = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CornerButton, 0, 0);
		if (styled_attrs != null) {
			try {
				// Indices into R.styleable.CornerButton: 0 image, 1 image on right, 2 text, 3 text color
				inflateViews(context, styled_attrs.getBoolean(1, false));
				Drawable d = styled_attrs.getDrawable(0);
				if ((d != null) && (imageView != null)) {
					imageView.setImageDrawable(d);
				}
				textView.setText(styled_attrs.getText(2));
				// The color is set only when the attribute is present, so otherwise the layout's
				// own text color stays.
				if (styled_attrs.hasValue(3)) {
					textView.setTextColor(styled_attrs.getColor(3, context.getResources().getColor(R.color.cornerbutton_text_color)));
				}
			} finally {
				styled_attrs.recycle();
			}
		}
	}
	
	private void updateViews() {
		invalidate();
		requestLayout();
	}
	
}
