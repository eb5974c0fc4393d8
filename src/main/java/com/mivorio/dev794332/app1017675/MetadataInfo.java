package com.mivorio.dev794332.app1017675;

/**
 * What a live stream's status page tells (see RemoteInfoTask): the song title, whether the stream
 * is online, the current, unique, peak and maximum listener counts and the bitrate. A page that
 * could not be read gives instead an error code and, in streamUri, the stream URI it was asked for.
 * empty() stands for "no status" and is compared by identity.
 */
final class MetadataInfo {
	private static final MetadataInfo EMPTY = new MetadataInfo();

	String title = "";
	/** Non-zero when the stream's source is connected (online). */
	int streamStatus;
	int currentListeners;
	int uniqueListeners;
	int peakListeners;
	int maxListeners;
	int bitrate;
	/** 0 for a status read; otherwise one of RemoteInfoTask's ERROR_ codes. */
	int errorCode;
	/** For a failure: the stream URI whose status page failed. */
	String streamUri;

	static MetadataInfo empty() {
		return EMPTY;
	}

	String getSongTitle() {
		return title;
	}
}
