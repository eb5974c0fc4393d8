package com.mivorio.dev794332.app1017675;

/**
 * Fills the activity's track info fields from fetched info and opens the track info dialog in
 * place of the loading dialog.
 */
final class TrackInfoLoadedCallback
implements TrackInfoCallback
{
	final Audio582071 activity;
	final AudioItem item;

	TrackInfoLoadedCallback(
		final Audio582071 activity,
		final AudioItem item
	) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(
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
		activity.refreshTrackInfoState();
		// track info dialog
		activity.showDialog(2);
	}
}
