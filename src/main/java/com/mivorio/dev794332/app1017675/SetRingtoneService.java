package com.mivorio.dev794332.app1017675;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets one playlist track as the ringtone, notification sound or alarm sound. The track (a bundled
 * asset in the playlist's folder, a local file, or a remote file, which is downloaded) is copied
 * to the shared public folder for its type, added to the media store with the matching IS_ flag,
 * and made the system default of that type with RingtoneManager. The outcome goes out as a local
 * RINGTONE_SET or ERROR broadcast (ERROR carries EXTRA_ERROR_MESSAGE).
 */
public class SetRingtoneService extends IntentService {

	public final static String PREFIX = "com.mivorio.dev794332.app1017675.SetRingtoneService.";

	public final static String EXTRA_AUDIO_ITEM = PREFIX+"AUDIO_ITEM";
	public final static String EXTRA_AUDIO_FOLDER = PREFIX+"AUDIO_FOLDER";
	public final static String EXTRA_RINGTONE_TYPE = PREFIX+"RINGTONE_TYPE";
	public final static String EXTRA_ERROR_MESSAGE = PREFIX+"ERROR_MESSAGE";

	public final static String RINGTONE_SET = PREFIX+"RINGTONE_SET";
	public final static String ERROR = PREFIX+"ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		int ringtoneType = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		try {
			setSound(item, folder, ringtoneType);
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(RINGTONE_SET));
		} catch (Exception e) {
			Intent errorIntent = new Intent(ERROR);
			errorIntent.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage() != null ? e.getMessage() : e.toString());
			LocalBroadcastManager.getInstance(this).sendBroadcast(errorIntent);
		}
	}

	/**
	 * Copies the track, registers the copy in the media store and makes it the default sound of
	 * ringtoneType (RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM).
	 */
	private void setSound(AudioItem item, String folder, int ringtoneType) throws IOException {
		String directory;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				directory = Environment.DIRECTORY_RINGTONES;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				break;
			case RingtoneManager.TYPE_ALARM:
				directory = Environment.DIRECTORY_ALARMS;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		File dir = Environment.getExternalStoragePublicDirectory(directory);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Cannot create " + dir);
		}
		String fileName = Uri.parse(item.uri).getLastPathSegment();
		if (fileName == null || fileName.length() == 0) {
			fileName = new File(item.uri).getName();
		}
		File file = new File(dir, fileName);
		copy(openTrack(item, folder), file);

		String path = file.getAbsolutePath();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : fileName);
		values.put(MediaStore.MediaColumns.SIZE, file.length());
		values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(fileName));
		if (item.artist != null && item.artist.length() > 0) {
			values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
		}
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		// A copy set before under the same path is replaced, so the store keeps one row for it.
		ContentResolver resolver = getContentResolver();
		Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
		resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
		Uri newUri = resolver.insert(contentUri, values);
		if (newUri == null) {
			throw new IOException("Cannot add " + path + " to the media store");
		}
		RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, newUri);
	}

	/**
	 * An asset is read from the playlist folder in the assets ("folder/uri", or "uri" with no
	 * folder); a file path or file: uri from the file; anything else is downloaded from its URL.
	 */
	private InputStream openTrack(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			String path = item.uri;
			if (folder != null && !"".equals(folder)) {
				path = folder + "/" + path;
			}
			return getAssets().open(path);
		}
		Uri uri = Uri.parse(item.uri);
		if (uri.getScheme() == null || ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			return new FileInputStream(uri.getPath());
		}
		return new URL(item.uri).openStream();
	}

	private static void copy(InputStream in, File to) throws IOException {
		OutputStream out = null;
		try {
			out = new FileOutputStream(to);
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			in.close();
			if (out != null) {
				out.close();
			}
		}
	}

	private static String getMimeType(String fileName) {
		String mimeType = null;
		int dot = fileName.lastIndexOf('.');
		if (dot >= 0) {
			mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase());
		}
		return mimeType != null ? mimeType : "audio/*";
	}
}
