/*
 * Sends stream info results for one audio item to the owning Audio133902. Received info goes to
 * showTrackInfo, and status HTML is kept only for codes -1 and -3.
 */
package com.altatix.surahalbaqarahmp3;

final class Audio133902$16 implements IcyInfoFetcher.Listener
{
	final Audio133902 audio;
	final AudioItem item;

	Audio133902$16(Audio133902 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onIcyInfo(ShoutcastInfo info)
	{
		this.audio.showTrackInfo(this.item, info);
	}

	@Override
	public final void onStatus(String statusHtml, int code)
	{
		switch (code)
		{
			case -1:
			case -3:
				this.audio.lastStatusHtml = statusHtml;
				break;
		}
	}
}
