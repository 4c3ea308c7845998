package com.mivorio.dev822360.app1056216;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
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

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /** MediaStore as far as the service and RingtoneManager use it. */
    public static class MediaProvider extends ContentProvider {
        static final List<ContentValues> inserted = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            inserted.add(values);
            return ContentUris.withAppendedId(uri, inserted.size());
        }
        @Override public String getType(Uri uri) { return "audio/mpeg"; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
    }

    private static final byte[] CLIP = {1, 2, 3, 4, 5};
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        MediaProvider.inserted.clear();
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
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
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setsTheTrackAsTheDefaultSoundOfEachType() throws Exception {
        AudioItem clip = new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/clip.mp3", "Clip", "",
                AudioItem.TrackType.HTTP);
        // The bundled tone is at the top of the assets: its playlist has no folder.
        AudioItem tone = new AudioItem("tone.ogg", "Tone", "", AudioItem.TrackType.ASSET);
        AudioItem[] items = {clip, tone, clip};
        byte[][] contents = {CLIP, Files.readAllBytes(new File("src/main/assets/tone.ogg").toPath()), CLIP};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        for (int i = 0; i < types.length; i++) {
            setAsSound(items[i], types[i]);

            File copy = new File(Environment.getExternalStoragePublicDirectory(folders[i]), items[i].uri.substring(items[i].uri.lastIndexOf('/') + 1));
            assertArrayEquals(contents[i], Files.readAllBytes(copy.toPath()));
            ContentValues row = MediaProvider.inserted.get(i);
            assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
            for (String flag : flags)
                assertEquals(flag, flag.equals(flags[i]), row.getAsBoolean(flag));
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, types[i]);
            assertEquals(String.valueOf(i + 1), sound.getLastPathSegment());
            assertEquals("com.mivorio.dev822360.app1056216.SetRingtoneService.RINGTONE_SET", broadcasts.get(i));
        }
    }

    @Test
    public void refusesALiveStreamAndATrackItCannotRead() {
        setAsSound(new AudioItem("http://127.0.0.1:1/live", "Radio", "", AudioItem.TrackType.LIVE), RingtoneManager.TYPE_ALARM);
        setAsSound(new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/gone.mp3", "Gone", "",
                AudioItem.TrackType.HTTP), RingtoneManager.TYPE_ALARM);
        assertTrue(MediaProvider.inserted.isEmpty());
        assertEquals(2, broadcasts.size());
        for (String action : broadcasts)
            assertEquals("com.mivorio.dev822360.app1056216.SetRingtoneService.ERROR", action);
    }
}
