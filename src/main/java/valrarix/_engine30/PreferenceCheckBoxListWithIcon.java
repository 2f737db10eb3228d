/*
 * Extends the checkbox list preference so each row shows an icon next to its label. Row layouts
 * are looked up by resource name in the app package and can be overridden by XML attributes or
 * setters; the older layout is used on SDK level 10 and below. Each row's icon is the drawable
 * named by the prefix, an underscore and the lower-cased entry value, and the prefix falls back to
 * the preference key. The overridden createAdapter swaps in the icon adapter, which the parent
 * uses when it builds the dialog.
 */
package valrarix._engine30;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.Locale;

public class PreferenceCheckBoxListWithIcon extends PreferenceCheckBoxList {

    // ----------------------------------------------
    // Layouts
    // ----------------------------------------------

    private int listItemLayoutResID;
    /**
     * Row layout used on SDK level 10 and below; listItemLayoutResID is used above that.
     */
    private int listItemLayout23ResID;

    // ----------------------------------------------
    // Settings
    // ----------------------------------------------
    private String prefix = "";

    // ----------------------------------------------
    // Constructors
    // ----------------------------------------------

    public PreferenceCheckBoxListWithIcon(Context context) {
        this(context, null);
    }

    public PreferenceCheckBoxListWithIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Resource stuff
        Resources res = context.getResources();
        String packageName = context.getPackageName();
        // getIdentifier returns 0 when no layout has that name; the attributes below can still
        // replace either value.
        listItemLayoutResID = res.getIdentifier("preferencecheckboxlistwithicon_listitem", "layout", packageName);
        listItemLayout23ResID = res.getIdentifier("preferencecheckboxlistwithicon_listitem_23", "layout", packageName);
        // Attributes stuff
        if (attrs != null) {
            // Attribute and resource stuff
            TypedArray attributeArray;
            attributeArray = context.obtainStyledAttributes(attrs, R.styleable.ListPreferenceWithIcon, 0, 0);
            prefix = attributeArray.getString(R.styleable.ListPreferenceWithIcon_prefix);
            // Without a prefix attribute, drawable names start with the preference key.
            if (prefix == null) {
                prefix = getKey();
            }

            // The name-based lookup is passed as the default, so it stays in place when the
            // attribute is absent.
            listItemLayoutResID = attributeArray.getResourceId(R.styleable.ListPreferenceWithIcon_listitemlayout, listItemLayoutResID);
            listItemLayout23ResID = attributeArray.getResourceId(R.styleable.ListPreferenceWithIcon_listitemlayout23, listItemLayout23ResID);

            attributeArray.recycle();
        } else {
            prefix = getKey();
        }
    }

    // ----------------------------------------------
    // Getters & Setters
    // ----------------------------------------------

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getPrefix() {
        return prefix;
    }
    
    public void setListItemLayoutResID(int listItemLayoutResID) {
        this.listItemLayoutResID = listItemLayoutResID;
    }
    
    public int getListItemLayoutResID() {
        return this.listItemLayoutResID;
    }
    
    public void setListItemLayout23ResID(int listItemLayout23ResID) {
        this.listItemLayout23ResID = listItemLayout23ResID;
    }

    public int getListItemLayout23ResID() {
        return this.listItemLayout23ResID;
    }
    
    // ----------------------------------------------
    // List adapter with icons
    // ----------------------------------------------

    protected class ListAdapterWithIcons extends ArrayAdapter<String> {

        public ListAdapterWithIcons(Context context, String[] stuff) {
            // This base layout is what super.getView inflates when the row has no text view to
            // reuse.
            super(context, android.R.layout.simple_list_item_multiple_choice, android.R.id.text1, stuff);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            CheckableLinearLayout result;
            // The icon view id is resolved by name on every call and is used both to skip the icon
            // child and to find the ImageView.
            int iconId = getContext().getResources().getIdentifier("preferencecheckboxlistwithicon_listitem_icon", "id",
                    getContext().getPackageName());

            // Get our result view
            if (convertView != null) {
                // A recycled row already contains its text child, which the loop below finds and
                // reuses.
                result = (CheckableLinearLayout) convertView;
            } else {
                // Inflate the XML file
                if (Build.VERSION.SDK_INT <= 10) {
                    result = (CheckableLinearLayout) ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                            .inflate(listItemLayout23ResID, null);
                } else {
                    result = (CheckableLinearLayout) ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                            .inflate(listItemLayoutResID, null);
                }
            }

            if (result != null) {
                // Find the first child that isn't the icon, to reuse as the text view
                View childView = null;
                // childView is reset after each icon child, so the loop ends with the first
                // non-icon child or with null. For example, children [icon] give null, and [icon,
                // text] give the text view.
                for (int i = 0; i < result.getChildCount(); i++) {
                    childView = result.getChildAt(i);
                    if (childView.getId() != iconId) {
                        break;
                    }
                    childView = null;
                }

                // A new text view has to be laid out and added to the row
                boolean setListParams = childView == null;

                // Passing the found child lets ArrayAdapter reuse it and only set its label;
                // passing null makes it inflate a new view.
                childView = super.getView(position, childView, parent);

                if (childView != null && setListParams) {
                    // Weight 1 lets the label take the width the icon leaves, and it is centred
                    // vertically in the row.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.gravity = Gravity.CENTER_VERTICAL;
                    params.weight = 1.0f;
                    childView.setLayoutParams(params);
                    result.addView(childView);
                }

                // Set the image from the drawable named "<prefix>_<value>"
                ImageView imageView = ((ImageView) result.findViewById(iconId));
                // values is the parent's array, in step with the row labels. For example, prefix
                // "theme" and value "Dark" give the drawable name "theme_dark".
                imageView.setImageResource(getContext().getResources().getIdentifier(prefix + "_" + values[position].toLowerCase(Locale.ENGLISH), "drawable", getContext().getPackageName()));
            }

            return result;
        }

    }

    // ----------------------------------------------
    // Adapter creation
    // ----------------------------------------------

    @Override
    protected BaseAdapter createAdapter(String[] values) {
        // The parent passes its displayValues here, so this parameter holds the labels, while
        // getView reads the entry values from the parent's values field.
        return new ListAdapterWithIcons(getContext(), values);
    }

}
