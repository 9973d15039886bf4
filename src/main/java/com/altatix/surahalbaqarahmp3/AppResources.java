package com.altatix.surahalbaqarahmp3;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

final class AppResources
{
	/** @return the theme of the activity, or else of the application. */
	static int getThemeResId(final Activity activity)
	{
		try
		{
			final int theme = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).theme;
			return theme != 0 ? theme : activity.getApplicationInfo().theme;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return activity.getApplicationInfo().theme;
		}
	}

	/** @return the app's name, read with the given theme. */
	static String getAppName(final Context context, final int themeResId)
	{
		return ThemeUtils.getThemedContext(context, themeResId).getString(R.string.app_name);
	}
}
