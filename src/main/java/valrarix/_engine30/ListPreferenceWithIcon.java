/*
 * Extends ListPreference so both the summary row and the selection dialog show an icon for each
 * value. Icons are found at runtime by drawable name, built from a prefix plus the lower-cased
 * value, and view ids are also resolved by name. The dialog replaces the stock single-choice list
 * with a ListView backed by an inner adapter; tapping a row commits the value through the change
 * listener and closes the dialog, and there are no buttons. Layouts, the selected-row background
 * and the selected-row text color come from XML attributes or setters, with separate layouts for
 * API level 10 and lower.
 */
package valrarix._engine30;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.os.Build;
import android.preference.ListPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Locale;

public class ListPreferenceWithIcon extends ListPreference implements AdapterView.OnItemClickListener {
	
	/**
	 * Text colors taken from the most recently inflated list row; unselected rows are reset to
	 * these so a recycled row that was highlighted loses the highlight color.
	 */
	private ColorStateList defaultTextColors;
	
	/**
	 * Start of every icon drawable name; see setIconForItem.
	 */
	private String prefix = "";
	private int widgetLayoutResID = R.layout.listpreferencewithicon_widget;
	private int widgetLayout23ResID = R.layout.listpreferencewithicon_widget_23;
	private int listItemLayoutResID = R.layout.listpreferencewithicon_listitem;
	private int listItemLayout23ResID = R.layout.listpreferencewithicon_listitem_23;
	private int listItemHighlightDrawableResID = R.drawable.listpreferencewithicon_listitem_highlight;
	/**
	 * Text color of the currently selected dialog row, opaque black unless overridden.
	 */
	private int listItemHighlightTextColor = 0xff000000;
	
	public ListPreferenceWithIcon( Context context ) {
		this( context, null );
	}
	
	public ListPreferenceWithIcon( Context context, AttributeSet attrs ) {
		super( context, attrs );
		if( attrs != null ) {
			TypedArray ta = context.obtainStyledAttributes(
					attrs, R.styleable.ListPreferenceWithIcon, 0, 0 );
			prefix = ta.getString( R.styleable.ListPreferenceWithIcon_prefix );
			// Without a prefix attribute the preference key is used; getKey here reads the key
			// that the superclass constructor has already taken from the same attributes.
			if( prefix == null ) prefix = getKey();
			widgetLayoutResID = ta.getResourceId(
					R.styleable.ListPreferenceWithIcon_widgetlayout, widgetLayoutResID );
			widgetLayout23ResID = ta.getResourceId(
					R.styleable.ListPreferenceWithIcon_widgetlayout23, widgetLayout23ResID );
			listItemLayoutResID = ta.getResourceId(
					R.styleable.ListPreferenceWithIcon_listitemlayout, listItemLayoutResID );
			listItemLayout23ResID = ta.getResourceId(
					R.styleable.ListPreferenceWithIcon_listitemlayout23, listItemLayout23ResID );
			listItemHighlightDrawableResID = ta.getResourceId(
					R.styleable.ListPreferenceWithIcon_listitemhighlightdrawable, listItemHighlightDrawableResID );
			listItemHighlightTextColor = ta.getColor(
					R.styleable.ListPreferenceWithIcon_listitemhighlighttextcolor, listItemHighlightTextColor );
			ta.recycle();
		} else {
			prefix = getKey();
		}
	}
	
	public void setPrefix( String newValue ) {
		prefix = newValue;
	}
	
	public String getPrefix() {
		return prefix;
	}
	
	public void setWidgetLayoutResID( int newValue ) {
		widgetLayoutResID = newValue;
	}
	
	public int getWidgetLayoutResID() {
		return widgetLayoutResID;
	}
	
	public void setWidgetLayout23ResID( int newValue ) {
		widgetLayout23ResID = newValue;
	}
	
	public int getWidgetLayout23ResID() {
		return widgetLayout23ResID;
	}
	
	public void setListItemLayoutResID( int newValue ) {
		listItemLayoutResID = newValue;
	}
	
	public int getListItemLayoutResID() {
		return listItemLayoutResID;
	}
	
	public void setListItemLayout23ResID( int newValue ) {
		listItemLayout23ResID = newValue;
	}
	
	public int getListItemLayout23ResID() {
		return listItemLayout23ResID;
	}
	
	public void setListItemHighlightDrawableResID( int newValue ) {
		listItemHighlightDrawableResID = newValue;
	}
	
	public int getListItemHighlightDrawableResID() {
		return listItemHighlightDrawableResID;
	}
	
	public void setListItemHighlightTextColor( int newValue ) {
		listItemHighlightTextColor = newValue;
	}
	
	public int getListItemHighlightTextColor() {
		return listItemHighlightTextColor;
	}
	
	@Override
	public void setValue( String value ) {
		// The comparison must run before super.setValue, because afterwards getValue already
		// returns the new value; notifyChanged rebinds the row so its icon follows the new value.
		boolean shouldNotify = TextUtils.equals( getValue(), value ) == false;
		super.setValue( value );
		if( shouldNotify ) {
			notifyChanged();
		}
	}
	
