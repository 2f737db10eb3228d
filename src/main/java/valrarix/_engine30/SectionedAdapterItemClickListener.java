/*
 * Routes list item clicks to onSectionItemClick of a SectionedAdapter: the one given at
 * construction, or else whatever SectionedAdapter the clicked view holds.
 */
package valrarix._engine30;

import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

public class SectionedAdapterItemClickListener implements AdapterView.OnItemClickListener
{
	private final SectionedAdapter sectionedAdapter;

	/**
	 * With no adapter fixed here, the target is looked up from the parent on every click.
	 */
	public SectionedAdapterItemClickListener()
	{
		this.sectionedAdapter = null;
	}

	public SectionedAdapterItemClickListener(SectionedAdapter sectionedAdapter)
	{
		this.sectionedAdapter = sectionedAdapter;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		if(sectionedAdapter == null)
		{
			Adapter adapter = parent.getAdapter();
			// Clicks from views whose adapter isn't a SectionedAdapter are dropped silently.
			if(adapter instanceof SectionedAdapter)
			{
				SectionedAdapter sa = (SectionedAdapter)adapter;
				sa.onSectionItemClick(parent, view, position, id);
			}
			
		}
		else
			sectionedAdapter.onSectionItemClick(parent, view, position, id);
	}
}
