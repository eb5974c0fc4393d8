package com.mivorio.dev794332.app1017675;

/**
 * Receives the tags that AssetMetadataTask read, on the main thread; null when the track has
 * none.
 */
interface TrackInfoCallback {
	void onTrackInfoLoaded(TrackInfo trackInfo);
}
