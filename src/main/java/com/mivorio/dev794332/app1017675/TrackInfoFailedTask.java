/*
 * Removes dialog 3 from the activity and shows a long toast saying track info could not be
 * retrieved.
 */
package com.mivorio.dev794332.app1017675;

import android.widget.Toast;

final class TrackInfoFailedTask implements Runnable {
	final Audio582082 activity;

	TrackInfoFailedTask(Audio582082 audio) {
		activity = audio;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		// Dialog 3 is removed first.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
