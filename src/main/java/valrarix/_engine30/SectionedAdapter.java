package valrarix._engine30;

import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

/**
 * Adapter for a list made of sections. The subclass lays out the sections and their header rows,
 * so it is the one that turns a clicked list position into its section and row.
 * SectionedAdapterItemClickListener forwards the list's item clicks here.
 */
public abstract class SectionedAdapter extends BaseAdapter
{
	/**
	 * Takes the arguments of AdapterView.OnItemClickListener.onItemClick, position being the
	 * position in the whole list, header rows included.
	 */
	public abstract void onSectionItemClick(AdapterView<?> parent, View view, int position, long id);
}
