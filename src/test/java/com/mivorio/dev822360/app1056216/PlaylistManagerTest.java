/*
 * Drives each screen's playlist manager service the way a screen does. It builds LOAD, EXPAND,
 * SAVE and CANCEL intents under that screen's action prefix, calls the protected onHandleIntent by
 * reflection, and turns the local broadcasts that come back into short "NAME:STATUS" strings to
 * compare. Each manager class and its broadcast actions are found from a two-digit suffix in
 * SCREENS. Its static playlist is read and written through a reflected getter and setter, because
 * SAVE and EXPAND work on that static value. The last test also checks which playlist object a
 * running AudioService ends up holding.
 */
package com.mivorio.dev822360.app1056216;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** Sends the eight PlaylistManagers the intents a screen sends, and reads their broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Each suffix selects one manager class, "Audio6128" + suffix + "_PlaylistManager", and its
     * resource arrays "Audio6128" + suffix + "_track_files", "_titles", "_descriptions" and
     * "_types".
     */
    private static final String[] SCREENS = {"62", "66", "68", "75", "77", "85", "86", "87"};
    /**
     * Extras share this one key prefix across all managers, unlike actions, which carry the
     * screen's own prefix.
     */
    private static final String EXTRA = "com.mivorio.dev822360.app1056216.PlaylistManager.extra.";
    /**
     * One day in milliseconds, the max age the freshness checks use; a file backdated by two days
     * is older than this.
     */
    private static final long DAY = 86400000L;
    private static final String PKG = "com.mivorio.dev822360.app1056216.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Cleared at the start of every handle call, so only that request's broadcasts are reported.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    /**
     * For "66" this gives the prefix of actions such as PKG +
     * "Audio612866.PlaylistManager.action.LOAD".
     */
    private static String prefix(String nn) {
        return PKG + "Audio6128" + nn + ".PlaylistManager.";
    }

    private IntentService manager(String nn) throws Exception {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(prefix(nn) + "broadcast." + b);
        // Unregistering first drops the previous suffix's filter, so only this manager's five
        // actions are collected.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // create() runs the service's onCreate without any start command, so requests reach it
        // only through handle.
        return Robolectric.buildIntentService(type(nn)).create().get();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends IntentService> type(String nn) throws Exception {
        // Class.forName throws, failing the test, if a suffix has no matching class.
        return (Class<? extends IntentService>) Class.forName(PKG + "Audio6128" + nn + "_PlaylistManager");
    }

    /** The manager's static playlist, under the 77 manager's names there. */
    private static Method current(String nn, boolean set) throws Exception {
        // For "66" with set false this looks up getCurrentPlaylist(); for "77" with set true it
        // looks up setPlaylist(Playlist). The method is static, so callers invoke it with null as
        // the receiver, and setAccessible lets them call it whatever its access.
        String name = (set ? "set" : "get") + (nn.equals("77") ? "Playlist" : "CurrentPlaylist");
        Method m = set ? type(nn).getDeclaredMethod(name, Playlist.class) : type(nn).getDeclaredMethod(name);
        m.setAccessible(true);
        return m;
    }

    /** Runs one request and returns the broadcasts it sent, each as "NAME:STATUS". */
    private String handle(IntentService manager, Intent intent) throws Exception {
        received.clear();
        // onHandleIntent is protected in IntentService, so it is reached by reflection on the
        // concrete class, where getDeclaredMethod finds the override.
        Method m = manager.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        m.setAccessible(true);
        m.invoke(manager, intent);
        // LocalBroadcastManager delivers sendBroadcast on the main looper, so nothing reaches the
        // receiver until the paused looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder s = new StringBuilder();
        for (Intent i : received) {
            String status = i.getStringExtra(EXTRA + "STATUS");
            // An action ending ".broadcast.ERROR" with status "ERROR_SAVING" becomes
            // "ERROR:ERROR_SAVING". One without a status is just its last segment, and several are
            // joined by single spaces in the order received.
            s.append(s.length() > 0 ? " " : "").append(i.getAction().substring(i.getAction().lastIndexOf('.') + 1))
                    .append(status != null ? ":" + status : "");
        }
        return s.toString();
    }

    private Intent load(String nn, String file, long maxAge) {
        // The max age travels as a long extra; the tests use one day, and 0 for a load that must
        // succeed however old the file is.
        return new Intent(prefix(nn) + "action.LOAD").putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private int array(String nn, String kind) {
        // getIdentifier looks the array up by name at run time and returns 0 when no array
        // matches.
        return app.getResources().getIdentifier("Audio6128" + nn + "_track_" + kind, "array", app.getPackageName());
    }

    private Intent expand(String nn, String file) {
        // SAVE_AFTER_EXPANDING makes the manager write the file as well, which is why an EXPAND
        // answers with both PLAYLIST_EXPANDED and PLAYLIST_SAVED.
        return new Intent(prefix(nn) + "action.EXPAND").putExtra(EXTRA + "FILES_RES_ID", array(nn, "files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array(nn, "titles")).putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(nn, "descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(nn, "types")).putExtra(EXTRA + "FILENAME", file)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** The empty list a screen hands its manager before EXPAND. */
    private Playlist emptyList(String nn) {
        // EXPAND must carry the header fields set here into the expanded list, and the describe
        // string checks each of them afterwards.
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(app);
        e.id = PKG + "Audio6128" + nn;
        e.name = "Audio6128" + nn + "/playlist";
        e.author = "au";
        e.category = "ca";
        e.description = "de";
        e.imageUrl = "im";
        return e.build();
    }

    @Test
    public void eachManagerExpandsSavesAndLoadsOnlyAFreshFile() throws Exception {
        for (String nn : SCREENS) {
            String file = "Audio6128" + nn + "_playlist.json";
            IntentService pm = manager(nn);
            assertTrue(Playlist.isExpandable(app, array(nn, "types"), array(nn, "files")));
            // The file has not been written yet, so the first LOAD reports NOT_FOUND.
            assertEquals(nn, "PLAYLIST_NOT_LOADED:NOT_FOUND", handle(pm, load(nn, file, DAY)));

            // EXPAND works on the static playlist, so the empty list is installed first. Its
            // header then reappears in the expected description, followed by the modes, no current
            // track (-1) and the three tracks from the resource arrays.
            current(nn, true).invoke(null, emptyList(nn));
            assertEquals(nn, "PLAYLIST_EXPANDED PLAYLIST_SAVED", handle(pm, expand(nn, file)));
            Playlist expanded = (Playlist) current(nn, false).invoke(null);
            assertEquals(nn, PKG + "Audio6128" + nn + "|Audio6128" + nn + "/playlist|au|ca|de|im|SEQUENTIAL|OFF|-1"
                    + "|tone.ogg,ASSET,Tone,A short bundled tone|http://example.com/audio/track1.mp3,HTTP,Sample track,A track to download"
                    + "|http://example.com:8000/,LIVE,Live stream,A live radio stream", PlaylistTest.describe(expanded));

            assertEquals(nn, "PLAYLIST_LOADED", handle(pm, load(nn, file, DAY)));
            Playlist loaded = (Playlist) current(nn, false).invoke(null);
            // Loading builds a new object rather than reusing the expanded one, yet every saved
            // field matches.
            assertNotSame(expanded, loaded);
            assertEquals(nn, PlaylistTest.describe(expanded), PlaylistTest.describe(loaded));

            // Backdating the file by two days makes it older than the one-day limit, so the next
            // LOAD answers STALE, while a max age of 0 loads it anyway.
            app.getFileStreamPath(file).setLastModified(System.currentTimeMillis() - 2 * DAY);
            assertEquals(nn, "PLAYLIST_NOT_LOADED:STALE", handle(pm, load(nn, file, DAY)));
            assertEquals(nn, "PLAYLIST_LOADED", handle(pm, load(nn, file, 0L)));
        }
    }

    @Test
    public void eachManagerSavesCancelsAndReportsErrors() throws Exception {
        for (String nn : SCREENS) {
            IntentService pm = manager(nn);
            // SAVE writes the static playlist, here two tracks built by PlaylistTest, and a
            // separate loader reads the file back for comparison.
            Playlist list = PlaylistTest.tracks("x", 2);
            current(nn, true).invoke(null, list);
            Intent save = new Intent(prefix(nn) + "action.SAVE");
            assertEquals(nn, "PLAYLIST_SAVED", handle(pm, new Intent(save).putExtra(EXTRA + "FILENAME", "s.json")));
            Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
            loader.load(app, "s.json");
            assertEquals(nn, PlaylistTest.describe(list), PlaylistTest.describe(loader.toPlaylist(app)));
            // The same SAVE without a FILENAME extra fails with a plain ERROR broadcast, and so
            // does a LOAD with neither file name nor max age.
            assertEquals(nn, "ERROR:ERROR_SAVING", handle(pm, save));
            assertEquals(nn, "ERROR:ERROR_LOADING", handle(pm, new Intent(prefix(nn) + "action.LOAD")));

            try (FileOutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
                out.write("not a playlist".getBytes("UTF-8"));
            }
            // A file that exists but holds no playlist answers PLAYLIST_NOT_LOADED with status
            // ERROR_LOADING, not the ERROR action.
            assertEquals(nn, "PLAYLIST_NOT_LOADED:ERROR_LOADING", handle(pm, load(nn, "bad.json", 0L)));

            // With no static playlist to expand into, EXPAND fails with ERROR_EXPANDING.
            current(nn, true).invoke(null, (Playlist) null);
            assertEquals(nn, "ERROR:ERROR_EXPANDING", handle(pm, expand(nn, "e.json")));

            current(nn, true).invoke(null, list);
            // CANCEL is delivered through onStartCommand, as startService would deliver it, rather
            // than through handle. Afterwards both the next LOAD and the next EXPAND report a
            // cancel, so it holds across more than one request.
            pm.onStartCommand(new Intent(prefix(nn) + "action.CANCEL"), 0, 1);
            assertEquals(nn, "ERROR:CANCELLED_LOADING", handle(pm, load(nn, "s.json", 0L)));
            assertEquals(nn, "ERROR:CANCELLED_EXPANDING", handle(pm, expand(nn, "e.json")));
        }
    }

    @Test
    public void runningServiceTakesTheLoadedOrExpandedCopyOfItsPlaylist() throws Exception {
        // One AudioService is created for the whole loop and destroyed at its end; it holds the
        // playlist being played.
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        AudioService service = controller.get();
        for (String nn : SCREENS) {
            IntentService pm = manager(nn);
            // The service's playlist has the same tracks and the same id as the one the manager
            // will produce, with the third track current.
            Playlist playing = new Playlist.PlaylistExpander(app).withResources(app, array(nn, "files"), array(nn, "titles"),
                    array(nn, "descriptions"), array(nn, "types")).build();
            playing.id = PKG + "Audio6128" + nn;
            playing.setCurrentIndex(2);
            service.setPlaylist(playing);

            current(nn, true).invoke(null, emptyList(nn));
            handle(pm, expand(nn, "Audio6128" + nn + "_playlist.json"));
            Playlist expanded = service.getPlaylist();
            // After EXPAND the service holds the very object the manager now stores, and the
            // current index 2 it was playing carries over.
            assertSame(nn, current(nn, false).invoke(null), expanded);
            assertEquals(nn, 2, expanded.getCurrentIndex());

            handle(pm, load(nn, "Audio6128" + nn + "_playlist.json", DAY));
            // LOAD replaces it with the newly loaded object, which is again shared with the
            // manager and still at index 2.
            assertNotSame(nn, expanded, service.getPlaylist());
            assertSame(nn, current(nn, false).invoke(null), service.getPlaylist());
            assertEquals(nn, 2, service.getPlaylist().getCurrentIndex());

            Playlist other = PlaylistTest.tracks("other", 1);
            // A playlist with another id is left alone: loading does not replace it in the
            // service.
            service.setPlaylist(other);
            handle(pm, load(nn, "Audio6128" + nn + "_playlist.json", DAY));
            assertSame(nn, other, service.getPlaylist());
        }
        controller.destroy();
    }
}
