package com.altatix.surahalbaqarahmp3;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences
{
	/** @return the preferred playback source, STREAM unless the preferences name another. */
	static PlaybackSource getPlaybackSource(final Context context)
	{
		return PlaybackSource.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString("playback_source", PlaybackSource.STREAM.name()));
	}
}
