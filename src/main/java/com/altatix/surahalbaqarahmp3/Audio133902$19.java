/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.altatix.surahalbaqarahmp3;

import android.widget.Toast;

final class Audio133902$19 implements Runnable
{
	final Audio133902 audio;

	Audio133902$19(Audio133902 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
