package com.mivorio.dev822360.app1056216;

import android.text.Html;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up a live stream's status: executed with the stream's uri, it fetches the status page at the root of the
 * stream's server ("/7.html", whose body is "current listeners,status,peak,max,unique listeners,bitrate,song
 * title") and reports it as a ShoutcastInfo. A failed lookup reports onError with the stream's uri and a code,
 * then onDocumentParsed(null).
 */
public class HtmlFetchTask extends MetadataTask<String, ShoutcastInfo> {

    /** The server answered with a page that is not a status page. */
    public static final int NOT_A_STATUS_PAGE = -1;
    /** The server could not be reached or read; a later lookup may work. */
    public static final int FETCH_FAILED = -2;
    /** The server answered with an http error: it has no status page. */
    public static final int HTTP_ERROR = -3;

    /** The status page is a few hundred bytes; a server that sends the stream instead is not read past this. */
    private static final int MAX_PAGE_CHARS = 8192;

    public interface DocumentListener {
        /** The stream's status, or null when it could not be had (onError told why). */
        void onDocumentParsed(ShoutcastInfo info);

        /** The lookup of this stream uri failed; codes -1 and -3 mean its server has no status page. */
        default void onError(String uri, int code) {
        }
    }

    private final DocumentListener listener;
    private String uri;
    private int errorCode;

    public HtmlFetchTask(DocumentListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        uri = params[0];
        String page;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uri), "/7.html").openConnection();
            try {
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                // The server sends the page only to a browser; anyone else gets the stream.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = HTTP_ERROR;
                    return null;
                }
                Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
                char[] buffer = new char[MAX_PAGE_CHARS];
                int length = 0;
                int read;
                while (length < buffer.length && (read = reader.read(buffer, length, buffer.length - length)) != -1) {
                    length += read;
                }
                page = new String(buffer, 0, length);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = FETCH_FAILED;
            return null;
        }
        ShoutcastInfo info = parse(page);
        if (info == null) {
            errorCode = NOT_A_STATUS_PAGE;
        }
        return info;
    }

    /** The figures in the page's body, or null when it does not hold them. */
    static ShoutcastInfo parse(String page) {
        String lower = page.toLowerCase(java.util.Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>", start);
        if (start < 0 || end < 0) {
            return null;
        }
        String[] values = page.substring(start + "<body>".length(), end).split(",", 7);
        if (values.length < 7) {
            return null;
        }
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(values[0].trim());
            info.online = Integer.parseInt(values[1].trim());
            info.peakListeners = Integer.parseInt(values[2].trim());
            info.maxListeners = Integer.parseInt(values[3].trim());
            info.uniqueListeners = Integer.parseInt(values[4].trim());
            info.bitrate = Integer.parseInt(values[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.songTitle = Html.fromHtml(values[6]).toString();
        return info;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info == null) {
            listener.onError(uri, errorCode);
        }
        listener.onDocumentParsed(info);
    }
}
