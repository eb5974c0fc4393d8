package com.mivorio.dev794332.app1017675;

final class TrackInfoCallbackHandler implements TrackInfoCallback {
    private final AudioItem item;
    private final Audio582082 outer;

    TrackInfoCallbackHandler(Audio582082 audio,
                             AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    /**
     * A null trackInfo still opens the dialog, with artist, album and year left blank. The title
     * and description always come from the item, and the layout is loaded before showDialog.
     */
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.closePlayerView();

        outer.trackInfoTitle = item.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.loadTrackInfoLayout();
        outer.showingTrackInfo = true;
        outer.resetTrackCountdown();
        outer.showDialog(2);
    }
}
