package com.altatix.surahalbaqarahmp3;

import java.util.Locale;

final class TimeUtils
{
	/**
	 * Formats milliseconds as m:ss, or h:mm:ss from one hour on. For example, 83,000 gives 1:23.
	 */
	static String format(final int millis)
	{
		final int seconds = Math.max(millis, 0) / 1000;
		if (seconds >= 3600)
		{
			return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
