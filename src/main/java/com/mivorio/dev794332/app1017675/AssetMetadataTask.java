package com.mivorio.dev794332.app1017675;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a track's tags (artist, album, year) with MediaMetadataRetriever: from the
 * AssetFileDescriptor of a bundled track, or from the URI of a file (a remote http(s) URL or a
 * local path). The callback gets the tags, null when the track has none; a track that cannot be
 * read runs the failure runnable instead. Both run on the main thread; a cancelled task calls
 * neither.
 */
final class AssetMetadataTask extends MetadataTask<Object, TrackInfo> {
	private final TrackInfoCallback callback;
	private final Runnable failure;
	private boolean failed;

	AssetMetadataTask(TrackInfoCallback callback, Runnable failure) {
		this.callback = callback;
		this.failure = failure;
	}

	@Override
	protected TrackInfo doInBackground(Object... sources) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			Object source = sources[0];
			if (source instanceof AssetFileDescriptor) {
				AssetFileDescriptor afd = (AssetFileDescriptor) source;
				try {
					retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				} finally {
					afd.close();
				}
			} else {
				String uri = (String) source;
				if (uri.startsWith("http://") || uri.startsWith("https://")) {
					retriever.setDataSource(uri, new HashMap<String, String>());
				} else {
					retriever.setDataSource(uri);
				}
			}
			String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			if (artist == null && album == null && year == null) {
				return null;
			}
			TrackInfo trackInfo = new TrackInfo();
			trackInfo.artist = artist;
			trackInfo.album = album;
			trackInfo.year = year;
			return trackInfo;
		} catch (IOException | RuntimeException e) {
			failed = true;
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				// Nothing is left to free.
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		if (failed) {
			failure.run();
		} else {
			callback.onTrackInfoLoaded(trackInfo);
		}
	}
}
