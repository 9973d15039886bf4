/*
 * Runnable that opens dialog 2 showing only the item's title and description. It blanks the
 * artist, album, year and Shoutcast fields, closing dialog 3 and stopping the lookup first, and
 * packs the fields before showing the dialog.
 */
package com.altatix.surahalbaqarahmp3;

final class Audio133902$18 implements Runnable
{
	final Audio133902 audio;
	final AudioItem item;

	Audio133902$18(Audio133902 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.audio.removeDialog(3);
		this.audio.doStopTrackInfo();
		this.audio.setFullUpdate();
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.packTrackInfo();
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
