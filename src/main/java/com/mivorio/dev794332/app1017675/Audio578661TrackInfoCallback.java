/*
 * Shows the tags loaded for one item: they go into the activity's track-info fields, title and
 * description come from the item, shoutcast is blanked, and the progress dialog 3 gives way to
 * dialog 2.
 */
package com.mivorio.dev794332.app1017675;

final class Audio578661TrackInfoCallback implements TrackInfoCallback {
	final Audio578661 activity;
	final AudioItem item;

	Audio578661TrackInfoCallback(Audio578661 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackinfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		this.activity.removeDialog(3);
		this.activity.clearPendingTrackInfo();
		this.activity.trackInfoTitle = this.item.title;
		// A null result means the track had no artist, album or year tags, so all three are set to
		// empty strings instead.
		if (trackinfo != null) {
			this.activity.trackInfoArtist = trackinfo.artist;
			this.activity.trackInfoAlbum = trackinfo.album;
			this.activity.trackInfoYear = trackinfo.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.updateTrackInfoViews();
		this.activity.showingTrackInfo = true;
		this.activity.resetTrackInfoScroll();
		this.activity.showDialog(2);
	}
}
