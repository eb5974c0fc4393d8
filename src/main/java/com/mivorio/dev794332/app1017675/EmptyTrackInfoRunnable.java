/*
 * Fills the owner's track info fields with only the item's title and description, blanks artist,
 * album, year and shoutcast, then swaps dialog 3 for dialog 2. It follows the same steps as
 * TrackInfoLoadedCallback's null-tag path, except that the scroll is reset before the fields are
 * set.
 */
package com.mivorio.dev794332.app1017675;

final class EmptyTrackInfoRunnable implements Runnable {
	/*******************
	 *  CLASS MEMBERS  *
	 *******************/
	final Audio579103 owner;
	final AudioItem item;
	
	/********************
	 *  CONSTRUCTOR(S)  *
	 ********************/
	EmptyTrackInfoRunnable(Audio579103 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	/************************
	 *  INTERFACE METHODS   *
	 ************************/
	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.clearPendingTrackInfo();
		this.owner.resetTrackInfoScroll();
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.updateTrackInfoViews();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
