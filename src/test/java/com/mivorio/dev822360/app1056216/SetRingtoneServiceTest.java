/*
 * Runs SetRingtoneService on tracks of each kind and checks what a player would then read as the
 * default ringtone, notification or alarm sound, and which local broadcast the service answers
 * with. A local HTTP server supplies the downloadable clip, while the asset and file tracks come
 * from the project's assets and the app's files folder. Broadcasts are collected by action in
 * arrival order.
 */
package com.mivorio.dev822360.app1056216;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Five known bytes, so the resulting default sound can be compared byte for byte.
     */
    private static final byte[] CLIP = {1, 2, 3, 4, 5};
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Started fresh for each test and stopped after it.
     */
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which the tests read back with
        // getAddress().getPort().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /clip.mp3 has a handler, so any other path such as /gone.mp3 gets HttpServer's 404
        // answer. Sending the exact length lets the client read the body to its end.
        server.createContext("/clip.mp3", exchange -> {
            exchange.sendResponseHeaders(200, CLIP.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(CLIP);
            }
        });
        server.start();
        // The screens' SetRingtoneReceiver listens with this filter.
        IntentFilter filter = new IntentFilter("com.mivorio.dev822360.app1056216.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.mivorio.dev822360.app1056216.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Only the action is kept; the tests check the order and count of RINGTONE_SET and
                // ERROR answers.
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** The screens' intent, as in Audio612866.setAsSound; these playlists have no asset folder. */
    private void setAsSound(AudioItem item, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev822360.app1056216.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev822360.app1056216.SetRingtoneService.AUDIO_FOLDER", (String) null);
        intent.putExtra("com.mivorio.dev822360.app1056216.SetRingtoneService.RINGTONE_TYPE", type);
        // onHandleIntent is called straight after create, so the work runs on the test thread and
        // is finished before the looper is idled to deliver its broadcast.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The bytes a player reads through the default sound of that type. */
    static byte[] defaultSound(Context context, int type) throws Exception {
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, type);
        assertNotNull(sound);
        try (InputStream in = context.getContentResolver().openInputStream(sound)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Reads one byte at a time until read returns -1, which is enough for these few bytes.
            for (int b; (b = in.read()) >= 0; )
                bytes.write(b);
            return bytes.toByteArray();
        }
    }

    @Test
    public void setsTheTrackAsTheDefaultSoundOfEachType() throws Exception {
        // The URL is built from the server's real port because that port changes on every run.
        AudioItem clip = new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/clip.mp3", "Clip", "",
                AudioItem.TrackType.HTTP);
        // The bundled tone is at the top of the assets: its playlist has no folder.
        AudioItem tone = new AudioItem("tone.ogg", "Tone", "", AudioItem.TrackType.ASSET);
        File file = new File(context.getFilesDir(), "saved.mp3");
        Files.write(file.toPath(), new byte[]{9, 8, 7});
        AudioItem saved = new AudioItem(file.getAbsolutePath(), "Saved", "", AudioItem.TrackType.FILE);
        AudioItem[] items = {clip, tone, saved};
        // Expected bytes, in the same order as items: the served clip, the tone file from the
        // source assets, and the bytes written to saved.mp3.
        byte[][] contents = {CLIP, Files.readAllBytes(new File("src/main/assets/tone.ogg").toPath()), {9, 8, 7}};
        // Each item goes to a different sound type, so one run covers all three and no item
        // overwrites another's result.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < types.length; i++) {
            setAsSound(items[i], types[i]);

            assertArrayEquals(contents[i], defaultSound(context, types[i]));
            // Each call adds exactly one broadcast, so broadcast i belongs to item i.
            assertEquals("com.mivorio.dev822360.app1056216.SetRingtoneService.RINGTONE_SET", broadcasts.get(i));
        }
    }

    @Test
    public void refusesALiveStreamAndATrackItCannotRead() {
        // Neither the live stream nor the 404 download may become the alarm sound or leave a row
        // in the media store, and each must answer with ERROR.
        setAsSound(new AudioItem("http://127.0.0.1:1/live", "Radio", "", AudioItem.TrackType.LIVE), RingtoneManager.TYPE_ALARM);
        setAsSound(new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/gone.mp3", "Gone", "",
                AudioItem.TrackType.HTTP), RingtoneManager.TYPE_ALARM);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
        try (Cursor rows = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(0, rows.getCount());
        }
        assertEquals(2, broadcasts.size());
        for (String action : broadcasts)
            assertEquals("com.mivorio.dev822360.app1056216.SetRingtoneService.ERROR", action);
    }
}
