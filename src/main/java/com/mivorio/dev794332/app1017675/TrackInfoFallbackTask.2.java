package com.mivorio.dev794332.app1017675;

/**
 * Opens the track info dialog using only the item's title and description, with every other field
 * blank, without waiting for metadata.
 */
final class TrackInfoFallbackTask implements Runnable {
	final AudioItem item;
	final Audio582082 outer;

	TrackInfoFallbackTask(Audio582082 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.closePlayerView();
		outer.resetTrackCountdown();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.loadTrackInfoLayout();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
