package com.mivorio.dev794332.app1017675;

final class Audio578661$16 implements RemoteInfoTask.AudioListener {
	final Audio578661 this$0;
	final AudioItem val$item;

	Audio578661$16(Audio578661 audio578661, AudioItem audioitem) {
		this.this$0 = audio578661;
		this.val$item = audioitem;
	}

	@Override
	public final void onError(String html, int statusCode) {
		// Only codes -3 and -1 keep the html in lastBadHtml; every other code is ignored.
		switch (statusCode) {
			case -3:
			case -1:
				this.this$0.lastBadHtml = html;
				break;
		}
	}

	@Override
	public final void onMetadataLoaded(MetadataInfo result) {
		this.this$0.showTrackInfoDialog(this.val$item, result);
	}
}
