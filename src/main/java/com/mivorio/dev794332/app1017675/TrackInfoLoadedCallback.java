package com.mivorio.dev794332.app1017675;

/**
 * Fills a screen's track info fields from the tags read and opens the track info dialog in place
 * of the loading dialog. One constructor per screen that uses it (Audio579103, Audio582071); each
 * screen's steps are its own.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
	/*******************
	 *  CLASS MEMBERS  *
	 *******************/
	final Audio579103 owner;
	final AudioItem item;
	final Audio582071 activity;
	
	/********************
	 *  CONSTRUCTOR(S)  *
	 ********************/
	TrackInfoLoadedCallback(Audio579103 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
		this.activity = null;
	}

	TrackInfoLoadedCallback(
		final Audio582071 activity,
		final AudioItem item
	) {
		super();
		this.owner = null;
		this.activity = activity;
		this.item = item;
	}
	
	/************************
	 *  INTERFACE METHODS   *
	 ************************/
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		if (this.activity != null) {
			onTrackInfoLoadedOnAudio582071(trackInfo);
			return;
		}
		// Dialog 3 is dismissed first, and dialog 2 is shown only after the fields and views are
		// updated.
		this.owner.removeDialog(3);
		this.owner.clearPendingTrackInfo();
		this.owner.trackInfoTitle = this.item.title;
		
		// A null trackInfo blanks artist, album and year, so the previous track's values are not
		// shown.
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		
		// The Shoutcast field is always cleared on this path.
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.updateTrackInfoViews();
		this.owner.showingTrackInfo = true;
		this.owner.resetTrackInfoScroll();
		this.owner.showDialog(2);
	}

	private void onTrackInfoLoadedOnAudio582071(
		final TrackInfo trackInfo
	) {
		// loading dialog
		activity.removeDialog(3);

		activity.clearPendingTrackInfo();
		activity.trackInfoTitle = item.title;
		// A null trackInfo still opens the dialog, with artist, album and year left blank.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.resetTrackInfoScroll();
		// track info dialog
		activity.showDialog(2);
	}
}
