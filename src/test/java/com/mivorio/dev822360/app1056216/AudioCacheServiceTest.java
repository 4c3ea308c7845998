/*
 * Runs the audio download cache end to end under Robolectric against a local HttpServer that
 * serves fixed answers. cacheService() creates the cache service without starting it, and tests
 * call its methods or onStartCommand directly. Each intent service it starts is pulled from the
 * application's started-service queue by take() and run synchronously by run(). Local broadcasts
 * land in broadcasts through recorder, and last() reads the newest one of an action. The /long.mp3
 * handler uses the halfSent and release latches so a test can act while a download is half
 * received.
 */
package com.mivorio.dev822360.app1056216;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The download cache through its services, against an http server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Sizes the /long.mp3 body: 5 * MB is 5,242,880 bytes, sent as two halves of 2,621,440.
     */
    private static final int MB = 1024 * 1024;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Holds intents drained from the shadow queue but not yet claimed, so taking one class's
     * intent does not drop the intents queued for other classes.
     */
    private final List<Intent> startedServices = new ArrayList<>();
    /**
     * Every controller made by cacheService(), so tearDown can destroy them all.
     */
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    /**
     * Counted down by the /long.mp3 handler once the first half is flushed, which tells the test
     * the download is under way.
     */
    private final CountDownLatch halfSent = new CountDownLatch(1);
    /**
     * Keeps the /long.mp3 handler between its two halves until the test counts it down or 10
     * seconds pass.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws IOException {
        // Storage is mounted before each test; a test that removes it puts it back itself.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, and base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> answer(exchange, 200, "audio/mpeg", new byte[3000]));
        server.createContext("/page.html", exchange -> answer(exchange, 200, "text/html; charset=utf-8", "<html/>".getBytes()));
        server.createContext("/broken", exchange -> answer(exchange, 500, "text/plain", "down".getBytes()));
        // The declared length is the full 5 * MB, so the client keeps waiting after the first
        // half; the catch absorbs the failure when a cancelled client closes the connection.
        server.createContext("/long.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 5 * MB);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[5 * MB / 2]);
                out.flush();
                halfSent.countDown();
                release.await(10, TimeUnit.SECONDS);
                out.write(new byte[5 * MB / 2]);
            } catch (IOException | InterruptedException e) {
                // the client stopped reading
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        // The filter takes every action the tests look for, so one receiver records the whole
        // sequence in order.
        for (String action : new String[] {AudioCacheService.ACTION_DOWNLOADED, AudioCacheService.ACTION_ALREADY_IN_CACHE,
                AudioCacheService.ACTION_ERROR, AudioCacheService.ACTION_DELETED, AudioCacheService.ACTION_STATUS_CHANGE,
                AudioCacheService.ACTION_SAVED}) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // Lets a /long.mp3 handler that is still waiting finish before the services are destroyed
        // and the server stops.
        release.countDown();
        for (ServiceController<AudioCacheService> service : services) {
            service.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        server.stop(0);
    }

    /**
     * Sends the status and a Content-Length equal to the body size, then writes the whole body and
     * closes the stream.
     */
    private static void answer(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * create() runs onCreate only, so no command has been delivered yet when the test gets the
     * service.
     */
    private AudioCacheService cacheService() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.add(controller);
        return controller.get();
    }

    /**
     * Runs the main looper's pending tasks, which is where local broadcasts and posted work are
     * delivered.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first service start for cls, in order, leaving the others waiting. */
    private Intent take(Class<?> cls) {
        // Drains the shadow queue first, then removes and returns the earliest buffered intent
        // whose component class matches cls; returns null if there is none.
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            startedServices.add(intent);
        }
        for (Iterator<Intent> it = startedServices.iterator(); it.hasNext(); ) {
            intent = it.next();
            if (intent.getComponent().getClassName().equals(cls.getName())) {
                it.remove();
                return intent;
            }
        }
        return null;
    }

    private <T extends IntentService> void run(Class<T> cls) {
        // Fails the test if cls was not started, then handles the intent on the test thread and
        // destroys the service, so its broadcasts are delivered by the idle() that follows.
        Intent intent = take(cls);
        assertNotNull(cls.getSimpleName() + " was not started", intent);
        Robolectric.buildIntentService(cls, intent).create().handleIntent().destroy();
        idle();
    }

    private Intent last(String action) {
        // Searches from the end, so the newest broadcast of the action wins; returns null if none
        // was recorded.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (action.equals(broadcasts.get(i).getAction())) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    @Test
    public void downloadEndsOnDiskAndInTheCacheMapFileThatLoadsAgain() {
        AudioCacheService service = cacheService();
        service.setCurrentFile("download_cache.dat");
        String url = base + "/song.mp3";
        // A download command puts the service in the foreground under the download notification
        // and queues a FileDownloader start.
        service.onStartCommand(new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI, url), 0, 1);
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
        run(FileDownloader.class);

        File file = new File(service.getCachePath(url));
        // 3000 bytes is the size of the /song.mp3 body served by setUp.
        assertEquals(3000, file.length());
        assertTrue(service.isCached(url));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getCacheItem(url).status);
        assertEquals(file.getPath(), last(AudioCacheService.ACTION_DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertEquals("DOWNLOADED", last(AudioCacheService.ACTION_STATUS_CHANGE).getStringExtra(AudioCacheService.EXTRA_STATUS));

        // asked again, the cache answers and nothing is fetched
        assertTrue(service.download(url, false, false, null));
        // The ALREADY_IN_CACHE answer is a broadcast, so it is read only after the looper runs.
        idle();
        assertEquals(file.getPath(), last(AudioCacheService.ACTION_ALREADY_IN_CACHE).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertNull(take(FileDownloader.class));
        assertTrue(shadowOf(service).isForegroundStopped());

        // the last download's end saved the map; a service that starts afresh loads it
        run(AudioCacheSaver.class);
        assertEquals("download_cache.dat", last(AudioCacheService.ACTION_SAVED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        // Registering null under the map's file name is what the test relies on for the second
        // service to know nothing of the url until AudioCacheLoader has run.
        AudioCacheService.registerCache("download_cache.dat", null);
        AudioCacheService restarted = cacheService();
        restarted.setCurrentFile("download_cache.dat");
        assertFalse(restarted.isKnown(url));
        run(AudioCacheLoader.class);
        assertTrue(restarted.isCached(url));
        assertEquals(file.getPath(), restarted.getCachePath(url));
    }

    @Test
    public void refusedTypeAndServerErrorAreReportedAndLeaveNoFile() {
        AudioCacheService service = cacheService();
        // with no storage or no key nothing starts, and the service stays out of the foreground
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(service.startDownload(base + "/song.mp3"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertFalse(service.startDownload(""));
        // A last foreground notification id of 0 means startForeground was not called by either
        // refused start.
        assertEquals(0, shadowOf(service).getLastForegroundNotificationId());
        // Each pair is the path to fetch and the text the error message must contain: the refused
        // content type for the HTML page, the status code for the failing path.
        for (String[] answer : new String[][] {{"/page.html", "text/html"}, {"/broken", "500"}}) {
            String url = base + answer[0];
            assertTrue(service.startDownload(url));
            run(FileDownloader.class);
            assertEquals(CacheItem.CacheStatus.ERROR, service.getCacheItem(url).status);
            assertFalse(new File(service.getCachePath(url)).exists());
            String message = last(AudioCacheService.ACTION_ERROR).getStringExtra(AudioCacheService.EXTRA_FILE);
            assertTrue(message, message.contains(answer[1]));
        }
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelStopsADownloadMidwayAndLeavesNoFile() throws Exception {
        cancelMidway(true);
    }

    @Test
    public void aCancelWithNoExtrasStopsWhateverIsDownloading() throws Exception {
        cancelMidway(false);
    }

    /** Cancels a download half way, through the cache service or with a bare cancel intent. */
    private void cancelMidway(boolean throughTheCache) throws Exception {
        AudioCacheService service = cacheService();
        String url = base + "/long.mp3";
        service.startDownload(url);
        Intent download = take(FileDownloader.class);
        IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class, download).create();
        // onHandleIntent blocks while reading the stream, so it runs on its own thread and leaves
        // the test thread free to send the cancel.
        Thread worker = new Thread(() -> downloader.get().onHandleIntent(download));
        worker.start();
        assertTrue(halfSent.await(10, TimeUnit.SECONDS));
        // Delivers the broadcasts posted so far, so the cache item shows DOWNLOADING before the
        // cancel.
        idle();
        assertEquals(CacheItem.CacheStatus.DOWNLOADING, service.getCacheItem(url).status);

        if (throughTheCache)
            service.cancelDownload(url);
        // Through the cache, cancelDownload queues a FileDownloader intent that take() returns;
        // otherwise a bare ACTION_CANCEL intent with no extras is built.
        Intent cancel = throughTheCache ? take(FileDownloader.class) : new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class);
        // The cancel goes to the same FileDownloader instance that is busy in onHandleIntent,
        // which is how a second start reaches a running intent service.
        downloader.get().onStartCommand(cancel, 0, 2);
        // Lets the handler send the rest so the worker's read returns; join waits at most 10
        // seconds.
        release.countDown();
        worker.join(10000);
        idle();
        assertFalse(worker.isAlive());
        assertEquals(CacheItem.CacheStatus.CANCELLED, service.getCacheItem(url).status);
        assertFalse(service.isCached(url));
        assertFalse(new File(service.getCachePath(url)).exists());
        // A cancelled download ends with CANCELLED status and no ERROR broadcast.
        assertNull(last(AudioCacheService.ACTION_ERROR));
        assertTrue(shadowOf(service).isForegroundStopped());
        downloader.destroy();
    }

    @Test
    public void deleteThroughItsIntentRemovesTheCachedCopy() {
        // Any AsyncTask started by the service now runs inline, so the delete's work is done when
        // idle() returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AudioCacheService service = cacheService();
        String url = base + "/song.mp3";
        service.startDownload(url);
        run(FileDownloader.class);
        File file = new File(service.getCachePath(url));
        assertTrue(file.exists());

        service.onStartCommand(new Intent(AudioCacheService.ACTION_DELETE).putExtra(AudioCacheService.EXTRA_FROM_URI, url), 0, 2);
        idle();
        assertFalse(file.exists());
        assertFalse(service.isCached(url));
        assertEquals(file.getPath(), last(AudioCacheService.ACTION_DELETED).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThereByTheUpdater() throws IOException {
        AudioCacheService service = cacheService();
        service.setCurrentFile("first_cache.dat");
        String url = base + "/song.mp3";
        service.startDownload(url);
        // The current file changes after the download was started, so the finished download
        // belongs to the first map and not to the one now loaded.
        service.setCurrentFile("second_cache.dat");
        run(FileDownloader.class);
        assertFalse(service.isKnown(url));

        run(AudioCacheUpdater.class);
        // A fresh map read from disk shows what AudioCacheUpdater wrote into first_cache.dat.
        AudioCacheMap first = new AudioCacheMap();
        first.load(app, "first_cache.dat", new CancelFlag());
        assertTrue(first.isCached(url));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, first.getStatus(url));
        assertTrue(new File(first.getPath(url)).exists());
        assertEquals(url, last(AudioCacheService.ACTION_DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
