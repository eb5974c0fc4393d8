package com.mivorio.dev794332.app1017675;

/**
 * Forwards RemoteInfoTask results for one item to its owner.
 */
final class MetadataAudioListener implements RemoteInfoTask.AudioListener {
	/*******************
	 *  CLASS MEMBERS  *
	 *******************/
	final Audio579103 owner;
	final AudioItem item;
	
	/********************
	 *  CONSTRUCTOR(S)  *
	 ********************/
	MetadataAudioListener(Audio579103 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	/************************
	 *  INTERFACE METHODS   *
	 ************************/
	@Override
	public final void onMetadataLoaded(MetadataInfo result) {
		this.owner.onMetadataReady(this.item, result);
	}
	
	@Override
	public final void onError(String streamUri, int errorCode) {
		// Only error codes -3 and -1 keep the stream URI on the owner. Every failure skips
		// onMetadataReady.
		if ((errorCode == RemoteInfoTask.ERROR_NO_STATUS_PAGE) || (errorCode == RemoteInfoTask.ERROR_BAD_RESPONSE)) {
			this.owner.lastBadUri = streamUri;
		}
	}
}
