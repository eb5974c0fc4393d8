package com.mivorio.dev794332.app1017675;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Fetches a live stream's status page over HTTP and parses it into a MetadataInfo.
 * <p>
 * The status page is the SHOUTCAST v1 style "7.html" next to the stream: for the stream
 * "http://host:port/radio/live" it is "http://host:port/radio/7.html". Its body is one line of
 * comma-separated values inside HTML tags:
 * <pre>&lt;html&gt;&lt;body&gt;current,status,peak,max,unique,bitrate,song title&lt;/body&gt;&lt;/html&gt;</pre>
 * (current listeners, stream status with non-zero for online, peak, maximum and unique listeners,
 * bitrate in kbit/s, then the song title, which may itself hold commas).
 * <p>
 * On success the listener gets onMetadataLoaded. On failure it gets onError with the stream URI
 * (what the screens keep in lastBadUri) and the error code, and then the fallback runs.
 * ERROR_BAD_RESPONSE and ERROR_NO_STATUS_PAGE mark a URI that will not give a status page,
 * ERROR_NETWORK one that may work next time. Both callbacks run on the main thread; a cancelled
 * task calls neither.
 */
final class RemoteInfoTask extends MetadataTask<String, MetadataInfo> {
	/** The server answered with an HTTP status other than 200. */
	static final int ERROR_BAD_RESPONSE = -1;
	/** The server could not be reached or the page not read. */
	static final int ERROR_NETWORK = -2;
	/** The URI gives no status page, or the page is not in the format above. */
	static final int ERROR_NO_STATUS_PAGE = -3;

	private static final String STATUS_PAGE = "7.html";
	private static final int TIMEOUT_MILLIS = 10000;

	/**
	 * Receives the result of a status page fetch.
	 */
	interface AudioListener {
		void onMetadataLoaded(MetadataInfo info);

		void onError(String streamUri, int errorCode);
	}

	private final AudioListener listener;
	private final Runnable fallback;

	RemoteInfoTask(AudioListener listener, Runnable fallback) {
		this.listener = listener;
		this.fallback = fallback;
	}

	@Override
	protected MetadataInfo doInBackground(String... uris) {
		String uri = uris[0];
		URL pageUrl;
		try {
			pageUrl = new URL(new URL(uri), STATUS_PAGE);
		} catch (MalformedURLException e) {
			return failure(uri, ERROR_NO_STATUS_PAGE);
		}
		String page;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) pageUrl.openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return failure(uri, ERROR_BAD_RESPONSE);
			}
			page = readAll(connection.getInputStream());
		} catch (IOException e) {
			return failure(uri, ERROR_NETWORK);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		MetadataInfo info = parse(page);
		if (info == null) {
			return failure(uri, ERROR_NO_STATUS_PAGE);
		}
		return info;
	}

	@Override
	protected void onPostExecute(MetadataInfo info) {
		if (info.errorCode == 0) {
			listener.onMetadataLoaded(info);
		} else {
			listener.onError(info.streamUri, info.errorCode);
			fallback.run();
		}
	}

	/**
	 * Reads the values of a status page, or null when the page does not hold them.
	 */
	static MetadataInfo parse(String page) {
		String text = page.replaceAll("<[^>]*>", "").trim();
		String[] values = text.split(",", 7);
		if (values.length < 7) {
			return null;
		}
		MetadataInfo info = new MetadataInfo();
		try {
			info.currentListeners = Integer.parseInt(values[0].trim());
			info.streamStatus = Integer.parseInt(values[1].trim());
			info.peakListeners = Integer.parseInt(values[2].trim());
			info.maxListeners = Integer.parseInt(values[3].trim());
			info.uniqueListeners = Integer.parseInt(values[4].trim());
			info.bitrate = Integer.parseInt(values[5].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		info.title = values[6].trim();
		return info;
	}

	private static MetadataInfo failure(String uri, int errorCode) {
		MetadataInfo info = new MetadataInfo();
		info.errorCode = errorCode;
		info.streamUri = uri;
		return info;
	}

	private static String readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
