package com.mivorio.dev794332.app1017675;

import android.os.AsyncTask;

/**
 * Base of the track-info fetch tasks (RemoteInfoTask for a live stream's status page,
 * AssetMetadataTask for a track's tags). The screens keep the running task in a field of this
 * type and cancel it from the progress dialog or when they are destroyed.
 */
abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
