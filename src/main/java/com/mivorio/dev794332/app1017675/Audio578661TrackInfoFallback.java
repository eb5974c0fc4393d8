/*
 * Opens dialog 2 without loaded details: it removes progress dialog 3, clears the pending load and
 * scroll, takes title and description from the item, and blanks artist, album, year and shoutcast.
 */
package com.mivorio.dev794332.app1017675;

final class Audio578661TrackInfoFallback implements Runnable {
	final Audio578661 activity;
	final AudioItem item;

	Audio578661TrackInfoFallback(Audio578661 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.clearPendingTrackInfo();
		this.activity.resetTrackInfoScroll();
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.updateTrackInfoViews();
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
