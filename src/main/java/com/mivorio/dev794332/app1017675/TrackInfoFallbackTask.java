package com.mivorio.dev794332.app1017675;

/**
 * Shows dialog 2 with only the item's title and description; every looked-up field is left empty.
 */
final class TrackInfoFallbackTask implements Runnable {
	final Audio582054 audio;
	final AudioItem item;

	TrackInfoFallbackTask(final Audio582054 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio582054.access$5300(audio);
		Audio582054.access$5500(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio582054.access$5100(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
