/*
 * Lays out a month calendar as a vertical stack of an inflated header above a grid, and wires the
 * header's previous and next controls to a CalendarAdapter. Layout resources default to fixed
 * resource names and can be replaced through XML attributes or by overriding the getDefault
 * methods; the adapter comes from getCalendarAdapter. When the adapter's data changes,
 * CalendarObserver posts onChanged to the main thread, which writes the month title into the
 * header. Grid clicks are forwarded to a listener set with setOnItemClickListener.
 */
package valrarix._engine30;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CalendarView extends LinearLayout implements AdapterView.OnItemClickListener
{
    private final CalendarObserver observer = new CalendarObserver();
    private final Handler handler;
    private ViewGroup headerLayout;
    private GridView calendarLayout;
    protected final CalendarAdapter adapter;

    private AdapterView.OnItemClickListener itemClickListener = null;

    public CalendarView( Context context )
    {
        this( context, null );
    }

    public CalendarView( Context context, AttributeSet attrs )
    {
        super( context, attrs );

        // The handler targets the main looper so observer callbacks update the header on the UI
        // thread.
        handler = new Handler( context.getMainLooper() );

        Resources resources = context.getResources();
        String packageName = context.getPackageName();
        int headerLayoutID = 0;
        int calendarLayoutID = 0;
        int itemLayoutID = 0;

        // These overridable lookups run inside the constructor, so a subclass override sees its
        // own fields not yet initialized.
        headerLayoutID = getDefaultHeaderLayoutID();
        calendarLayoutID = getDefaultCalendarLayoutID();
        itemLayoutID = getDefaultCalendarItemLayoutID();

        this.setOrientation(VERTICAL);

        if(attrs != null)
        {
            // Attributes given in XML override the default layout IDs; each default stays when its
            // attribute is absent.
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CalendarView, 0, 0);
            headerLayoutID = typedArray.getResourceId(R.styleable.CalendarView_calendarHeaderLayout, headerLayoutID);
            calendarLayoutID = typedArray.getResourceId(R.styleable.CalendarView_calendarLayout, calendarLayoutID);
            itemLayoutID = typedArray.getResourceId(R.styleable.CalendarView_calendarItemLayout, itemLayoutID);
            typedArray.recycle();
        }

        LayoutInflater inflater = LayoutInflater.from(context);
        headerLayout = (ViewGroup) inflater.inflate(headerLayoutID, null);
        // The calendar layout's root must be a GridView, or this cast throws ClassCastException.
        calendarLayout = (GridView) inflater.inflate(calendarLayoutID, null);

        this.addView(headerLayout);
        this.addView(calendarLayout);

        // adapter initializing.

        adapter = getCalendarAdapter();
        adapter.setItemLayoutID(itemLayoutID);
        // The observer is registered before the notifyDataSetChanged call at the end of the
        // constructor, so the title appears without any navigation.
        adapter.registerDataSetObserver(observer);
        calendarLayout.setAdapter(adapter);

        // The header must contain views with IDs named calendarview_previous and
        // calendarview_next. The buttons only move the adapter, and the title follows through the
        // observer.
        final TextView previousButton = (TextView) headerLayout.findViewById(resources.getIdentifier("calendarview_previous", "id", packageName));
        final TextView nextButton = (TextView) headerLayout.findViewById(resources.getIdentifier("calendarview_next", "id", packageName));
        previousButton.setOnClickListener(
                new OnClickListener()
                {

                    @Override
                    public void onClick(View view)
                    {
                        adapter.setPreviousMonth();
                    }
                }
        );
        nextButton.setOnClickListener(
                new OnClickListener()
                {

                    @Override
                    public void onClick(View view)
                    {
                        adapter.setNextMonth();
                    }
                }
        );

        calendarLayout.setOnItemClickListener(this);

        // Fires the observer once so the title is filled for the initial month.
        adapter.notifyDataSetChanged();
    }

    public void updateNow()
    {
        adapter.updateNow();
    }

    public void reset()
    {
        adapter.reset();
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener)
    {
        // Replaces any earlier listener; passing null stops forwarding.
        itemClickListener = listener;
    }

    // This method is run when an item is clicked.
    @Override
    public void onItemClick(AdapterView<?> viewParent, View v, int position, long l)
    {
        // viewParent is the adapter view the event came from.
        // v is the view of the specific item in the adapter view.
        // position is the position of the clicked item in the adapter.

        if(itemClickListener != null)
        {
            // The listener can call viewParent.getItemAtPosition(position) to get the cell's day
            // number, which is 0 for padding cells.
            itemClickListener.onItemClick(viewParent, v, position, l);
        }
    }

    protected CalendarAdapter getCalendarAdapter()
    {
        return new CalendarAdapter();
    }

    protected int getDefaultHeaderLayoutID()
    {
        Context context = this.getContext();
        return context.getResources().getIdentifier("calendarview_header", "layout", context.getPackageName());
    }

    protected int getDefaultCalendarLayoutID()
    {
        Context context = this.getContext();
        return context.getResources().getIdentifier("calendarview_calendar", "layout", context.getPackageName());
    }

    protected int getDefaultCalendarItemLayoutID()
    {
        Context context = this.getContext();
        return context.getResources().getIdentifier("calendarview_item", "layout", context.getPackageName());
    }

    /**
     * Subclasses can override this to refresh more of the header; it runs after each adapter
     * change, posted to the main thread.
     */
    protected void onChanged()
    {
        Context context = this.getContext();
        Resources resources = context.getResources();
        String packageName = context.getPackageName();
        // The header must contain a TextView whose ID is named calendarview_title.
        TextView titleText = (TextView) headerLayout.findViewById(resources.getIdentifier("calendarview_title", "id", packageName));
        titleText.setText(adapter.getCurrentMonthTitle(context));
    }

    private class CalendarObserver extends DataSetObserver
    {
        @Override
        public void onChanged()
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Qualified with CalendarView.this because an unqualified onChanged() would
                    // resolve to the observer's own method and keep posting itself.
                    CalendarView.this.onChanged();
                }
            });
        }
    }

}
