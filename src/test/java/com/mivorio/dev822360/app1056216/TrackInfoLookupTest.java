/*
 * Runs the stream-status, asset-tag and HTTP-tag lookup tasks against local HTTP servers and
 * Robolectric's shadow metadata retriever, and records what reaches their listeners. Each status
 * test starts a server with streamServer and hands the returned uri to an HtmlFetchTask. finish
 * waits for the background work and then runs the main looper, so callbacks land in the shared
 * calls list in order before the assertions read it.
 */
package com.mivorio.dev822360.app1056216;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoLookupTest {

    /**
     * Every server started in a test goes here, so stopServers can shut it down after that test.
     */
    private final List<HttpServer> servers = new ArrayList<>();
    /**
     * One line per listener callback, in arrival order; the assertions compare its toString.
     */
    private final List<String> calls = new ArrayList<>();

    @After
    public void stopServers() {
        for (HttpServer server : servers) {
            // A delay of 0 stops the server at once instead of waiting for open exchanges.
            server.stop(0);
        }
    }

    /** A server on 127.0.0.1 that answers /7.html with the given status and body; its stream uri is returned. */
    private String streamServer(final int status, final String body) throws Exception {
        // Port 0 lets the system pick a free port, which getAddress reports after binding.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        servers.add(server);
        // The uri names only the stream path, while the server answers only /7.html, so a 200
        // reply shows the task fetched /7.html from the same host and port.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    private HtmlFetchTask.DocumentListener recorder() {
        return new HtmlFetchTask.DocumentListener() {
            @Override
            public void onDocumentParsed(ShoutcastInfo info) {
                // Fields go in a fixed order (online, current, unique, peak, max, bitrate, title)
                // so the tests can check the whole parse as one string.
                calls.add(info == null ? "parsed null" : "parsed " + info.online + " " + info.currentListeners + " "
                    + info.uniqueListeners + " " + info.peakListeners + " " + info.maxListeners + " " + info.bitrate
                    + " " + info.getSongTitle());
            }

            @Override
            public void onError(String uri, int code) {
                calls.add("error " + uri + " " + code);
            }
        };
    }

    private static <T> void finish(MetadataTask<T, ?> task) throws Exception {
        // Blocks until the background work is done, failing after 20 seconds instead of hanging
        // the test.
        task.get(20, TimeUnit.SECONDS);
        // Results are delivered through the main looper, so nothing is recorded until it is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void statusPageOfALiveStreamReachesItsListener() throws Exception {
        // The fields of "5,1,9,100,4,128,..." map to current 5, online 1, peak 9, max 100, unique
        // 4 and bitrate 128. The title keeps its comma and has &amp; decoded.
        String uri = streamServer(200, "<html><head></head><body>5,1,9,100,4,128,Band &amp; Co - Song, live</body></html>");
        HtmlFetchTask task = new HtmlFetchTask(recorder());
        task.execute(new String[]{uri});
        finish(task);
        assertEquals("[parsed 1 5 4 9 100 128 Band & Co - Song, live]", calls.toString());
    }

    @Test
    public void failedStatusLookupsReportTheirCodeThenNoInfo() throws Exception {
        String missing = streamServer(404, "not found");
        String notStatus = streamServer(200, "<html><body>ICY 200 OK</body></html>");
        // Binding and then stopping frees a port that nothing listens on, so connecting to it
        // fails.
        HttpServer closed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String unreachable = "http://127.0.0.1:" + closed.getAddress().getPort() + "/stream";
        closed.stop(0);
        for (String uri : new String[]{missing, notStatus, unreachable}) {
            HtmlFetchTask task = new HtmlFetchTask(recorder());
            task.execute(new String[]{uri});
            finish(task);
        }
        // Each failure reports its own code (404 gives -3, a page without the numbers gives -1, a
        // refused connection gives -2), followed by one parsed null.
        assertEquals("[error " + missing + " -3, parsed null, error " + notStatus + " -1, parsed null, error "
            + unreachable + " -2, parsed null]", calls.toString());
    }

    @Test
    public void tagsOfAnAssetReachTheListener() throws Exception {
        File clip = File.createTempFile("clip", ".mp3");
        try (FileOutputStream out = new FileOutputStream(clip)) {
            // 64 zero bytes are enough, since the shadow retriever answers from registered
            // metadata, not from the file contents.
            out.write(new byte[64]);
        }
        AssetFileDescriptor fd = new AssetFileDescriptor(
            ParcelFileDescriptor.open(clip, ParcelFileDescriptor.MODE_READ_ONLY), 0, clip.length());
        // Built from the same descriptor, offset and length the task will use, so the shadow
        // matches it to the registered tags.
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), 0, clip.length());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tune");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        final AudioItem[] got = new AudioItem[1];
        AssetTrackInfoTask task = new AssetTrackInfoTask(new MetadataTask.Listener() {
            @Override
            public void onMetadataLoaded(AudioItem metadata) {
                got[0] = metadata;
            }
        });
        task.execute(new AssetFileDescriptor[]{fd});
        finish(task);
        assertEquals("Tune Band Album 2001", got[0].title + " " + got[0].artist + " " + got[0].album + " " + got[0].year);
        // The task must close the descriptor it was given once it has read the tags.
        assertTrue(!fd.getParcelFileDescriptor().getFileDescriptor().valid());
    }

    @Test
    public void tagsOfAnHttpFileOrNoneWhenItCannotBeRead() throws Exception {
        String good = "http://127.0.0.1:1/good.mp3";
        String bad = "http://127.0.0.1:1/bad.mp3";
        // Port 1 is never contacted: the shadow retriever is keyed on the uri with an empty header
        // map.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(good, new java.util.HashMap<String, String>()),
            MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(bad, new java.util.HashMap<String, String>()),
            new IllegalArgumentException("unreadable"));
        final List<ExpansionResult> got = new ArrayList<>();
        ExpansionCallback callback = new ExpansionCallback() {
            @Override
            public void onResult(ExpansionResult result) {
                got.add(result);
            }
        };
        for (String uri : new String[]{good, bad}) {
            HttpMetadataTask task = new HttpMetadataTask(callback);
            task.execute(new String[]{uri});
            finish(task);
        }
        assertEquals(2, got.size());
        assertEquals("Band", got.get(0).artist);
        // The album was not registered, so it stays null rather than becoming an empty string.
        assertNull(got.get(0).album);
        // The retriever's exception for the bad uri reaches the callback as a null result.
        assertNull(got.get(1));
    }

    @Test
    public void cancelledLookupReportsNothing() throws Exception {
        String uri = streamServer(200, "<body>1,1,1,1,1,64,x</body>");
        HtmlFetchTask task = new HtmlFetchTask(recorder());
        task.execute(new String[]{uri});
        // The background part finishes, but its delivery stays queued on the idle main looper.
        task.get(20, TimeUnit.SECONDS);
        // The screen leaves while the result waits for the main thread.
        task.cancel(true);
        shadowOf(Looper.getMainLooper()).idle();
        // Cancelling before delivery means neither listener method is called.
        assertEquals("[]", calls.toString());
    }
}