	@Override
	protected View onCreateView( ViewGroup parent ) {
        // The widget layout must be chosen before super.onCreateView, which inflates whatever
        // widget layout is set at that moment.
        if( Build.VERSION.SDK_INT <= 10 ) {
        	setWidgetLayoutResource( widgetLayout23ResID );
        } else {
        	setWidgetLayoutResource( widgetLayoutResID );
        }
        return super.onCreateView( parent );
	}
	
	@Override
	protected void onBindView( View view ) {
		super.onBindView( view );
		// The icon view is found by resource name; if the widget layout has no view with that id
		// the lookup gives null and no icon is set.
		ImageView icon = (ImageView)view.findViewById( getContext().getResources().getIdentifier( "listpreference_icon", "id", getContext().getPackageName() ) );
		setIconForItem( getValue(), icon );
	}
	
	/**
	 * The superclass setup is not called, so the stock single-choice items are never added; all
	 * buttons are cleared and the custom list is the dialog's only content.
	 */
	@Override
	protected void onPrepareDialogBuilder( AlertDialog.Builder builder ) {
		ListView listView = createListView();
		builder.setPositiveButton( null, null );
		builder.setNeutralButton( null, null );
		builder.setNegativeButton( null, null );
        listView.setAdapter( createListAdapter() );
        listView.setOnItemClickListener( this );
        builder.setView( listView );
	}
	
	protected ListView createListView() {
		ListView listView = new ListView( getContext() );
        listView.setTextFilterEnabled( false );
        return listView;
	}
	
	protected ListAdapterWithIcons createListAdapter() {
		return new ListAdapterWithIcons();
	}
	
	/**
	 * The adapter item is the entry value, not the display text; an unchanged value or one vetoed
	 * by the change listener leaves the preference as it was, but the dialog closes either way.
	 */
	public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
		String value = (String)parent.getAdapter().getItem( position );
		if( !TextUtils.equals( value, getValue() ) && callChangeListener( value ) ) {
			setValue( value );
		}
		Dialog dialog = getDialog();
		if( dialog != null ) {
			dialog.dismiss();
		}
	}
	
	/**
	 * Left empty so that closing the dialog never applies a value; selection happens only in
	 * onItemClick.
	 */
	@Override
	protected void onDialogClosed( boolean positiveResult ) {}
	
	private void setIconForItem( String value, ImageView icon ) {
		if( !TextUtils.isEmpty( value ) && icon != null ) {
			// Builds the drawable name from prefix, an underscore and the lower-cased value, for
			// example prefix "theme" and value "Dark" give "theme_dark". getIdentifier returns 0
			// when no drawable of that name exists.
			value = prefix + "_" + value.toLowerCase( Locale.ENGLISH );
			int resID = getContext().getResources().getIdentifier( value, "drawable", getContext().getPackageName() );
			icon.setImageResource( resID );
		}
	}
	
	protected class ListAdapterWithIcons extends BaseAdapter {
		
		/**
		 * The count comes from the entries while items come from the entry values, so both arrays
		 * must have the same length.
		 */
		public int getCount() {
			return getEntries().length;
		}
		
		public Object getItem( int position ) {
			return getEntryValues()[ position ];
		}
		
		public long getItemId( int position ) {
			return position;
		}
		
		public Object getItemDisplayValue( int position ) {
			return getEntries()[ position ];
		}
		
		public View getView( int position, View view, ViewGroup parent ) {
			// Default text colors are captured only when a row is freshly inflated, before any
			// highlight has been applied to it.
			if( view == null ) {
				LayoutInflater inflater = (LayoutInflater)getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		        if( Build.VERSION.SDK_INT <= 10 ) {
		        	view = (ViewGroup)inflater.inflate( listItemLayout23ResID, null );
		        } else {
		        	view = (ViewGroup)inflater.inflate( listItemLayoutResID, null );
		        }
		        TextView text = (TextView)view.findViewById( getContext().getResources().getIdentifier( "listpreferencewithicon_listitem_text", "id", getContext().getPackageName() ) );
		        defaultTextColors = text.getTextColors();
			}
			TextView text = (TextView)view.findViewById( getContext().getResources().getIdentifier( "listpreferencewithicon_listitem_text", "id", getContext().getPackageName() ) );
			String value = (String)getItem( position );
			String displayValue = (String)getItemDisplayValue( position );
			// The row matching the stored value gets the highlight background and text color;
			// every other row has both cleared, which matters because convertView may be a
			// previously highlighted row.
			if( TextUtils.equals( value, getValue() ) ) {
				// setBackground exists only from API level 16, so older devices use the older
				// setBackgroundDrawable.
				if( Build.VERSION.SDK_INT <= 15 ) {
					view.setBackgroundDrawable( getContext().getResources().getDrawable( listItemHighlightDrawableResID ) );
				} else {
					view.setBackground( getContext().getResources().getDrawable( listItemHighlightDrawableResID ) );
				}
				text.setTextColor( listItemHighlightTextColor );
			} else {
				if( Build.VERSION.SDK_INT <= 15 ) {
					view.setBackgroundDrawable( null );
				} else {
					view.setBackground( null );
				}
				text.setTextColor( defaultTextColors );
			}
			text.setText( displayValue );
			ImageView icon = (ImageView)view.findViewById( getContext().getResources().getIdentifier( "listpreferencewithicon_listitem_icon", "id", getContext().getPackageName() ) );
			setIconForItem( value, icon );
			return view;
		}
	}
}
