/*
 * When track info arrives, closes dialog 3, fills the screen's track info fields from the item and
 * the lookup, refreshes the views and shows dialog 2.
 */
package com.mivorio.dev794332.app1017675;

final class TrackInfoReadyCallback implements TrackInfoCallback {
	final Audio582054 audio;
	final AudioItem item;

	TrackInfoReadyCallback(final Audio582054 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.clearPendingTrackInfo();
		audio.trackInfoTitle = item.title;
		// A null result blanks artist, album and year instead of failing. Title and description
		// always come from the item.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		
		audio.showingTrackInfo = true;
		audio.resetTrackInfoScroll();
		audio.showDialog(2);
	}
}
