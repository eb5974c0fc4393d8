package com.mivorio.dev794332.app1017675;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL over HTTP into a file. The body goes to a ".part" file next to the target, which
 * is renamed to the target only when the whole body has arrived and no cancel came.
 */
public final class FileFetcher {

    /**
     * Gets the total size and the progress of a download, and can stop it.
     */
    public interface ProgressListener {
        /** Bytes between two progress reports. */
        int getUpdateThreshold();

        /** Reports the bytes received so far; returns true to cancel the download. */
        boolean reportProgress(long progressBytes);

        /** The size of the body, or 0 when the server does not tell it. */
        void setTotalBytes(long totalBytes);
    }

    private FileFetcher() {
    }

    /**
     * Downloads fromUri into toFile. A response other than 2xx, or one whose content type is in
     * unacceptableMimeTypes, throws an IOException. On cancel, nothing is left at toFile's place.
     */
    public static void download(String fromUri, File toFile, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, ProgressListener listener)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                String mimeType = contentType.split(";")[0].trim().toLowerCase();
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
                }
            }
            long totalBytes = connection.getContentLength();
            listener.setTotalBytes(totalBytes > 0 ? totalBytes : 0);
            int threshold = listener.getUpdateThreshold();

            File partFile = new File(toFile.getPath() + ".part");
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[8192];
                long progressBytes = 0;
                long reportedBytes = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    if (progressBytes - reportedBytes >= threshold) {
                        reportedBytes = progressBytes;
                        if (listener.reportProgress(progressBytes)) {
                            cancelled = true;
                            break;
                        }
                    }
                }
                if (!cancelled && listener.reportProgress(progressBytes)) {
                    cancelled = true;
                }
            } finally {
                out.close();
                in.close();
            }
            if (cancelled) {
                partFile.delete();
                return;
            }
            if (toFile.exists()) {
                toFile.delete();
            }
            if (!partFile.renameTo(toFile)) {
                partFile.delete();
                throw new IOException("Unable to rename " + partFile + " to " + toFile);
            }
        } finally {
            connection.disconnect();
        }
    }
}
