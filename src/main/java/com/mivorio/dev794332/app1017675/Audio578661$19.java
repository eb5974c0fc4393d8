package com.mivorio.dev794332.app1017675;

import android.widget.Toast;

final class Audio578661$19 implements Runnable {
	final Audio578661 this$0;

	Audio578661$19(Audio578661 audio578661) {
		this.this$0 = audio578661;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		// Duration 1 equals Toast.LENGTH_LONG.
		Toast toast = Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1);
		toast.show();
	}
}
