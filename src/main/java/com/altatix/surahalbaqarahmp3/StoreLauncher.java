package com.altatix.surahalbaqarahmp3;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Opens store pages: the store's own link when an app takes it, else the web page.
 */
final class StoreLauncher
{
	/** @return true on Amazon devices, whose store is Amazon's. */
	static boolean isAmazon()
	{
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
	}

	/**
	 * @return the app id of a "details?id=..." sublink, or an empty string for any other sublink.
	 */
	static String amazonAppId(final String sublink)
	{
		if (sublink == null || !sublink.startsWith("details?id="))
		{
			return "";
		}
		final String id = sublink.substring("details?id=".length());
		final int end = id.indexOf('&');
		return end >= 0 ? id.substring(0, end) : id;
	}

	/** @return true when an installed store app takes market:// links. */
	static boolean hasStoreApp()
	{
		final Context context = AndromoApplication.getAppContext();
		return !context.getPackageManager()
				.queryIntentActivities(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details")), 0).isEmpty();
	}

	/** @return the store app's link for the sublink. */
	static String storeLink(final Context context, final String sublink)
	{
		return sublink != null && sublink.length() > 0 ? "market://" + sublink : "";
	}

	/** Opens the link, or the web link when no app takes it. */
	static void openStoreLink(final Context context, final String link, final String webLink)
	{
		try
		{
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
		catch (ActivityNotFoundException e)
		{
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webLink)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
	}
}
