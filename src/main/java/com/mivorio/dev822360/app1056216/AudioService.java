package com.mivorio.dev822360.app1056216;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Plays a screen's playlist. The PlaylistManagers tell it of each playlist they load or expand:
 * when the service is playing that playlist, it takes the new copy and keeps its current track.
 */
public class AudioService extends Service {

    public enum State { Preparing, Playing, Paused, Stopped }

    /** The service while it runs (set in onCreate, cleared in onDestroy), for the static hooks. */
    private static AudioService instance;

    private Playlist playlist;

    public static void onPlaylistLoaded(Playlist playlist) {
        offer(playlist);
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        offer(playlist);
    }

    /** The managers call from their worker thread; the hand-over runs on the main thread, as the service does. */
    private static void offer(final Playlist newPlaylist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                Playlist playing = service != null ? service.playlist : null;
                if (playing == null || playing == newPlaylist || !playing.isSamePlaylist(newPlaylist))
                    return;
                AudioItem current = playing.getCurrentItem();
                if (current != null)
                    newPlaylist.setCurrentIndex(newPlaylist.indexOf(current));
                service.setPlaylist(newPlaylist);
            }
        });
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
