package valrarix._engine30;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.LinearLayout;

/**
 * A LinearLayout row that a ListView in a choice mode can check. The checked state is passed on
 * to the Checkable children and shown through state_checked.
 */
public class CheckableLinearLayout extends LinearLayout implements Checkable
{
	private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

	private boolean checked = false;

	public CheckableLinearLayout(Context context)
	{
		super(context);
	}

	public CheckableLinearLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public boolean isChecked()
	{
		return checked;
	}

	@Override
	public void setChecked(boolean checked)
	{
		this.checked = checked;

		for(int i = 0; i < getChildCount(); i++)
		{
			final View child = getChildAt(i);
			if(child instanceof Checkable)
			{
				((Checkable) child).setChecked(checked);
			}
		}

		refreshDrawableState();
	}

	@Override
	public void toggle()
	{
		setChecked(!checked);
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace)
	{
		final int[] state = super.onCreateDrawableState(extraSpace + 1);
		if(checked)
		{
			mergeDrawableStates(state, CHECKED_STATE_SET);
		}
		return state;
	}
}
