/*
 * Closes the loading dialog and opens the track info dialog, filled from the item's own title and
 * description with all other track fields blank.
 */
package com.mivorio.dev794332.app1017675;

final class ShowTrackInfoRunnable
implements Runnable
{
	final Audio582071 activity;
	final AudioItem item;

	ShowTrackInfoRunnable(
		final Audio582071 activity,
		final AudioItem item
	) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// loading dialog
		activity.removeDialog(3);

		activity.clearPendingTrackInfo();
		activity.resetTrackInfoScroll();

		activity.trackInfoTitle = item.title;
		// Blanked so that values from an earlier track are not shown.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		activity.updateTrackInfoViews();

		// The flag is set before the dialog is opened.
		activity.showingTrackInfo = true;
		// track info dialog
		activity.showDialog(2);
	}
}
