package com.mivorio.dev794332.app1017675;

/**
 * Shows dialog 2 with only the item's title and description; every looked-up field is left empty.
 * One constructor per screen that uses it (Audio582054, Audio582082); each screen's steps are its
 * own.
 */
final class TrackInfoFallbackTask implements Runnable {
	final Audio582054 audio;
	final AudioItem item;
	final Audio582082 outer;

	TrackInfoFallbackTask(final Audio582054 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
		this.outer = null;
	}

	/**
	 * Opens the track info dialog using only the item's title and description, with every other
	 * field blank, without waiting for metadata.
	 */
	TrackInfoFallbackTask(Audio582082 screen, AudioItem audioItem) {
		this.audio = null;
		outer = screen;
		item = audioItem;
	}
	@Override
	public final void run() {
		if (outer != null) {
			runOnAudio582082();
			return;
		}
		audio.removeDialog(3);
		audio.clearPendingTrackInfo();
		audio.resetTrackInfoScroll();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	private void runOnAudio582082() {
		outer.removeDialog(3);
		outer.clearPendingTrackInfo();
		outer.resetTrackInfoScroll();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
