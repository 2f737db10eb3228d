/*
 * Builds the flavors page. It picks one of three layouts by the current edition, and shows the
 * order button only when the store URL string is non-empty. Except in the Fiery 5 edition, it
 * fills a RecyclerView with bean views from the edition's flavor array. A one-shot layout listener
 * calls setShown(true, false) after the first layout pass. hide and show play exit and enter
 * animators on the slideable layout found in onCreateView.
 */
package com.telvevex.beanboozled;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.recyclerview.widget.RecyclerView;

import com.telvevex.beanboozled.ui.BeanView;
import com.telvevex.beanboozled.ui.CornerButton;
import com.telvevex.beanboozled.ui.SlideableRelativeLayout;
import com.telvevex.beanboozled.util.UrlLauncher;

public class FlavorsFragment extends PreloadFragment
{
	private SlideableRelativeLayout slideableRelativeLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view;
		// Checks run in order: Minions first, then Fiery 5, and any other edition gets the default
		// layout.
		if(Editions.isMinionsEditionCurrent(getActivity()))
		{
			view = inflater.inflate(R.layout.fragment_flavors_minions, container, false);
		}
		else if(Editions.isFiery5EditionCurrent(getActivity()))
		{
			view = inflater.inflate(R.layout.fragment_flavors_fiery5, container, false);
		}
		else
		{
			view = inflater.inflate(R.layout.fragment_flavors, container, false);
		}


		CornerButton orderButton = view.findViewById(R.id.flavors_order_button);
		// An empty store URL hides the button entirely, so no click path can reach UrlLauncher
		// with an empty URL.
		if(TextUtils.isEmpty(getString(R.string.online_store_url)))
		{
			orderButton.setVisibility(View.GONE);
		}
		else
		{
			orderButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onOrderButtonClick();
				}
			});
			orderButton.setVisibility(View.VISIBLE);
		}

		// The Fiery 5 layout gets no flavor list, so the edition's flavor array is only read for
		// the other editions.
		if(!Editions.isFiery5EditionCurrent(getActivity()))
		{
			Editions.EditionInfo editionInfo = Editions.getEditionInfo(Editions.getCurrentEditionId(getActivity()));

			TypedArray flavors = getResources().obtainTypedArray(editionInfo.spinnerFlavorArrayResId);
			// The adapter copies the resource ids into its own int array in its constructor, which
			// is why the TypedArray can be recycled on the next line.
			FlavorsAdapter adapter = new FlavorsAdapter(getActivity(), flavors);
			flavors.recycle();

			RecyclerView recyclerView = view.findViewById(R.id.flavors_recyclerview);
			recyclerView.setAdapter(adapter);
		}

		slideableRelativeLayout = view.findViewById(R.id.flavors_layout);
		// onGlobalLayout fires on every layout pass, so the listener removes itself after the
		// first call and setShown runs once per created view.
		slideableRelativeLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				FlavorsFragment.this.onGlobalLayout();

				slideableRelativeLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
		});

		restorePreloadFragmentState(savedInstanceState);

		return view;
	}

	@Override
	protected void hide(boolean instant)
	{
		// The instant flag picks the _instant animator variant. A new animator is loaded on each
		// call and aimed at the layout field assigned in onCreateView.
		Animator animator = AnimatorInflater.loadAnimator(getActivity(), instant ?
				R.animator.page_exit_instant : R.animator.page_exit);
		animator.setTarget(slideableRelativeLayout);
		animator.start();
	}

	@Override
	protected void show(boolean instant)
	{
		Animator animator = AnimatorInflater.loadAnimator(getActivity(), instant ?
				R.animator.page_enter_instant : R.animator.page_enter);
		animator.setTarget(slideableRelativeLayout);
		animator.start();
	}

	private void onGlobalLayout()
	{
		// Reached only from the one-shot layout listener, so the page is marked shown once its
		// views have been laid out.
		setShown(true, false);
	}

	private void onOrderButtonClick()
	{
		UrlLauncher.launch(getActivity(), R.string.online_store_url);
	}

	/**
	 * Serves a fixed list in which each adapter position maps directly to the same index in
	 * flavorIds, and the list never changes after construction.
	 */
	private class FlavorsAdapter extends RecyclerView.Adapter<FlavorViewHolder>
	{
		private LayoutInflater layoutInflater;
		private int[] flavorIds;

		public FlavorsAdapter(Context context, TypedArray flavors)
		{
			layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			flavorIds = new int[flavors.length()];
			for(int i = 0; i < flavors.length(); i++)
			{
				// An entry that is not a resource reference yields the default 0, which is then
				// passed to setFlavorId as is.
				flavorIds[i] = flavors.getResourceId(i, 0);
			}
		}

		@Override
		public FlavorViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			View v = layoutInflater.inflate(R.layout.listitem_flavors_beanview, parent, false);
			return new FlavorViewHolder(v);
		}

		@Override
		public void onBindViewHolder(FlavorViewHolder holder, int position)
		{
			holder.beanView.setFlavorId(flavorIds[position]);
		}

		@Override
		public int getItemCount()
		{
			return flavorIds.length;
		}
	}

	private class FlavorViewHolder extends RecyclerView.ViewHolder
	{
		public final BeanView beanView;

		public FlavorViewHolder(View itemView)
		{
			super(itemView);
			// The cast requires the root of listitem_flavors_beanview to be a BeanView; any other
			// root throws ClassCastException here.
			beanView = (BeanView)itemView;
		}
	}
}
