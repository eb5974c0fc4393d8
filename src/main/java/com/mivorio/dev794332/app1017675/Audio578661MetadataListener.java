package com.mivorio.dev794332.app1017675;

final class Audio578661MetadataListener implements RemoteInfoTask.AudioListener {
	final Audio578661 activity;
	final AudioItem item;

	Audio578661MetadataListener(Audio578661 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onError(String streamUri, int statusCode) {
		// Only codes -3 and -1 keep the stream URI in lastBadUri; every other code is ignored.
		switch (statusCode) {
			case RemoteInfoTask.ERROR_NO_STATUS_PAGE:
			case RemoteInfoTask.ERROR_BAD_RESPONSE:
				this.activity.lastBadUri = streamUri;
				break;
		}
	}

	@Override
	public final void onMetadataLoaded(MetadataInfo result) {
		this.activity.showTrackInfoDialog(this.item, result);
	}
}
