package com.mivorio.dev794332.app1017675;

final class Audio578661$17 implements TrackInfoCallback {
	final Audio578661 this$0;
	final AudioItem val$item;

	Audio578661$17(Audio578661 audio578661, AudioItem audioitem) {
		this.this$0 = audio578661;
		this.val$item = audioitem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackinfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		this.this$0.removeDialog(3);
		this.this$0.hideTrackInfoProgress();
		this.this$0.trackInfoTitle = this.val$item.title;
		if (trackinfo != null) {
			this.this$0.trackInfoArtist = trackinfo.artist;
			this.this$0.trackInfoAlbum = trackinfo.album;
			this.this$0.trackInfoYear = trackinfo.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.updateTrackInfoViews();
		this.this$0.showingTrackInfo = true;
		this.this$0.resetTrackInfoScroll();
		this.this$0.showDialog(2);
	}
}
