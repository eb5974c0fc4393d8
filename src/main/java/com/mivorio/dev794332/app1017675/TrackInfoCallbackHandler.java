/*
 * Takes the track info for one AudioItem, closes dialog 3, clears the pending request, fills the
 * activity's track info fields and shows dialog 2.
 */
package com.mivorio.dev794332.app1017675;

final class TrackInfoCallbackHandler implements TrackInfoCallback {
    private final AudioItem item;
    private final Audio582082 activity;

    TrackInfoCallbackHandler(Audio582082 audio,
                             AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.clearPendingTrackInfo();

        activity.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year blank; the title and
        // description come from the item either way.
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
        activity.resetTrackInfoScroll();
        activity.showDialog(2);
    }
}
