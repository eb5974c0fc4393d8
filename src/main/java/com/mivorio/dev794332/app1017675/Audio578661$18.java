package com.mivorio.dev794332.app1017675;

final class Audio578661$18 implements Runnable {
	final Audio578661 this$0;
	final AudioItem val$item;

	Audio578661$18(Audio578661 audio578661, AudioItem audioitem) {
		this.this$0 = audio578661;
		this.val$item = audioitem;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.hideTrackInfoProgress();
		this.this$0.resetTrackInfoScroll();
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.updateTrackInfoViews();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
