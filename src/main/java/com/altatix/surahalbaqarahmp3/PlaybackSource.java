package com.altatix.surahalbaqarahmp3;

/**
 * Where the player takes a track from: streamed from its uri, or from the downloaded file.
 */
enum PlaybackSource
{
	STREAM,
	DOWNLOAD
}
