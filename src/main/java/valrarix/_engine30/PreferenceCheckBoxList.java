/*
 * A multi-select dialog preference that saves the checked entry values as one string joined by a
 * separator. The constructor reads the labels, values, default item, separator, minimum count and
 * its messages from XML attributes, and setters can replace them later. When the dialog is built,
 * the saved string is split into selectedValues and used to pre-check rows. Extra rows are then
 * checked to meet the minimum or default. Each click enforces those limits again and calls
 * updatePreference, which rebuilds the joined string and saves it only when the checked list
 * differs from selectedValues. displayValues and values are parallel arrays indexed by row
 * position.
 */
package valrarix._engine30;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class PreferenceCheckBoxList extends DialogPreference implements AdapterView.OnItemClickListener {

    // ----------------------------------------------
    // Constants
    // ----------------------------------------------

    public static final String DEFAULT_SEPARATOR = ",";

    // ----------------------------------------------
    // Variables
    // ----------------------------------------------

    // Core functionality stuff
    ListView checkboxListView;
    /**
     * Filled in by onSetInitialValue and used as the fallback when getPersistedString finds
     * nothing saved.
     */
    String defaultValue = "";
    String separator = DEFAULT_SEPARATOR;
    /**
     * The list last read from storage or last saved. It stays null until the dialog is prepared
     * with persistence on, and updatePreference compares each new checked list against it.
     */
    List<String> selectedValues = null;

    // Attributes
    String[] displayValues;
    String[] values;
    /**
     * Row index checked when nothing else is; -1 means there is no default row.
     */
    int defaultItem = -1;
    /**
     * Zero turns the minimum off; any value above zero blocks unchecking below that count.
     */
    int minSelection = 0;
    /**
     * Passed to String.format with minSelection as its only argument, so it needs a matching
     * format specifier; minSelection1Text is shown unformatted when the minimum is exactly 1.
     */
    String minSelectionText = "";
    String minSelection1Text = "";

    // ----------------------------------------------
    // Constructor & related methods
    // ----------------------------------------------

    public PreferenceCheckBoxList(final Context context) {
        this(context, null);
    }

    public PreferenceCheckBoxList(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // Attribute and resource stuff
        TypedArray attributeArray;
        CharSequence[] tempArrayText;
        Resources res = context.getResources();

        if (attrs != null) {
            // The obtained array must be recycled, which happens once every attribute has been
            // read.
            attributeArray = context.obtainStyledAttributes(attrs, R.styleable.preferenceCheckBoxList, 0, 0);
            tempArrayText = attributeArray.getTextArray(R.styleable.preferenceCheckBoxList_entries);
            displayValues = new String[tempArrayText.length];
            for (int i = 0; i < tempArrayText.length; i++) {
                displayValues[i] = tempArrayText[i].toString();
            }
            tempArrayText = attributeArray.getTextArray(R.styleable.preferenceCheckBoxList_entryValues);
            values = new String[tempArrayText.length];
            for (int i = 0; i < tempArrayText.length; i++) {
                values[i] = tempArrayText[i].toString();
            }
            defaultItem = attributeArray.getInt(R.styleable.preferenceCheckBoxList_defaultSelection, -1);
            separator = attributeArray.getString(R.styleable.preferenceCheckBoxList_separator);
            // A missing or empty separator falls back to a comma, so splitting and joining always
            // have a non-empty delimiter.
            if ((separator == null) || (separator.equals(""))) {
                separator = PreferenceCheckBoxList.DEFAULT_SEPARATOR;
            }
            minSelection = attributeArray.getInt(R.styleable.preferenceCheckBoxList_minSelection, 0);
            minSelectionText = attributeArray.getString(R.styleable.preferenceCheckBoxList_minSelectionText);
            if ((minSelectionText == null) || (minSelectionText.equals(""))) {
                minSelectionText = res.getString(R.string.preference_checkboxlist_min_length);
            }
            minSelection1Text = attributeArray.getString(R.styleable.preferenceCheckBoxList_minSelection1Text);
            if ((minSelection1Text == null) || (minSelection1Text.equals(""))) {
                minSelection1Text = res.getString(R.string.preference_checkboxlist_min_length_1);
            }

            attributeArray.recycle();
        } else {
            // Without attributes both arrays start empty, which passes the length check; entries
            // must then come from the setters.
            displayValues = new String[0];
            values = new String[0];
            minSelectionText = res.getString(R.string.preference_checkboxlist_min_length);
            minSelection1Text = res.getString(R.string.preference_checkboxlist_min_length_1);
        }

        setPositiveButtonText(android.R.string.ok);

        // Safety check
        if (displayValues.length != values.length) {
            // Row i shows displayValues[i] and saves values[i], so unequal lengths would map rows
            // to the wrong value or to none.
            throw new RuntimeException("PreferenceCheckBoxList: values do not match display values!");
        }
    }

    @Override
    protected Object onGetDefaultValue(final TypedArray ta, final int index) {
        return ta.getString(index);
    }

    @Override
    protected void onSetInitialValue(final boolean restoreValue, final Object defaultValue) {
        // Only the default is kept here, whatever restoreValue says; the saved string is read
        // later, when the dialog is prepared.
        this.defaultValue = (String) defaultValue;
    }

    // ----------------------------------------------
    // Setters
    // ----------------------------------------------

    public void setEntries(final String[] entries) {
        this.displayValues = entries;
    }

    public void setEntries(final int arrayID) {
        Resources res = getContext().getResources();
        this.displayValues = res.getStringArray(arrayID);
    }

    public void setEntryValues(final String[] values) {
        this.values = values;
    }

    public void setEntryValues(final int arrayID) {
        Resources res = getContext().getResources();
        this.values = res.getStringArray(arrayID);
    }

    public void setDefaultItem(final int item) {
        this.defaultItem = item;
    }

    public void setSeparator(final String separator) {
        this.separator = separator;
        // Same fallback as in the constructor, so a null or empty argument leaves the comma.
        if ((this.separator == null) || (this.separator.equals(""))) {
            this.separator = PreferenceCheckBoxList.DEFAULT_SEPARATOR;
        }
    }

    public void setSeparator(final int stringID) {
        Resources res = getContext().getResources();
        String separator = res.getString(stringID);
        setSeparator(separator);
    }

    public void setMinSelection(final int amount) {
        minSelection = amount;
    }

    public void setMinSelectionText(final String text) {
        minSelectionText = text;
    }

    public void setMinSelectionText(final int stringID) {
        Resources res = getContext().getResources();
        minSelectionText = res.getString(stringID);
    }

    public void setMinSelection1Text(final String text) {
        minSelection1Text = text;
    }

    public void setMinSelection1Text(final int stringID) {
        Resources res = getContext().getResources();
        minSelection1Text = res.getString(stringID);
    }

    // ----------------------------------------------
    // Overrided save/dialogBox methods
    // ----------------------------------------------

    @Override
    protected void onPrepareDialogBuilder(final AlertDialog.Builder builder) {
        // With persistence off, selectedValues keeps whatever the last updatePreference stored, or
        // null.
        if (shouldPersist()) {
            // The separator is quoted, so it is matched literally rather than as a regular expression.
            selectedValues = Arrays.asList(getPersistedString(defaultValue).split(Pattern.quote(separator)));
        }

        checkboxListView = new ListView(getContext());

        // Removes the cancel button; every click is already saved, so there is nothing to cancel.
        builder.setNegativeButton(null, null);

        BaseAdapter listAdapter = createAdapter(displayValues);

        checkboxListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        checkboxListView.setTextFilterEnabled(false);
        checkboxListView.setCacheColorHint(0);
        checkboxListView.setAdapter(listAdapter);

        int itemsChosen = 0;
        // Each saved value is compared with every entry value, and saved values with no matching
        // entry are ignored. For example, saved "a,c" with values {a,b,c} checks rows 0 and 2 and
        // gives itemsChosen 2.
        if (selectedValues != null) {
            for (int i = 0; i < selectedValues.size(); i++) {
                for (int j = 0; j < values.length; j++) {
                    if (selectedValues.get(i).equals(values[j])) {
                        checkboxListView.setItemChecked(j, true);
                        itemsChosen++;
                    }
                }
            }
        }

        // Check on default if there is no selection
        boolean changed = false;
        // The default row is checked first, then unchecked rows from index 0 upward until the
        // count is met. For example, with minSelection 2, defaultItem 2, nothing saved and values
        // {a,b,c}, row 2 is checked, then row 0, giving itemsChosen 2.
        if ((minSelection > 0) && (itemsChosen < minSelection)) {
            if ((defaultItem > -1) && !checkboxListView.isItemChecked(defaultItem)) {
                checkboxListView.setItemChecked(defaultItem, true);
                itemsChosen++;
                changed = true;
            }
            for (int i = 0; (i < values.length) && (itemsChosen < minSelection); i++) {
                if ((i != defaultItem) && !checkboxListView.isItemChecked(i)) {
                    checkboxListView.setItemChecked(i, true);
                    itemsChosen++;
                    changed = true;
                }
            }
        } else if (itemsChosen == 0) {
            // With no minimum and nothing checked, only the default row is checked, if there is
            // one.
            if (defaultItem > -1) {
                checkboxListView.setItemChecked(defaultItem, true);
                changed = true;
            }
        }

        if (changed) {
            // Saves the rows checked automatically, so the stored string matches what the dialog
            // shows.
            updatePreference();
        }

        // Attached after the initial checks, so setting them programmatically does not run the
        // click rules.
        checkboxListView.setOnItemClickListener(this);

        builder.setView(checkboxListView);
    }

    // ----------------------------------------------
    // List view methods
    // ----------------------------------------------

    protected BaseAdapter createAdapter(final String[] displayValues) {
        // Overridable so a subclass can supply its own row views; the given labels become the
        // rows.
        return new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_multiple_choice, android.R.id.text1,
                displayValues);
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

        int itemsChosen = 0;

        // Check on default if there is no selection
        if ((defaultItem > -1) || (minSelection > 0)) {
            // The array can hold positions whose value is false (rows unchecked after being
            // checked), so only true entries are counted.
            SparseBooleanArray checkedItems = checkboxListView.getCheckedItemPositions();
            for (int i = 0; i < checkedItems.size(); i++) {
                if (checkedItems.valueAt(i)) {
                    itemsChosen++;
                }
            }
            // The click has already toggled the row. If that leaves fewer than the minimum, the
            // row is checked again and a message is shown. With minSelection 3, minSelectionText
            // is formatted with 3.
            if ((minSelection > 0) && (itemsChosen < minSelection)) {
                checkboxListView.setItemChecked(position, true);
                Toast toast;
                if (minSelection == 1) {
                    toast = Toast.makeText(getContext(), minSelection1Text, Toast.LENGTH_LONG);
                } else {
                    toast = Toast.makeText(getContext(), String.format(minSelectionText, minSelection), Toast.LENGTH_LONG);
                }
                toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, 0);
                toast.show();
            } else if ((defaultItem > -1) && (itemsChosen == 0)) {
                // Without a minimum, unchecking the last row re-checks the default row.
                checkboxListView.setItemChecked(defaultItem, true);
            }
        }

        // Update the preference
        updatePreference();
    }

    // ----------------------------------------------
    // Main update method
    // ----------------------------------------------

    protected void updatePreference() {
        SparseBooleanArray checkedItems = checkboxListView.getCheckedItemPositions();
        ArrayList<String> newCheckedItems = new ArrayList<String>();
        String stringToSave = "";
        boolean changed = false;  // we only need to persist it if it's actually changed

        // Positions are read in ascending key order, so the saved string lists values in entry
        // order, not in click order.
        for (int i = 0; i < checkedItems.size(); i++) {
            if (checkedItems.valueAt(i)) {
                String val = values[checkedItems.keyAt(i)];
                newCheckedItems.add(val);
                stringToSave += val + separator;
                // We only want to persist it if the list changed
                if (!changed && (selectedValues == null || selectedValues.size() <= i || !selectedValues.get(i).equals(val))) {
                    changed = true;
                }
            }
        }

        // A shorter new list can match at every compared index, so a size difference also counts
        // as a change.
        if (!changed && selectedValues != null && newCheckedItems.size() != selectedValues.size()) {
            changed = true;
        }

        // Drops the trailing separator. For example, "a,c," with "," has length 4 > 0 and becomes
        // "a,c"; an empty string stays empty, because 0 is not greater than 0 (or than 1 for a
        // two-character separator).
        if (stringToSave.length() > separator.length() - 1) {
            stringToSave = stringToSave.substring(0, stringToSave.length() - (separator.length()));
        }
        // If a change listener rejects the value, nothing is saved and selectedValues stays as it
        // was, so the next click compares against the old list.
        if (changed && callChangeListener(stringToSave)) {
            if (shouldPersist()) {
                persistString(stringToSave);
            }
            selectedValues = newCheckedItems;
        }
    }

}
