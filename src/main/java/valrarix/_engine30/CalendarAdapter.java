/*
 * Supplies the cells of a month grid to an Android adapter view: each cell holds 0 for blank
 * padding before the first day, or a day-of-month number. The month Calendar stays on the first of
 * the shown month. Navigation methods move it, call refresh to rebuild days, then call
 * notifyDataSetChanged so views and observers redraw. getView renders each cell from the layout
 * set with setItemLayoutID and shades today's date gray, using the now snapshot that updateNow
 * refreshes.
 */
package valrarix._engine30;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Calendar;

public class CalendarAdapter extends BaseAdapter
{
    /**
     * Kept on day 1 so that changing the month never spills into the following month, as a 31st
     * would.
     */
    protected final Calendar month = Calendar.getInstance();
    /**
     * Snapshot of the current time taken at construction; only updateNow changes it.
     */
    protected final Calendar now = Calendar.getInstance();
    protected int itemLayoutID = 0;

    /**
     * Grid cells as built by refreshDays: leading zeros for padding, then 1 through the month's
     * last day, with no trailing padding.
     */
    protected int[] days;

    public CalendarAdapter()
    {
        days = new int[0];
        month.set( Calendar.DATE, 1 ); // Sets the month's date to the first day of the month.
        refreshDays();
    }

    public void setItemLayoutID(int resourceID)
	{
		boolean changed = this.itemLayoutID != resourceID;
		this.itemLayoutID = resourceID;
        if( changed )
        {
            notifyDataSetChanged();
        }
	}

    public CharSequence getCurrentMonthTitle( Context context )
    {
        Resources resources = context.getResources();
        // getIdentifier returns 0 for a missing resource, and getString then throws
        // Resources.NotFoundException.
        int stringID = resources.getIdentifier("calendarview_title_format", "string", context.getPackageName());
        return DateFormat.format(resources.getString(stringID), month);
    }

    public void setNextMonth()
    {
        // At the calendar's last month the year rolls forward to its first month, and the date is
        // set back to 1.
        if (month.get(Calendar.MONTH) == month.getActualMaximum(Calendar.MONTH))
        {
            month.set( (month.get(Calendar.YEAR) + 1), month.getActualMinimum(Calendar.MONTH), 1);
        }
        else
        {
            month.set(Calendar.MONTH, month.get(Calendar.MONTH) + 1);
        }
        this.refresh();
        notifyDataSetChanged();
    }

    public void setPreviousMonth()
    {
        if( month.get( Calendar.MONTH ) == month.getActualMinimum( Calendar.MONTH ) )
        {
            month.set( (month.get( Calendar.YEAR ) - 1), month.getActualMaximum( Calendar.MONTH ), 1 );
        }
        else
        {
            month.set( Calendar.MONTH, month.get( Calendar.MONTH ) - 1 );
        }
        this.refresh();
        notifyDataSetChanged();
    }

    public void updateNow()
    {
        now.setTimeInMillis(System.currentTimeMillis());
        notifyDataSetChanged();
    }

    public void reset()
    {
        // Only month and year are copied from now, so the date stays 1. updateNow must be called
        // first if now may be stale.
        month.set(Calendar.MONTH, now.get(Calendar.MONTH));
        month.set(Calendar.YEAR, now.get(Calendar.YEAR));
        this.refresh();
        notifyDataSetChanged();
    }

	@Override
	public int getCount()
    {
        return this.days.length;
	}

	@Override
	public Object getItem(int position)
    {
		return this.days[position];
	}

