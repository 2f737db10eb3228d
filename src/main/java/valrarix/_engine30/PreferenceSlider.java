/*
 * Edits an integer preference in a dialog with a SeekBar limited to a minimum and maximum, and
 * persists the value as a string. The SeekBar itself runs from 0 to max minus min, and its
 * progress is shifted by the minimum to get the value. While the dialog is open, mCurrentValue
 * holds the unconfirmed value. Closing with the positive button persists it, and any other close
 * reloads the persisted value. The unconfirmed value is also saved in and restored from instance
 * state through SavedState.
 */
package valrarix._engine30;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

public class PreferenceSlider extends DialogPreference implements SeekBar.OnSeekBarChangeListener
{
	private SeekBar mSeekBar;
	private TextView mCurrentView;
	/**
	 * Value being edited. It is parsed from and formatted to the persisted string by setValue and
	 * getValue.
	 */
	private int mCurrentValue = 0;
	private int mMinValue = 0;
	private int mMaxValue = 0;
	private String mMinLabel = "";
	private String mMaxLabel = "";

    public PreferenceSlider(Context context)
    {
    	this(context, null);
    }
    
    public PreferenceSlider(Context context, AttributeSet attrs)
    {
    	super(context, attrs);
    	
    	if (attrs != null)
    	{
	        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.preferenceSlider, 0, 0);
	        mMinValue = a.getInt(R.styleable.preferenceSlider_min, 0);
	        mMaxValue = a.getInt(R.styleable.preferenceSlider_max, 0);
	        mMinLabel = a.getString(R.styleable.preferenceSlider_minLabel);
	        mMaxLabel = a.getString(R.styleable.preferenceSlider_maxLabel);
	        a.recycle();
    	}
    	
    	setPositiveButtonText(android.R.string.yes);
    	setNegativeButtonText(android.R.string.cancel);
    	
    	// The layout must contain the SliderBar, SliderLabelLeft, SliderLabelRight and
    	// SliderLabelCenter views that onBindDialogView looks up.
    	setDialogLayoutResource(R.layout.value_slider);
    }
 
    @Override
    protected Object onGetDefaultValue(TypedArray a, int index)
    {
    	// The default is kept as text, and "0" is used when none is given. setValue later parses
    	// it with Integer.parseInt.
    	String value = a.getString(index);
    	if (value == null)
    	{
    		value = "0";
    	}
    	return value;
    }
    
    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue)
    {
    	String value;
    	String current = getValue();
    	
        if (restoreValue)
        {
        	// Falls back to the value currently held when nothing has been persisted yet.
        	value = getPersistedString(current);
        }
        else
        {
        	value = (String) defaultValue;
        	persistString(value);
        }
        
        setValue(value);
    }
    
    public void setMinValue(int value)
    {
    	mMinValue = value;
    }
    
    public void setMaxValue(int value)
    {
    	mMaxValue = value;
    }
    
    public void setMinLabel(String label)
    {
    	mMinLabel = label;
    }
    
    public void setMinLabel(int id)
    {
    	String label = getContext().getResources().getString(id);
    	setMinLabel(label);
    }
    
    public void setMaxLabel(String label)
    {
    	mMaxLabel = label;
    }
    
    public void setMaxLabel(int id)
    {
    	String label = getContext().getResources().getString(id);
    	setMaxLabel(label);
    }

    @Override
    protected void onBindDialogView(View view)
    {
        super.onBindDialogView(view);
        mSeekBar = (SeekBar) view.findViewById(R.id.SliderBar);
        // Maps the range onto the SeekBar. With min 10, max 50 and current 30, the bar gets max 40
        // and progress 20.
        mSeekBar.setMax(mMaxValue - mMinValue);
        mSeekBar.setProgress(mCurrentValue - mMinValue);
        mSeekBar.setOnSeekBarChangeListener(this);
        
        TextView minLabel = (TextView) view.findViewById(R.id.SliderLabelLeft);
        TextView maxLabel = (TextView) view.findViewById(R.id.SliderLabelRight);
        minLabel.setText(mMinLabel);
        maxLabel.setText(mMaxLabel);
        
        mCurrentView = (TextView) view.findViewById(R.id.SliderLabelCenter);
        mCurrentView.setText(Integer.toString(mCurrentValue));
    }
    
    @Override
    protected Parcelable onSaveInstanceState()
    {
        final Parcelable superState = super.onSaveInstanceState();

        final SavedState savedState = new SavedState(superState);
        savedState.value = getValue();
        return savedState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state)
    {
        // Only state of this class's own SavedState type carries a value. Anything else is passed
        // to the superclass unchanged.
        if (state == null || !state.getClass().equals(SavedState.class))
        {
            // Didn't save state for us in onSaveInstanceState
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState myState = (SavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
        setValue(myState.value);
    }
    
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
    	// Shifts progress back by the minimum. With min 10, progress 20 gives 30, which is shown
    	// at once in the center label.
    	mCurrentValue = mMinValue + progress;
    	mCurrentView.setText(Integer.toString(mCurrentValue));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
    }
    
    @Override
    public void onDialogClosed(boolean positiveResult)
    {
    	// Seek changes are already in mCurrentValue. They are persisted only if the change
    	// listener accepts them and persisting is on.
    	if (positiveResult)
    	{
    		String value = getValue();
    		if (callChangeListener(value))
    		{
    			if (shouldPersist())
    				persistString(value);
    		}
    	}
    	else
    	{
    		// Discards the dragged value by reloading the last persisted one, or by keeping the
    		// current one if nothing has been persisted.
    		setValue(getPersistedString(getValue()));
    	}
    }
    
    protected void setValue(String value)
    {
    	// Throws NumberFormatException for text that is not an integer.
    	mCurrentValue = Integer.parseInt(value);
    }

    protected String getValue()
    {
    	return String.valueOf(mCurrentValue);
    }

    /**
     * Parcels the unconfirmed value after the superclass state. The read in the Parcel constructor
     * must keep the same order as writeToParcel.
     */
    private static class SavedState extends Preference.BaseSavedState
    {
        String value;

        public SavedState(Parcel source)
        {
            super(source);
            value = source.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            super.writeToParcel(dest, flags);
            dest.writeString(value);
        }

        public SavedState(Parcelable superState)
        {
            super(superState);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>()
    	{
        	@Override
        	public SavedState createFromParcel(Parcel in)
        	{
        		return new SavedState(in);
        	}

        	@Override
        	public SavedState[] newArray(int size)
        	{
        		return new SavedState[size];
        	}
    	};
    }
}
