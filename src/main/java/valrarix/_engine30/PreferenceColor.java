/*
 * Lets the user pick a color in a dialog with hue, saturation, value and, when an icon source is
 * set, alpha seek bars, and stores it as a string preference. The color lives in the int field
 * mColor; setValue and getValue convert between that int and the stored string through Vector4, so
 * persisting, restoring, swapping and saved instance state all pass through them. Binding the
 * dialog sets the bars from mColor, and each bar change calls update, which rebuilds mColor from
 * every bar and repaints the preview and bar tints. The positive button persists the color; cancel
 * reloads the persisted string.
 */
package valrarix._engine30;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

/**
 * A {@link Preference} that allows the user to choose a color.
 */
public class PreferenceColor extends DialogPreference implements
		SeekBar.OnSeekBarChangeListener {

	/**
	 * These bars are assigned only in onBindDialogView, and update and updatePreview dereference
	 * them, so neither may run before a dialog has been bound.
	 */
	private SeekBar mHue;
	private SeekBar mSaturation;
	private SeekBar mValue;
	private SeekBar mAlpha;
	/**
	 * Assigned in onCreateView; setValue checks it for null because a value can be set before the
	 * row view exists.
	 */
	private ImageView swatch;
	private GradientDrawable mPreviewDrawable;
	/**
	 * Created only when mIconSource is non-null, and updatePreview touches it only under that same
	 * condition.
	 */
	private IconPreviewDrawable mIcon;

	/**
	 * The current color as a packed ARGB int, edited live by the dialog and restored from
	 * persistence on cancel.
	 */
	private int mColor = DEFAULT_COLOR;

	private static final int DEFAULT_COLOR = Color.WHITE;

	/**
	 * When non-null, enables the alpha bar and the tinted icon layer in the preview; comes from
	 * the XML iconSrc attribute or from setIcon.
	 */
	private Drawable mIconSource = null;

	/**
	 * Construct a {@code PreferenceColor} without XML attributes.
	 * 
	 * @param context the context to use
	 */
	public PreferenceColor(Context context) {
		this(context, null);
	}

	/**
	 * Construct a {@code PreferenceColor} from XML attributes.
	 * 
	 * @param context the context to use
	 * @param attrs the attributes to apply
	 */
	public PreferenceColor(Context context, AttributeSet attrs) {
		super(context, attrs);

		if (attrs != null) {
			TypedArray styledAttrs = context.obtainStyledAttributes(attrs,
					R.styleable.preferenceColor, 0, 0);
			mIconSource = styledAttrs.getDrawable(R.styleable.preferenceColor_iconSrc);
			styledAttrs.recycle();
		}

		setPositiveButtonText(android.R.string.yes);
		setNegativeButtonText(android.R.string.cancel);

		setDialogLayoutResource(R.layout.color_picker);
	}

	public PreferenceColor(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		
		if (attrs != null) {
			TypedArray styledAttrs = context.obtainStyledAttributes(attrs,
					R.styleable.preferenceColor, 0, 0);
			mIconSource = styledAttrs.getDrawable(R.styleable.preferenceColor_iconSrc);
			styledAttrs.recycle();
		}

		setPositiveButtonText(android.R.string.yes);
		setNegativeButtonText(android.R.string.cancel);

		setDialogLayoutResource(R.layout.color_picker);
	}
	
	/**
	 * Takes this color's string before overwriting it, then lets each side call saveValue, so each
	 * preference's own change listener decides whether its new value is persisted.
	 */
	public void swapValue(PreferenceColor otherPreference) {
		String buffer = getValue();
		setValue(otherPreference.getValue());
		otherPreference.setValue(buffer);
		saveValue();
		otherPreference.saveValue();
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		// API level 10 and below use a separate widget layout for the swatch.
		if (Build.VERSION.SDK_INT <= 10)
			setWidgetLayoutResource(R.layout.preferencecolor_widget_23);
		else
			setWidgetLayoutResource(R.layout.preferencecolor_widget);
		final View layout = super.onCreateView(parent);

		swatch = (ImageView) layout.findViewById(R.id.swatch);

		// read color value from persistence
		if (shouldPersist())
			setValue(getPersistedString(getValue()));

		// set the swatch color
		int curColor = mColor;
		// SRC_ATOP colors only the non-transparent pixels of the swatch image.
		swatch.setColorFilter(curColor, PorterDuff.Mode.SRC_ATOP);

		return layout;
	}
	
	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// Without an XML default, white is encoded through Vector4 so the default has the same
		// string form that setValue parses.
		String defaultValue = a.getString(index);
		if (defaultValue == null) {
			Vector4 v4_defaultValue = new Vector4();
			v4_defaultValue.set(DEFAULT_COLOR);
			defaultValue = v4_defaultValue.toPrefString();
		}
		
		return defaultValue;
	}

	/**
	 * If {@code restore}, sets this preference's initial value from the persisted value of its
	 * key. Otherwise, persists {@code defValue} and uses it as the preference's initial value.
	 * 
	 * @param restore {@code true} to restore the persisted value, in which case {@code defValue}
	 *            is ignored; {@code false} to use {@code defValue} as the initial value
	 * @param defValue the default value, as returned by {@code onGetDefaultValue()}
	 */
	@Override
	protected void onSetInitialValue(boolean restore, Object defValue) {
		// The current color string is the fallback when nothing is persisted for the key.
		String savedValue = getValue();
		if (restore) {
			setValue(getPersistedString(savedValue));
		} else {
			persistString((String) defValue);
			setValue((String) defValue);
		}
	}

	@Override
	public void setIcon(Drawable icon) {
		// Neither setIcon override calls the superclass, so the drawable only feeds the dialog
		// preview and alpha bar, taking effect the next time the dialog is bound.
		mIconSource = icon;
	}

	@Override
	public void setIcon(int icon) {
		mIconSource = getContext().getResources().getDrawable(icon);
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		final Resources res = getContext().getResources();

		View preview = view.findViewById(R.id.preview);

		mPreviewDrawable = new GradientDrawable();
		mPreviewDrawable.setCornerRadius(16f);
		Drawable newPreview;
		if (mIconSource != null) {
			mIcon = new IconPreviewDrawable(mIconSource);
			ClipDrawable alphaPreview = new ClipDrawable(mPreviewDrawable, Gravity.TOP,
					ClipDrawable.VERTICAL);
			// Level 5000 of 10000 with a vertical clip from the top shows the fill only in the
			// upper half; the lower half is left to the tinted icon.
			alphaPreview.setLevel(5000);
			Drawable[] layers = { alphaPreview, mIcon,
					res.getDrawable(R.drawable.color_picker_frame) };
			newPreview = new LayerDrawable(layers);
		} else {
			Drawable[] layers = { mPreviewDrawable,
					res.getDrawable(R.drawable.color_picker_frame) };
			newPreview = new LayerDrawable(layers);
		}
		preview.setBackgroundDrawable(newPreview);

		mHue = (SeekBar) view.findViewById(R.id.hue);
		mSaturation = (SeekBar) view.findViewById(R.id.saturation);
		mValue = (SeekBar) view.findViewById(R.id.value);
		mAlpha = (SeekBar) view.findViewById(R.id.alpha);

		// set values into seek bars:
		float hsv[] = new float[3];
		Color.colorToHSV(mColor, hsv); // convert current color to HSV
		// Progress is truncated by the int cast: a 180° hue with a bar max of 100 gives 180 * 100
		// / 360 = 50.
		int hue = (int) (hsv[0] * mHue.getMax() / 360f); // hue value in degrees, convert to
															// progress
		int sat = (int) (hsv[1] * mSaturation.getMax()); // saturation values are 0-1
		int val = (int) (hsv[2] * mValue.getMax()); // value values are 0-1

		setupSeekBar(mHue, R.string.color_h, hue, res);
		setupSeekBar(mSaturation, R.string.color_s, sat, res);
		setupSeekBar(mValue, R.string.color_v, val, res);

		if (mIconSource != null) {
			// Example: alpha 128 with a max of 100 gives 12800 / 255 = 50.
			int alpha = (Color.alpha(mColor) * mAlpha.getMax() / 255);
			setupSeekBar(mAlpha, R.string.color_a, alpha, res);
		} else {
			// Without an icon the alpha bar is hidden and update ignores it, producing a fully
			// opaque color.
			mAlpha.setVisibility(View.GONE);
		}

		// Rebuilds mColor from the quantized bar positions and paints the initial preview and bar
		// tints.
		update();
	}

	@Override
	protected Parcelable onSaveInstanceState() {

		final Parcelable superState = super.onSaveInstanceState();

		// Stores the color string so it survives recreation even while the dialog is open.
		final SavedState myState = new SavedState(superState);
		myState.value = getValue();
		return myState;

	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// Only an exact SavedState instance is unpacked; anything else goes straight to the
		// superclass.
		if (state == null || !state.getClass().equals(SavedState.class)) {
			// Didn't save state for us in onSaveInstanceState
			super.onRestoreInstanceState(state);
			return;
		}

		final SavedState myState = (SavedState) state;
		super.onRestoreInstanceState(myState.getSuperState());
		setValue(myState.value);
	}

	/**
	 * Simple container to test for saved state and properly serialize.
	 */
	private static class SavedState extends BaseSavedState {

		String value;

		public SavedState(Parcel source) {
			super(source);
			value = source.readString();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeString(value);
		}

		public SavedState(Parcelable superState) {
			super(superState);
		}

		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			@Override
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}

	/**
	 * Progress is set before the listener is attached, so setup never triggers update while other
	 * bars are still unconfigured; on API 21 and up the thumb drawable is replaced.
	 */
	private void setupSeekBar(SeekBar seek, int title, int value, Resources res) {
		seek.setProgress(value);
		seek.setOnSeekBarChangeListener(this);
		if (Build.VERSION.SDK_INT >= 21)
			seek.setThumb(getContext().getResources().getDrawable(R.drawable.color_picker_thumb));
	}

	public void setValue(String color) {
		// convert from prefString to Vector4 to Android int

		Vector4 v4_color = new Vector4();
		v4_color.set(color, 0.0f, 1.0f);

		// Whatever Vector4 parsed becomes the single int that the dialog and swatch read.
		mColor = v4_color.getWebColor();

		if (swatch != null)
			swatch.setColorFilter(mColor, PorterDuff.Mode.SRC_ATOP);
	}

	public String getValue() {
		// convert from Android int to Vector4, then to prefString

		Vector4 v4_theColor = new Vector4();
		v4_theColor.set(mColor);

		return v4_theColor.toPrefString();
	}

	private void update() {
		float hsv[] = new float[3];
		// Example: hue progress 90 of max 360 gives 90°, saturation 50 of 100 gives 0.5.
		hsv[0] = (float) (mHue.getProgress() * 360) / mHue.getMax(); // get hue (angle in
																		// degrees)
		hsv[1] = ((float) mSaturation.getProgress()) / mSaturation.getMax(); // get
																				// saturation in
																				// (0-1)
		hsv[2] = (float) mValue.getProgress() / mValue.getMax(); // get value in (0-1)
		if (mIconSource != null) {
			// Example: alpha progress 50 of max 100 gives 5000 / 100 = 50 of 255.
			int alpha = mAlpha.getProgress() * 255 / mAlpha.getMax();
			mColor = Color.HSVToColor(alpha, hsv);
		} else {
			mColor = Color.HSVToColor(hsv);
		}
		updatePreview(hsv);
	}

	private void updatePreview(float hsv[]) {
		int color = mColor;
		if (mIconSource != null) {
			mIcon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
			// The fill is forced opaque here because transparency is shown through the tinted icon
			// instead.
			color = color | 0xFF000000;
		}
		mPreviewDrawable.setColor(color);
		mPreviewDrawable.invalidateSelf();

		// hsv is changed in place, in order: value 1 first gives the current hue and saturation at
		// full brightness for the value bar, then saturation 1 gives the pure hue for the
		// saturation bar; swapping these steps would tint both bars alike.
		hsv[2] = 1;
		int hueColor = Color.HSVToColor(hsv);
		hsv[1] = 1;
		int saturationColor = Color.HSVToColor(hsv);
		mSaturation.getProgressDrawable().setColorFilter(saturationColor, PorterDuff.Mode.MULTIPLY);
		mValue.getProgressDrawable().setColorFilter(hueColor, PorterDuff.Mode.MULTIPLY);
	}

	@Override
	public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
		// Programmatic progress changes also land here once the listener is attached, and each
		// rebuilds mColor from all bars.
		update();
	}

	public void onStartTrackingTouch(SeekBar seek) {
		// NOP
	}

	public void onStopTrackingTouch(SeekBar seek) {
		// NOP
	}

	/**
	 * On cancel, the persisted string replaces the edited color; if nothing is persisted, the
	 * fallback is the current value, so the edit remains.
	 */
	@Override
	public void onDialogClosed(boolean positiveResult) {
		// positiveResult == true when ‘Yes’ button clicked
		// positiveResult == false when ‘Cancel’ button clicked
		if (positiveResult)
			saveValue();
		else
			setValue(getPersistedString(getValue()));
	}

	private void saveValue() {
		// convert the chosen color back to a prefString

		String value = getValue();

		// A change listener can veto the color; only an accepted value is logged, reapplied to
		// refresh the swatch, and persisted if this preference persists.
		if (callChangeListener(value)) {
			SysLog.writeV("PreferenceColor result: " + value);
			setValue(value);
			// persist value if needed
			if (shouldPersist())
				persistString(value);
		}
	}

	/**
	 * Draws the icon tinted with the current color.
	 */
	static class IconPreviewDrawable extends Drawable {
		/**
		 * The icon is rasterized once at its intrinsic size; mTmpBitmap and mTmpCanvas are reused
		 * by every draw to build the tinted copy.
		 */
		private Bitmap mBitmap;
		private Bitmap mTmpBitmap;
		private Canvas mTmpCanvas;
		private int mTintColor;

		public IconPreviewDrawable(Drawable icon) {
			// Bitmap.createBitmap rejects a width or height of zero or less, so the icon needs a
			// positive intrinsic size.
			mBitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(),
					Bitmap.Config.ARGB_8888);
			Canvas bitmapCanvas = new Canvas(mBitmap);
			icon.setBounds(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
			icon.draw(bitmapCanvas);
			mTmpBitmap = Bitmap.createBitmap(mBitmap.getWidth(), mBitmap.getHeight(),
					Bitmap.Config.ARGB_8888);
			mTmpCanvas = new Canvas(mTmpBitmap);
		}

		@Override
		public void draw(Canvas canvas) {
			Rect bounds = getBounds();
			// Centers the icon horizontally and places its middle at three quarters of the height,
			// below the clipped fill: bounds 200×200 and a 48-pixel icon give x = 76 and y = 150 −
			// 24 = 126.
			float x = (bounds.width() - mBitmap.getWidth()) / 2f;
			float y = bounds.height() * 0.75f - mBitmap.getHeight() / 2f;

			// Clear, copy, then SRC_ATOP tint, so the tint color and its alpha land only on the
			// icon's opaque pixels.
			mTmpCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
			mTmpCanvas.drawBitmap(mBitmap, 0, 0, null);
			mTmpCanvas.drawColor(mTintColor, PorterDuff.Mode.SRC_ATOP);
			canvas.drawBitmap(mTmpBitmap, x, y, null);
		}

		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}

		/**
		 * Alpha and ColorFilter objects are ignored; only the tint color set below affects
		 * drawing.
		 */
		@Override
		public void setAlpha(int alpha) {
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
		}

		@Override
		public void setColorFilter(int color, PorterDuff.Mode mode) {
			// The mode is ignored; the stored color is used as an SRC_ATOP tint on the next draw.
			mTintColor = color;
		}
	}
}
