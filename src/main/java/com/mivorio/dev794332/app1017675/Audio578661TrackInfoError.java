/*
 * Runs when a track cannot be read: it removes progress dialog 3 and shows a long toast instead of
 * details.
 */
package com.mivorio.dev794332.app1017675;

import android.widget.Toast;

final class Audio578661TrackInfoError implements Runnable {
	final Audio578661 activity;

	Audio578661TrackInfoError(Audio578661 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
