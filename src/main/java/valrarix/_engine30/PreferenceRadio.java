/*
 * Acts as one radio option in a group whose members share a preference key. Each instance writes
 * its own value under sharedKey when clicked, and shows itself checked when the stored string
 * equals its value. The preference's own key is not used to store the choice. Clicks and binds
 * reread sharedKey when persistence is on, so each option follows choices made through the other
 * options; without persistence, each instance knows only its own in-memory currentValue.
 */
package valrarix._engine30;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;

public class PreferenceRadio extends Preference
{
	private String sharedKey = "";
	private String value = "";
	/**
	 * Last known value under sharedKey. It is seeded from the XML default and reread from storage
	 * on click and bind.
	 */
	private String currentValue = "";
	
	public PreferenceRadio(Context context) { this(context, null); }
    public PreferenceRadio(Context context, AttributeSet attrs) { this(context, attrs, 0); }
    public PreferenceRadio(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        String packageName = context.getPackageName();
        Resources resources = context.getResources();
        
        if (attrs != null)
        {
	        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.preferenceRadio, defStyle, 0);
	        sharedKey = a.getString(R.styleable.preferenceRadio_radioSharedKey);
	        value = a.getString(R.styleable.preferenceRadio_radioValue);
	        a.recycle();
        }

        // Uses the bundled widget layout unless one is already set; onBindView looks in it for a
        // radio_button view.
        if (getWidgetLayoutResource() == 0)
        	setWidgetLayoutResource(resources.getIdentifier("preference_radio_widget", "layout", packageName));
    }

    public void setRadioSharedKey(String sharedKey) { this.sharedKey = sharedKey; }
    public void setRadioValue(String value) { this.value = value; }
    
    public String getRadioSharedKey() { return sharedKey; }
    public String getRadioValue() { return value; }
    
    @Override
    protected Object onGetDefaultValue(TypedArray a, int index)
    {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue)
    {
        // restoreValue is ignored. The default only seeds currentValue and is never written to
        // storage here.
        currentValue = (String) defaultValue;
    }
    
    @Override
    protected void onClick()
    {
        // Clicks are ignored unless both a shared key and a value are set.
        if (!TextUtils.isEmpty(sharedKey) && !TextUtils.isEmpty(value))
        {
	    	boolean shouldPersist = shouldPersist();
	    	
	    	if (shouldPersist)
	    		currentValue = getSharedPreferences().getString(sharedKey, currentValue);
	    	
	    	// Clicking the option that is already selected does nothing, and the listener is not
	    	// called.
	    	if (!TextUtils.equals(currentValue, value))
		        if (callChangeListener(value))
		        {
		        	if (shouldPersist())
		        	{
			        	SharedPreferences.Editor editor = getEditor();
			            editor.putString(sharedKey, value);
		            	if (shouldCommit())
		            		try { editor.apply(); } catch (AbstractMethodError unused) { editor.commit(); } // Fall back to commit where apply is unavailable
		        	}

		        	currentValue = value;
		        	// notifyChanged rebinds this view so its button shows as checked. The other
		        	// options update only when their own views are rebound.
		        	notifyChanged();
		        }
        }
    }
    
    @Override
    protected void onBindView(View view)
    {
    	super.onBindView(view);
    	
        if (!TextUtils.isEmpty(sharedKey) && !TextUtils.isEmpty(value))
        {
        	View radioButton = view.findViewById(getContext().getResources().getIdentifier("radio_button", "id", getContext().getPackageName()));
        	if (radioButton != null && radioButton instanceof Checkable)
        	{
        		// Reads storage at bind time so that the check state follows selections made
        		// through the other options.
        		if (shouldPersist())
        			currentValue = getSharedPreferences().getString(sharedKey, currentValue);
        		
        		((Checkable) radioButton).setChecked(TextUtils.equals(currentValue, value));
        	}
        }
    }
}
