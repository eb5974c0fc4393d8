package com.mivorio.dev794332.app1017675;

final class TrackInfoFetchListener
implements RemoteInfoTask.AudioListener
{
	final Audio582071 activity;
	final AudioItem item;

	TrackInfoFetchListener(
		final Audio582071 activity,
		final AudioItem item
	) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(
		final MetadataInfo metadataInfo
	) {
		activity.showTrackInfo(item, metadataInfo);
	}

	@Override
	public final void onError(
		final String streamUri,
		final int errorType
	) {
		// Only error types -3 and -1 keep the stream URI in lastBadUri. Every other type is
		// ignored.
		switch (errorType) {
			case RemoteInfoTask.ERROR_NO_STATUS_PAGE:
			case RemoteInfoTask.ERROR_BAD_RESPONSE: {
				activity.lastBadUri = streamUri;
				break;
			}
		}
	}
}
