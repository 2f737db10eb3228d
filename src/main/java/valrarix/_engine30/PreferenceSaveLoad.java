/*
 * Shows a dialog that lists save slots and, on its load or save button, copies a fixed set of
 * other shared preferences into or out of one string stored per slot under this preference's key
 * plus "_saveload_savedata" plus the slot number. The preference's own persisted value is only the
 * index of the selected slot. onPrepareDialogBuilder builds the list and marks empty slots, a list
 * click updates and persists the selection, onClick records the pressed button, and onDialogClosed
 * then calls load or save for the selected slot. The fields are shared between these steps, so a
 * button press is acted on only after the dialog has closed.
 */
package valrarix._engine30;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class PreferenceSaveLoad extends DialogPreference
{
	/**
	 * Suffix placed between the preference key and the slot number. For example, key "game" and
	 * slot 2 give "game_saveload_savedata2".
	 */
	protected static final String SAVE_PREFERENCE = "_saveload_savedata";

	protected int selectedIndex = 0;
	/**
	 * Starts as the negative button so that a dialog closed without pressing any button neither
	 * loads nor saves.
	 */
	protected int whichButton = DialogInterface.BUTTON_NEGATIVE;
	
	protected String[] saveSlots = null;
	protected String[] prefsToSave = null;
	
	/**
	 * Appended to a slot's label when that slot holds no snapshot.
	 */
	protected String emptyText = "";
	protected String saveText = "";
	
	public PreferenceSaveLoad(Context context)
	{
		this(context, null);
	}
	
	public PreferenceSaveLoad(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		Resources r = context.getResources();
		
		// Attribute values fall back to string resources when missing, except emptyText, which
		// falls back to "". Without attributes, saveSlots and prefsToSave stay null until their
		// setters are called, so the list stays empty and save returns early.
		if (attrs != null)
		{
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.preferenceSaveLoad, 0, 0);
			
			String loadText = a.getString(R.styleable.preferenceSaveLoad_loadText);
			if (loadText == null)
				loadText = r.getString(R.string.dialog_saveload_load);
			setPositiveButtonText(loadText);

			String cancelText = a.getString(R.styleable.preferenceSaveLoad_cancelText);
			if (cancelText == null)
				cancelText = r.getString(R.string.dialog_saveload_cancel);
			setNegativeButtonText(cancelText);

			saveText = a.getString(R.styleable.preferenceSaveLoad_saveText);
			if (saveText == null)
				saveText = r.getString(R.string.dialog_saveload_save);

			emptyText = a.getString(R.styleable.preferenceSaveLoad_emptyText);
			if (emptyText == null)
				emptyText = "";

			CharSequence[] saveSlotsCharSequences = a.getTextArray(R.styleable.preferenceSaveLoad_saveSlots);
			if (saveSlotsCharSequences != null)
			{
				saveSlots = new String[saveSlotsCharSequences.length];
				for (int i = 0; i < saveSlots.length; i++)
				{
					saveSlots[i] = saveSlotsCharSequences[i].toString();
				}
			}
			
			CharSequence[] prefsToSaveCharSequences = a.getTextArray(R.styleable.preferenceSaveLoad_savePrefs);
			if (prefsToSaveCharSequences != null)
			{
				prefsToSave = new String[prefsToSaveCharSequences.length];
				for (int i = 0; i < prefsToSave.length; i++)
				{
					prefsToSave[i] = prefsToSaveCharSequences[i].toString();
				}
			}
			a.recycle();
		}
		else
		{
			setTitle(R.string.dialog_saveload_title);
			setPositiveButtonText(R.string.dialog_saveload_load);
			setNegativeButtonText(R.string.dialog_saveload_cancel);
			saveText = r.getString(R.string.dialog_saveload_save);
		}
	}
	
	/**
	 * The selected slot index is stored as an int, and it defaults to 0 when the attribute gives
	 * none.
	 */
	@Override
	protected Object onGetDefaultValue(TypedArray a, int index)
	{
		return a.getInteger(index, 0);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue)
	{
		if (restorePersistedValue)
		{
			selectedIndex = getPersistedInt(selectedIndex);
		}
		else
		{
			selectedIndex = (Integer) defaultValue;
			persistInt(selectedIndex);
		}
	}
	
	public void setSaveSlots(String[] slots)
	{
		this.saveSlots = slots;
	}
	
	public void setSaveSlots(int id)
	{
		String[] saveSlots = getContext().getResources().getStringArray(id);
		setSaveSlots(saveSlots);
	}
	
	public void setPrefsToSave(String[] prefs)
	{
		this.prefsToSave = prefs;
	}
	
	public void setPrefsToSave(int id)
	{
		String[] prefsToSave = getContext().getResources().getStringArray(id);
		setPrefsToSave(prefsToSave);
	}
	
	public void setEmptyText(String emptyText)
	{
		this.emptyText = emptyText;
	}
	
	public void setEmptyText(int id)
	{
		String emptyText = getContext().getResources().getString(id);
		setEmptyText(emptyText);
	}
	
	public void setLoadText(String loadText)
	{
		this.setPositiveButtonText(loadText);
	}
	
	public void setLoadText(int id)
	{
		this.setPositiveButtonText(id);
	}
	
	public void setSaveText(String saveText)
	{
		this.saveText = saveText;
	}
	
	public void setSaveText(int id)
	{
		String saveText = getContext().getResources().getString(id);
		setSaveText(saveText);
	}

	public void setCancelText(String cancelText)
	{
		this.setNegativeButtonText(cancelText);
	}
	
	public void setCancelText(int id)
	{
		this.setNegativeButtonText(id);
	}
	
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
	{
		// Reset for each showing, so a button pressed during an earlier showing cannot trigger a
		// load or save now.
		whichButton = DialogInterface.BUTTON_NEGATIVE;
		// Passing this as the listener sends neutral clicks through onClick, where they are
		// recorded as BUTTON_NEUTRAL.
		builder.setNeutralButton(saveText, this);
		
		ListView listView = new ListView(getContext());
		
		if (saveSlots != null)
		{
			String[] itemList = new String[saveSlots.length];
			SharedPreferences p = getSharedPreferences();
			if (p != null)
			{
				String key = getKey();
				for (int i = 0; i < saveSlots.length; i++)
				{
					// A slot counts as empty if its key is absent or holds an empty string. Either
					// way its label gets emptyText appended.
					if (!p.contains(key + SAVE_PREFERENCE + i) || p.getString(key + SAVE_PREFERENCE + i, "").contentEquals(""))
						itemList[i] = saveSlots[i] + emptyText;
					else
						itemList[i] = saveSlots[i];
				}
			}
			else
			{
				for (int i = 0; i < saveSlots.length; i++)
				{
					itemList[i] = saveSlots[i] + emptyText;
				}
			}
			
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_single_choice, android.R.id.text1, itemList);
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			listView.setTextFilterEnabled(false);
			listView.setAdapter(adapter);
			
			// Brings a stale index back into range, for example a persisted 4 after the slot list
			// shrank to three entries, and writes the corrected index back.
			if (selectedIndex < 0 || selectedIndex >= itemList.length)
			{
				selectedIndex = 0;
				
				if (shouldPersist())
					persistInt(selectedIndex);
			}
			
			listView.setSelection(selectedIndex);
			listView.setItemChecked(selectedIndex, true);
		}
	
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The change listener is asked, and the index persisted, only when the clicked row
				// differs from the current one. selectedIndex still follows the click even if the
				// listener rejects it, so the buttons act on the clicked slot.
				if (selectedIndex != position)
				{
					if (shouldPersist())
					{
						if (callChangeListener(position))
							persistInt(position);
					}
				}
				
				selectedIndex = position;
			}
		});
		
		builder.setView(listView);
	}

	/*
	 * The clicked dialog button can only be caught here. It is remembered so that
	 * onDialogClosed can decide whether to load, save or do nothing.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		super.onClick(dialog, which);
		whichButton = which;
	}

	@Override
	public void onDialogClosed(boolean positiveResult)
	{
		if (whichButton == DialogInterface.BUTTON_POSITIVE)
		{
			load(selectedIndex);
		}
		else if (whichButton == DialogInterface.BUTTON_NEUTRAL)
		{
			save(selectedIndex);
		}
	}
	
	/**
	 * Snapshot format is one "key,<type><value>," record per saved preference. The type is b, f, i
	 * or l, and anything else is stored as text under s. Backslashes inside values are doubled and
	 * commas get a backslash, e.g. int speed 5 and string name "a,b" give "speed,i5,name,sa\,b,".
	 */
	protected void save(int index)
	{
		SharedPreferences p = getSharedPreferences();
		String data = "";
		String k;
		
		// Nothing is written when there is no storage, when persisting is off, or when no
		// preferences were named for saving.
		if (p == null || !shouldPersist() || prefsToSave == null)
			return;
		
		Map<String, ?> all = p.getAll();
		String packageid = getKey();
		Set<?> set = all.entrySet();
		Iterator<?> i = set.iterator();
		while (i.hasNext())
		{
			@SuppressWarnings("unchecked")
			Entry<String, ?> entry = (Entry<String, ?>) i.next();
			k = entry.getKey();
			
			// Skips every slot snapshot and the slot-index entry itself, so a snapshot never
			// contains other snapshots or the selection.
			if (k.startsWith(packageid + SAVE_PREFERENCE) || k.contentEquals(packageid))
				continue;
			
			boolean saveMe = false;
			// Linear search. Only keys listed in prefsToSave are recorded.
			for (int j = 0; j < prefsToSave.length; j++)
			{
				if (prefsToSave[j].contentEquals(k))
				{
					saveMe = true;
					break;
				}
			}
			
			if (!saveMe)
				continue;
			
			Object value = entry.getValue();
			// Any value that is not boolean, float, int or long is recorded through toString under
			// type s.
			String type = "s";
			
			if (value instanceof Boolean)
				type = "b";
			else if (value instanceof Float)
				type = "f";
			else if (value instanceof Integer)
				type = "i";
			else if (value instanceof Long)
				type = "l";
			
			// Backslashes are doubled before commas are escaped. In the reverse order, the
			// backslash added before each comma would itself be doubled.
			String formatted = k + "," + type + value.toString().replaceAll("\\\\", "\\\\\\\\").replaceAll(",", "\\\\,") + ",";
			data += formatted;
		}
		
		if (data != "")
		{
			Editor e = getEditor();
			if (e != null && shouldCommit())
			{
				// The snapshot replaces the chosen slot's previous content. If no listed
				// preference currently exists, the slot keeps its old data.
				e.putString(packageid + SAVE_PREFERENCE + index, data);
				e.commit();
			}
		}
	}
	
	protected void load(int index)
	{
		SharedPreferences p = getSharedPreferences();
		
		if (p == null)
			return;
		
		// Empty or missing slot data leaves every preference unchanged.
		String data = p.getString(getKey() + SAVE_PREFERENCE + index, "");
		
		if (data == "")
			return;
		
		// Splits on commas not escaped, i.e. after an even number of backslashes. The pieces
		// alternate key and typed value, and split drops the trailing empty piece.
		String[] prefItems = data.split("(?<=(?<!\\\\)(?:\\\\\\\\){0,100}),");
		
		Editor e = getEditor();
		if (e != null && shouldCommit())
		{
			// Reads pieces in key and value pairs. An odd trailing piece without a value is
			// ignored.
			for (int i = 0; i < prefItems.length - 1; i += 2)
			{
				String key = prefItems[i];
				String entry = prefItems[i + 1];
				String type = entry.substring(0, 1);
				// Reverses the escaping. Escaped commas are restored first, then doubled
				// backslashes, so "sa\,b" yields type s and value "a,b".
				String value = entry.substring(1).replaceAll("\\\\,", ",").replaceAll("\\\\\\\\", "\\\\");
				
				if (type.equals("b"))
				{
					e.putBoolean(key, Boolean.parseBoolean(value));
				}
				else if (type.equals("f"))
				{
					e.putFloat(key, Float.parseFloat(value));
				}
				else if (type.equals("i"))
				{
					e.putInt(key, Integer.parseInt(value));
				}
				else if (type.equals("l"))
				{
					e.putLong(key, Long.parseLong(value));
				}
				else
				{
					e.putString(key, value);
				}
			}
			
			// All restored values go out in one commit after every put has been queued.
			e.commit();
		}
	}
}
