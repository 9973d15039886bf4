/*
 * Handles metadata read for one track: closes dialog 3, stops the track-info lookup, fills the
 * owner's track-info fields from the item and the metadata, then shows dialog 2.
 */
package com.altatix.surahalbaqarahmp3;

final class Audio133902$17 implements TrackMetadataListener
{
	final Audio133902 audio;
	final AudioItem item;

	Audio133902$17(Audio133902 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackMetadata(TrackTags metadata)
	{
		this.audio.removeDialog(3);
		this.audio.doStopTrackInfo();
		this.audio.trackInfoTitle = this.item.title;
		// A null result still opens the dialog, with artist, album and year blanked rather than
		// left over from an earlier track.
		if (metadata != null)
		{
			this.audio.trackInfoArtist = metadata.artist;
			this.audio.trackInfoAlbum = metadata.album;
			this.audio.trackInfoYear = metadata.year;
		}
		else
		{
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		// Cleared on every call, so stream info from an earlier lookup never shows beside file
		// metadata.
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		// packTrackInfo runs only after every field is assigned, so it sees this track's values.
		this.audio.packTrackInfo();
		this.audio.showingTrackInfo = true;
		this.audio.setFullUpdate();
		this.audio.showDialog(2);
	}
}
