package com.mivorio.dev794332.app1017675;

import android.widget.Toast;

/**
 * Closes the loading dialog and shows a long toast saying the track info could not be fetched.
 */
final class TrackInfoErrorRunnable
implements Runnable
{
	final Audio582071 activity;

	TrackInfoErrorRunnable(
		final Audio582071 activity
	) {
		super();
		this.activity = activity;
	}

	@Override
	public final void run() {
		// loading dialog
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
