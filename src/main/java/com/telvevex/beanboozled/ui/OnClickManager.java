/*
 * Keeps a map from views to their click listeners so a screen can switch all registered clicks off
 * and back on together. While the manager is inactive, registered views carry no listener;
 * reactivating it restores each stored listener.
 */
package com.telvevex.beanboozled.ui;

import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * Helper to manage View's OnClick behaviors.
 *
 */
public class OnClickManager {
	
	private HashMap<View, View.OnClickListener> onClickActions;
	private boolean active;
	
	public OnClickManager() {
		onClickActions = new HashMap<View, View.OnClickListener>();
		active = true;
	}

	public void addOnClickAction(View view, View.OnClickListener action) {
		if (!onClickActions.containsKey(view)) {
			onClickActions.put(view, action);
		}

		if (active) {
			view.setOnClickListener(action);
		} else {
			view.setOnClickListener(null);
		}
	}
	
	public void removeOnClickAction(View view) {
		if (onClickActions.containsKey(view)) {
			onClickActions.remove(view);
		}
		
		view.setOnClickListener(null);
	}
	
	/**
	 * A call with the current state does nothing; otherwise every registered view gets its stored
	 * listener or null.
	 */
	public void setOnClickListenersActive(boolean active) {
		if (this.active != active) {
			this.active = active;
			
			for (Map.Entry<View, View.OnClickListener> entry : onClickActions.entrySet()) {
				entry.getKey().setOnClickListener(active ? entry.getValue() : null);
			}
		}
	}

	public void onDestroy() {
		active = false;
		onClickActions.clear();
	}
}
