/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev794332.app1017675;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Audio582054 audio;

	TrackInfoErrorTask(final Audio582054 audio) {
		this.audio = audio;
	}
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
