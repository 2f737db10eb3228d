/*
 * Loads font files from the app's assets and caches each Typeface by its asset path in a static
 * map shared across calls.
 */
package com.telvevex.beanboozled.ui;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

public class TypefaceManager {
	
	public static final String MAIN_MENU_TYPEFACE = "fonts/MyriadPro-Bold.otf";
	public static final String BUBBLE_BUTTON_TYPEFACE = "fonts/MyriadPro-Bold.otf";
	
	private static final HashMap<String, Typeface> typefaces = new HashMap<String, Typeface>();
	
	public static Typeface getTypeface(
			Context context,
			String path) {

		// A cache hit returns the stored instance; context is only used on a miss.
		if (typefaces.containsKey(path)) {
			return typefaces.get(path);
		}

		Typeface typeface = Typeface.createFromAsset(context.getAssets(), path);
		typefaces.put(path, typeface);
		
		return typeface;
	}

}
