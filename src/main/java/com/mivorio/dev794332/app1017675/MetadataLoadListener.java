/*
 * Receives the result of a remote metadata lookup for one audio item. A success opens the track
 * info dialog on the screen, and two error codes record the failing stream address there.
 */
package com.mivorio.dev794332.app1017675;

final class MetadataLoadListener implements RemoteInfoTask.AudioListener {
    final Audio582054 audio;
    final AudioItem item;

    MetadataLoadListener(final Audio582054 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
	@Override
	public final void onMetadataLoaded(final MetadataInfo result) {
        audio.showTrackInfoDialog(item, result);
	}
	
	@Override
	public final void onError(final String streamUri, final int statusCode) {
		// Only the codes -3 and -1 keep the reported text
		if (statusCode != RemoteInfoTask.ERROR_NO_STATUS_PAGE && statusCode != RemoteInfoTask.ERROR_BAD_RESPONSE) {
			return;
		}
		// Other error codes return early and leave lastBadUri unchanged.
		audio.lastBadUri = streamUri;
	}
}
