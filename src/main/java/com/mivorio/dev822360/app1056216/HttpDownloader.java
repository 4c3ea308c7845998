package com.mivorio.dev822360.app1056216;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches one http(s) uri into a file.
 */
public final class HttpDownloader {
    public interface DownloadListener {
        /** Bytes between two onProgress calls. */
        int getStepSize();

        /** Returns true to stop the download. */
        boolean onProgress(long progressBytes);

        /** The length the server announced, or -1. */
        void setTotalBytes(long totalBytes);
    }

    private HttpDownloader() {
    }

    /**
     * Throws on an answer other than 200 and on a MIME type listed in unacceptableMimeTypes; then
     * the file is not written. A download that fails or is stopped midway leaves no file behind, so
     * the file is never taken for a finished download later.
     */
    public static void download(String uri, File file, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, DownloadListener listener)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            if ((contentType != null) && (unacceptableMimeTypes != null)) {
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Refused content type " + mimeType);
                }
            }
            listener.setTotalBytes(connection.getContentLength());
            boolean complete = false;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                long reported = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    if (bytes - reported >= listener.getStepSize()) {
                        reported = bytes;
                        if (listener.onProgress(bytes)) {
                            return;
                        }
                    }
                }
                complete = true;
            } finally {
                if (!complete) {
                    file.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