	@Override
	public long getItemId(int position)
    {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
    {
        Context context = parent.getContext();
        Resources resources = context.getResources();
        String packageName = context.getPackageName();
        View view = convertView;

        // With no item layout set and no view to reuse, nothing is inflated and null is returned.
        if( view == null && this.itemLayoutID != 0 )
        {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            view = inflater.inflate( this.itemLayoutID, null );
        }

        if( view != null )
        {
            TextView dateTextView = (TextView) view.findViewById(resources.getIdentifier("calendarview_date", "id", packageName));
            // getItem returns the day boxed as an Integer, which is unboxed here; 0 marks a
            // padding cell.
            int dateDay = (Integer)this.getItem( position );

            if( dateDay == 0 )
            {
                dateTextView.setClickable( false );
                dateTextView.setFocusable( false );
                dateTextView.setText("");
                view.setBackgroundColor(Color.WHITE);
            }
            else
            {
                // Today is matched on year, month and day together, so the same day number in
                // another month stays white.
                if( month.get( Calendar.YEAR ) == now.get( Calendar.YEAR ) &&
                    month.get( Calendar.MONTH ) == now.get( Calendar.MONTH ) &&
                    dateDay == now.get( Calendar.DAY_OF_MONTH ) )
                {
                    view.setBackgroundColor(Color.GRAY);
                }
                else
                {
                    view.setBackgroundColor(Color.WHITE);
                }

                // The day number is passed as the format argument of the calendarview_day_format
                // string.
                String date = resources.getString( resources.getIdentifier( "calendarview_day_format", "string", packageName ), dateDay );
                dateTextView.setText(date);
            }
        }

        return view;
	}

	// Override to add other adapter daily refreshing functions.
    protected void refresh()
    {
        this.refreshDays();
    }

    private void refreshDays()
    {
        // getFirstDayOfWeek gives the column shift: 0 puts Sunday in the first column and 1 puts
        // Monday there.
        int firstDaySundayIsZero = this.getFirstDayOfWeek(); // Sunday is zero by default.

        int lastDayOfMonth = month.getActualMaximum( Calendar.DAY_OF_MONTH );
        int firstDayOfMonthCalendarID = month.get( Calendar.DAY_OF_WEEK ); // The first day of the month's weekday in a Calendar unit.
        
        int indexOfDay = 0;
        
        if (firstDayOfMonthCalendarID == Calendar.SUNDAY)
        {
            // Size is padding plus days. With shift 0, a 31-day month starting on Wednesday
            // (DAY_OF_WEEK 4) gets 31+4-1 = 34 cells; starting on Sunday with shift 1 it gets 31+6
            // = 37.
            days = new int[lastDayOfMonth + (firstDaySundayIsZero * 6)];
        }
        else
        {
            days = new int[lastDayOfMonth + firstDayOfMonthCalendarID - (firstDaySundayIsZero + 1)];
        }

        // Calendar.SUNDAY is the smallest DAY_OF_WEEK value, so this test holds only for Sunday.
        if (firstDayOfMonthCalendarID <= Calendar.SUNDAY)
        {
            // The month starts on a Sunday: pad six blank cells per offset day.
            for (; indexOfDay < firstDaySundayIsZero * 6; indexOfDay++)
            {
                days[indexOfDay] = 0;
            }
            // Adding one here cancels the decrement before numbering, so day 1 lands right after
            // the padding, in cell 6 for shift 1.
            indexOfDay += 1;
        }
        else
        {
            // Pad blank cells before the first weekday of the month.
            for (; indexOfDay < firstDayOfMonthCalendarID - firstDaySundayIsZero; indexOfDay++)
            {
                days[indexOfDay] = 0;
            }
        }

        int day = 1;

        // Day numbering starts one cell before the end of the padding.
        for( indexOfDay -= 1; indexOfDay < days.length; indexOfDay++ )
        {   
            // In the Wednesday example cells 0 to 3 are zeroed, then cell 3 is overwritten with
            // day 1, leaving three blanks; day 31 lands in cell 33, the last one.
            days[indexOfDay] = day;
            day += 1;
        }
    }

    /**
     * Subclasses override this to shift the first column. It is called from the constructor
     * through refreshDays, so an override cannot rely on subclass fields, which are not yet
     * initialized then.
     */
    protected int getFirstDayOfWeek()
    {
        return 0;
    }
}
