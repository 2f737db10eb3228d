/*
 * Builds a clickable button by inflating a layout, either the default one or one named by the
 * view's first styleable attribute, which must hold an image and a text view with the expected
 * ids. After the first global layout pass, the text size and bottom padding are derived from the
 * image's rendered height, so the label scales with the artwork. XML-built instances also take
 * their initial text from the styleable and switch the label to a bundled bold font. The text
 * setters skip the call when the layout has no text view.
 */
package com.telvevex.beanboozled.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvevex.beanboozled.R;

/**
 * Main menu button UI element.
 *
 */
public class MainMenuButton extends FrameLayout {

	private ImageView imageView;
	private TextView textView;
	
	/**
	 * Without attributes the default layout is used, and neither text nor font is applied.
	 */
	public MainMenuButton(Context context) {
		super(context);
		setLayoutOptions();
		inflateViews(context, null);
	}

	public MainMenuButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayoutOptions();
		inflateViews(context, attrs);
		applyCustomAtrributes(context, attrs);
	}
	
	public MainMenuButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setLayoutOptions();
		inflateViews(context, attrs);
		applyCustomAtrributes(context, attrs);
	}
	
	public void setText(int resId) {
		if (textView != null) {
			textView.setText(resId);
		}
	}
	
	public void setText(int resId, TextView.BufferType type) {
		if (textView != null) {
			textView.setText(resId, type);
		}
	}
	
	public void setText(char[] text, int start, int len) {
		if (textView != null) {
			textView.setText(text, start, len);
		}
	}
	
	public void setText(CharSequence text) {
		if (textView != null) {
			textView.setText(text);
		}
	}
	
	public void setText(CharSequence text, TextView.BufferType type) {
		if (textView != null) {
			textView.setText(text, type);
		}
	}
	
	public CharSequence getText() {
		if (textView != null) {
			return textView.getText();
		} else {
			return null;
		}
	}
	
	private void setLayoutOptions() {
		setClickable(true);
	}
	
	/**
	 * The styled array is read and recycled here only for the layout id; applyCustomAtrributes
	 * reads it again for the text.
	 */
	private void inflateViews(Context context, AttributeSet attrs) {
		int layout_id = R.layout.view_mainmenubutton;

		if (attrs != null) {
			TypedArray styled_attrs = context.getTheme().obtainStyledAttributes(attrs, R.styleable.MainMenuButton, 0, 0);
			if (styled_attrs != null) {
				try {
					// Index 0 of R.styleable.MainMenuButton: custom layout
					layout_id = styled_attrs.getResourceId(0, R.layout.view_mainmenubutton);
				} finally {
					styled_attrs.recycle();			
				}
			}
		}

		inflate(context, layout_id, this);
		textView = (TextView) findViewById(R.id.__mainmenubutton_text);
		imageView = (ImageView) findViewById(R.id.__mainmenubutton_image);
		
		// Size the text once the image has its final height
		imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				MainMenuButton.this.onGlobalLayout();
				// Removing the listener after its first call means the text is sized only once, so
				// later size changes of the image do not resize it.
				imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
		});
	}

	private void applyCustomAtrributes(Context context, AttributeSet attrs) {
		TypedArray styled_attrs = context.getTheme().obtainStyledAttributes(attrs, R.styleable.MainMenuButton, 0, 0);
		if (styled_attrs != null) {
			try {
				// Index 1 of R.styleable.MainMenuButton: text
				CharSequence text = styled_attrs.getText(1);
				if ((text != null) && (textView != null)) {
					textView.setText(text);
				}
			} finally {
				styled_attrs.recycle();
			}
		}
		
		if (textView != null) {
			textView.setTypeface(TypefaceManager.getTypeface(context, "fonts/MyriadPro-Bold.otf"));
		}
	}
	
	private void onGlobalLayout() {
		if (textView == null) {
			return;
		}
		int imageHeight = imageView.getHeight();
		// Sizes are in raw pixels: an image 200 px tall gives 90 px text and 20 px of bottom
		// padding.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, imageHeight * 0.45f);
		textView.setPadding(0, 0, 0, Math.round(imageHeight * 0.1f));
	}
}
