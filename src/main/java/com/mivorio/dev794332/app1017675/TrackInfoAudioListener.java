package com.mivorio.dev794332.app1017675;

/**
 * Forwards loaded metadata to the activity. For error codes -3 and -1 it keeps the stream URI
 * in lastBadUri, and it ignores all other codes.
 */
final class TrackInfoAudioListener implements RemoteInfoTask.AudioListener {
	final AudioItem item;
	final Audio582082 activity;

	TrackInfoAudioListener(Audio582082 audio, AudioItem audioItem) {
		activity = audio;
		item = audioItem;
	}

	@Override
	public final void onMetadataLoaded(MetadataInfo metadataInfo) {
		activity.showTrackInfo(item, metadataInfo);
	}

	@Override
	public final void onError(String streamUri, int code) {
	    switch (code) {
            case RemoteInfoTask.ERROR_NO_STATUS_PAGE:
            case RemoteInfoTask.ERROR_BAD_RESPONSE:
                activity.lastBadUri = streamUri;
                break;
        }
	}
}
