package com.mivorio.dev794332.app1017675;

/**
 * The tags read from a bundled track or a file by AssetMetadataTask. A tag the track lacks is
 * null.
 */
final class TrackInfo {
	String album;
	String artist;
	String year;
}
