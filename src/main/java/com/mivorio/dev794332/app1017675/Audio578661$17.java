package com.mivorio.dev794332.app1017675;

final class Audio578661$17 implements TrackInfoCallback {
	final Audio578661 this$0;
	final AudioItem val$item;

	Audio578661$17(Audio578661 audio578661, AudioItem audioitem) {
		this.this$0 = audio578661;
		this.val$item = audioitem;
	}

	@Override
	public final void onTrackInfoReceived(TrackInfo trackinfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		this.this$0.removeDialog(3);
		Audio578661.access$5300(this.this$0);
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
		Audio578661.access$5100(this.this$0);
		this.this$0.showingTrackInfo = true;
		Audio578661.access$5500(this.this$0);
		this.this$0.showDialog(2);
	}
}
