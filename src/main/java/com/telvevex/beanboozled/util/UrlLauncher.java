package com.telvevex.beanboozled.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

public class UrlLauncher
{
	private static final String HTTP = "http://";
	private static final String HTTPS = "https://";

	public static void launch(Context context, int urlResourceId)
	{
		launch(context, context.getString(urlResourceId));
	}
	public static void launch(Context context, String urlString)
	{
		// Cancel if we have no URL string to launch.
		if (TextUtils.isEmpty(urlString)) return;

		// Ensure that the string is prepended with the HTTP protocol if it
		// has neither HTTP nor HTTPS.
		if
		(
			(!urlString.startsWith(HTTP))
			&& (!urlString.startsWith(HTTPS))
		)
			urlString = HTTP + urlString;

		// Launch the VIEW action for the URL.
		try
		{
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlString)));
		}
		catch (ActivityNotFoundException e)
		{
		}
	}
}
