package com.altatix.surahalbaqarahmp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

final class ThemeUtils
{
	/** @return the resource id that a theme attribute names, or 0. */
	static int getResourceId(final Context context, final int attr)
	{
		final TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
	}

	/** @return the context styled with the theme; the context itself for theme 0. */
	static Context getThemedContext(final Context context, final int themeResId)
	{
		return themeResId != 0 ? new ContextThemeWrapper(context, themeResId) : context;
	}

	/** @return the color that a theme attribute names, or 0. */
	static int getColor(final Context context, final int attr)
	{
		final TypedArray a = context.obtainStyledAttributes(new int[] {attr});
		final int color = a.getColor(0, 0);
		a.recycle();
		return color;
	}

	/** @return the theme's primary text color. */
	static int getPrimaryTextColor(final Context context)
	{
		return getTextColor(context, android.R.attr.textColorPrimary, 0xDFFFFFFF);
	}

	/** @return the theme's secondary text color, or the fallback. */
	static int getSecondaryTextColor(final Context context, final int fallback)
	{
		return getTextColor(context, android.R.attr.textColorSecondary, fallback);
	}

	private static int getTextColor(final Context context, final int attr, final int fallback)
	{
		final TypedArray a = context.obtainStyledAttributes(new int[] {attr});
		final int color = a.getColor(0, fallback);
		a.recycle();
		return color;
	}
}
