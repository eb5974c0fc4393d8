/*
 * Closes the owner's dialog 3 and shows the unable_to_get_track_info string as a long toast, using
 * the owner activity as the toast's Context.
 */
package com.mivorio.dev794332.app1017675;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
	/*******************
	 *  CLASS MEMBERS  *
	 *******************/
	final Audio579103 owner;
	
	/********************
	 *  CONSTRUCTOR(S)  *
	 ********************/
	TrackInfoFailedRunnable(Audio579103 owner) {
		this.owner = owner;
	}
	
	/************************
	 *  INTERFACE METHODS   *
	 ************************/
	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
