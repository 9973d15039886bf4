package com.altatix.surahalbaqarahmp3;

import android.content.Context;
import android.content.pm.PackageManager;

final class AppUtils
{
	/** @return the app's version name, or an empty string when it cannot be read. */
	static String getVersionName(final Context context)
	{
		try
		{
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return "";
		}
	}
}
