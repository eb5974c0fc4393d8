package com.mivorio.dev794332.app1017675;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	/*******************
	 *  CLASS MEMBERS  *
	 *******************/
	final Audio579103 owner;
	final AudioItem item;
	
	/********************
	 *  CONSTRUCTOR(S)  *
	 ********************/
	TrackInfoLoadedCallback(Audio579103 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	/************************
	 *  INTERFACE METHODS   *
	 ************************/
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		// Dialog 3 is dismissed first, and dialog 2 is shown only after the fields and views are
		// updated.
		this.owner.removeDialog(3);
		this.owner.hideTrackInfoProgress();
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
}
