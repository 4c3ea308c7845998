package com.mivorio.dev822360.app1056216;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio612877 extends MivorioActivity implements View.OnClickListener,
  PlaylistAdapter.ItemClickListener,
  PlaylistAdapter.ContextMenuListener
{
  private static boolean loggingEnabled = true;
  /**
   * One ParentChecker is shared by every instance of this activity; isParentReachable asks it
   * about the "material" key.
   */
  private static ParentChecker parentChecker = new ParentChecker();
  
  // The app's accent color, passed to AppInfo.getAppName.
  int appAccentColor = -1;
  /**
   * Toolbar background taken from onToolbarSwatchReady, which also paints the music controls bar
   * with it.
   */
  private int toolbarColor;
  /**
   * Tint for the play, pause, prev and next buttons, the title and both time texts, and the "on"
   * state of the shuffle and repeat indicators; applyToolbarTheme overwrites it from the toolbar
   * theme or the swatch text color.
   */
  private int accentColor = -536870913;
  
  //=========================================================================================
  // Services
  //=========================================================================================
  private boolean cacheBound;
  /**
   * Set when cacheConnection connects and null until then, so the cache actions fall back to
   * sending intents to AudioCacheService; cacheBound above is set from bindService's return in
   * onStart and again on connect.
   */
  private AudioCacheService cacheService;
  /**
   * Read from the binder's serviceReference in onServiceConnected, so it can be null even after
   * connecting; onDestroy clears it, onStop does not.
   */
  private AudioService audioService;
  /**
   * serviceBound becomes true on connect and bindPending as soon as a bind is requested. Together
   * they keep onStart and playTrack from binding twice, and onStop unbinds when either one is set.
   */
  private boolean serviceBound = false;
  private boolean bindPending = false;

  /**
   * Runs when the player service connects: it refreshes the controls, restarts the blinking time
   * for a paused track, settles which Playlist object the activity and the service share, and then
   * starts any requested auto-play.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      // The binder holds the service through serviceReference, and get() can return null, which
      // the checks below allow for.
      audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
      serviceBound = true;
      // updateUi runs first so the seek bar, buttons and title show the service's state before the
      // playlist is reconciled.
      updateUi();

      // A paused track on this playlist restarts the blinking time display that onStop switched
      // off.
      if ( (audioService != null) && isPlayingCurrentPlaylist() )
      {
        AudioService.State state = audioService.getState();
        if (state == AudioService.State.Paused)
        {
          if (blinker != null)
            blinker.start();
        }
      }

      if ( (playlist != null) && (audioService != null) )
      {
        Playlist serviceList = audioService.getPlaylist();
        // A service with no playlist, or an empty one, takes over the local playlist from position
        // zero with auto-resume off.
        if ( (serviceList == null) || (serviceList.size() == 0) )
        {
          audioService.setPlaylist(playlist);
          audioService.resumePosition = 0;
          audioService.setAutoResume(false);
        }
        else if (playlist.isSamePlaylist(serviceList))
        {
          // When the service already holds this same playlist, the activity adopts the service's
          // object, so both share one current index and order, and the adapter is pointed at it
          // too.
          playlist = serviceList;
          audioService.resumePosition = 0;
          audioService.setAutoResume(false);

          PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
          if (adapter != null)
            adapter.setPlaylist(serviceList);
        }

        // autoPlayTrack, taken from the launching intent, wins over pendingRefresh, and both are
        // consumed here so the track starts only once. Example: AutoPlayTrack 3 plays index 3,
        // then the field goes back to -1.
        if (autoPlayTrack >= 0)
        {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          pendingRefresh = false;
        }
        else if (pendingRefresh)
        {
          playTrack(0);
          pendingRefresh = false;
        }
      }

      // The indicators are drawn from the stored modes through getShuffleMode and getRepeatMode,
      // not from the service.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName className)
    {
      // Only the flag drops here; audioService keeps its last reference.
      serviceBound = false;
    }
  };


  /**
   * Runs when the cache service connects: it selects the cache file, passes this screen's cache
   * file to mergeCache and starts a new CacheSyncTask.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
      cacheBound = true;
      // The cache file is chosen and merged before the sync task starts, so the task reads records
      // that already include this screen's entries.
      cacheService.setCurrentFile("audio_cache.dat");
      cacheService.mergeCache("Audio612877_cache.dat");
      // A new CacheSyncTask runs on every connect and onStop cancels it; the task reaches the
      // activity only through its activity field, which must be set before execute.
      cacheTask = new CacheSyncTask();
      cacheTask.activity = Audio612877.this;
      cacheTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName className)
    {
      cacheBound = false;
      // statusLoader is dropped together with the cache binding.
      statusLoader = null;
    }
  };

  /**
   * Obtained in onCreate and used to register and unregister the three receivers in onStart and
   * onStop.
   */
  private LocalBroadcastManager localBroadcastManager;

  /**
   * These receivers are non-null only between onStart and onStop; the null checks in onStart keep
   * a receiver from being registered twice.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;

  //=========================================================================================
  // Views
  //=========================================================================================
  protected RecyclerView recyclerView;
  /**
   * recyclerView above and this manager are set in onCreate; savePlaylistState reads the first
   * fully visible row from the manager and refreshPlaylistView scrolls back to it.
   */
  protected LinearLayoutManager layoutManager;

  /**
   * Looked up again by updateUi and set to null in onStop, so callbacks that come after onStop
   * skip seek bar updates.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  /**
   * Last text passed to setTrackTitle. It is saved across recreation and compared with the
   * no_track string to tell whether a real title is showing.
   */
  private String statusText;

  /**
   * Looked up lazily; updatePlayPauseButtons keeps exactly one of the two visible.
   */
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * Refresh action item, kept only while needRefreshAction is true; refreshAnimating records that
   * the spinner should start as soon as this item exists.
   */
  private MenuItem refreshItem;
  private boolean refreshAnimating;
  boolean showingTrackInfo;  // For screen rotation
  /**
   * The trackInfo fields hold the text of the track-info dialog; onPrepareDialog fills the dialog
   * from them and onSaveInstanceState stores them, so the dialog can be rebuilt after rotation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * Non-null while a metadata fetch for this item is pending; onCreate treats a restored non-null
   * item as an unfinished fetch.
   */
  AudioItem trackInfoItem;
  /**
   * The running fetch task, cancelled when the progress dialog is cancelled or the activity is
   * destroyed.
   */
  MetadataTask infoTask;

  /**
   * Compared with a live item's URI by isNewHtml and carried through the saved instance state.
   */
  volatile String lastHtml;

  //=========================================================================================
  // Options
  //=========================================================================================
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * playerType above is read again from PodcastPreferences in each onStart. playlistExpandable is
   * true when the track resources need the playlist manager, and then decides whether onStop saves
   * and onRestart reloads or expands again.
   */
  private boolean playlistExpandable;

  /**
   * Feature switches for the context-menu entries; each one controls both adding its entry and
   * handling it.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;

  // Runtime info
  private boolean pendingRefresh;
  /**
   * pendingRefresh above makes the next service connect or refreshPlaylistView start track 0.
   * retainingInstance is set in onRetainCustomNonConfigurationInstance and cleared in onPause.
   * needRefreshAction decides whether the options menu keeps the refresh item.
   */
  private boolean retainingInstance;
  private boolean needRefreshAction;

  /**
   * Request code (1 ringtone, 2 notification, 3 alarm) and playlist position carried across
   * permission dialogs and system screens; -1 in either means nothing is pending.
   */
  private int pendingRequestCode = -1;
  private int pendingPosition = -1;

  /**
   * One Toast reused by showToast, created on first use.
   */
  private Toast toast = null;

  //=========================================================================================
  // Playlist related
  //=========================================================================================
  private Playlist playlist;
  /**
   * playlist above is the list the adapter shows; it can be replaced by the service's object or by
   * a list from the playlist manager.
   */
  private ActionTask statusLoader;
  private CacheSyncTask cacheTask;

  /**
   * Tint for the shuffle and repeat indicators when they are off; applyToolbarTheme derives it
   * from the accent and the toolbar theme.
   */
  private int iconColor = -536870913;

  //=========================================================================================
  // Animation
  //=========================================================================================

  private boolean blinkVisible = false;
  /**
   * Created while the activity is built on the main thread, so runnables posted to it can touch
   * views.
   */
  private final Handler handler = new Handler();

  // Toggles the current time display while paused
  private BlinkRunner blinker = new BlinkRunner(new Runnable()
  {
    @Override
    public void run()
    {
      // Each run shows or hides the time according to blinkVisible and then flips the flag, so
      // repeated runs alternate visible and invisible; stopBlinking makes the time visible again.
      if (currentTimeView != null)
      {
        if (blinkVisible)
          currentTimeView.setVisibility(View.VISIBLE);
        else
          currentTimeView.setVisibility(View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Moves the seek bar and the time text to the service's position, then schedules itself again
   * while the service plays.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public void run()
    {
      if (audioService == null)
        return;
      if (seekBar == null)
        return;

      // getPosition returns -1 when there is no position; the text then shows 0:00.
      int position = audioService.getPosition();
      if (position != -1)
      {
        seekBar.setProgress(position);
        setCurrentTimeText(TimeFormatter.format(position));
      }
      else
      {
        seekBar.setProgress(position);
        setCurrentTimeText("0:00");
      }
      // The loop re-posts itself a second later only while playing, so pausing or stopping ends it
      // without removing anything.
      if (audioService.isPlaying())
        seekBar.postDelayed(progressUpdater, 1000);
    }
  };

  /**
   * Display rotation read in onCreate; -1 until then.
   */
  private int displayRotation = -1;

  //==========================================================================================
  // Instance methods
  //==========================================================================================

  private int autoPlayTrack = -1;

  /**
   * Builds the share text. The title is followed, in parentheses and comma separated, by whichever
   * of album, artist and year are present. A space and the URL follow when the item has one. Title
   * "T", artist "B", year "Y" and no URL give "T (B, Y)". With no title, only the URL is used. The
   * result goes through the listening_to string unless it is empty, so callers fall back to the
   * app's name.
   */
  private String buildListeningText(AudioItem audioItem)
  {
    String nowPlayingText = "";
    if (audioItem != null)
    {
      String title = audioItem.title;
      if ( (title != null) && (title.length() > 0) )
      {
        String album = audioItem.album;
        String artist = audioItem.artist;
        String year = audioItem.year;

        boolean haveAlbum = (album != null) && (album.length() > 0);
        boolean haveArtist = (artist != null) && (artist.length() > 0);
        boolean haveYear = (year != null) && (year.length() > 0);

        String tmp;
        // Album, artist and year are joined with ", " in that order. Example: album "A" and year
        // "Y" with no artist give "T (A, Y)", and a year alone gives "T (Y)".
        if (haveAlbum || haveArtist || haveYear)
        {
          tmp = title + " (";
          if (haveAlbum)
          {
            tmp += album;
            if (haveArtist)
            {
              tmp += ", " + artist;
              if (haveYear)
                tmp += ", " + year;
            }
            else
            {
              if (haveYear)
                tmp += ", " + year;
            }
          }
          else
          {
            if (haveArtist)
            {
              tmp += artist;
              if (haveYear)
                tmp += ", " + year;
            }
            else
            {
              if (haveYear)
                tmp += year;
            }
          }
          tmp += ")";
        }
        else
          tmp = title;
        nowPlayingText = tmp;

        if (audioItem.isShareable())
        {
          if (nowPlayingText.length() > 0)
            nowPlayingText += " ";
          nowPlayingText += audioItem.uri;
        }
      }
      else
      {
        String uri = audioItem.uri;
        if ( (uri != null) && (uri.length() > 0) )
          nowPlayingText = audioItem.uri;
      }
    }

    if (nowPlayingText.length() > 0)
      nowPlayingText = getString(R.string.listening_to, nowPlayingText);
    return nowPlayingText;
  }


  /**
   * Second step of setting a sound: the track must be copied to storage, which needs write
   * permission. The code and position are stored first because the rationale dialog and
   * onRequestPermissionsResult finish the work later. With permission already granted, codes 1, 2
   * and 3 become ringtone, notification and alarm types; any other code does nothing.
   */
  private void setSoundWithPermission(int requestCode, int position)
  {
    pendingRequestCode = requestCode;
    pendingPosition = position;

    int permissionCheck = ContextCompat.checkSelfPermission(this,
      Manifest.permission.WRITE_EXTERNAL_STORAGE);

    if (permissionCheck != PackageManager.PERMISSION_GRANTED)
    {
      // After an earlier denial a rationale dialog comes first: OK requests the permission under
      // the stored code, while Cancel or dismissing it forgets the pending action.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        // Explain why the permission is needed before asking again
        showPermissionDialog(getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              switch (which)
              {
                case DialogInterface.BUTTON_POSITIVE:
                  ActivityCompat.requestPermissions(Audio612877.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingRequestCode);
                  break;

                case DialogInterface.BUTTON_NEGATIVE:
                default:
                  pendingRequestCode = -1;
                  pendingPosition = -1;
                  break;
              }
            }
          }, new DialogInterface.OnCancelListener()
          {
            @Override
            public void onCancel(DialogInterface dialog)
            {
              pendingRequestCode = -1;
              pendingPosition = -1;
            }
          });
      }
      else
      {
        // On a first request, or after the user turned asking off, the system decides whether a
        // prompt appears; onRequestPermissionsResult gets the outcome under the same code.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
          requestCode);
      }
    }
    else
    {
      switch (requestCode)
      {
        case 1:
          setRingtone(position, RingtoneManager.TYPE_RINGTONE);
          break;

        case 2:
          setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case 3:
          setRingtone(position, RingtoneManager.TYPE_ALARM);
          break;

        default:
          break;
      }

      // Cleared after the direct path so a later activity result cannot run the action again.
      pendingRequestCode = -1;
      pendingPosition = -1;
    }
  }


  /**
   * Starts the playlist manager's LOAD action for the playlist JSON file, with maxAge under the
   * MAX_AGE_MILLISECS extra. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
   * broadcast, and the second one leads to expandPlaylist.
   */
  private void loadPlaylistIfStale(long maxAge)
  {
    Intent intent = new Intent("com.mivorio.dev822360.app1056216.Audio612877.PlaylistManager.action.LOAD", null, this,
      Audio612877_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev822360.app1056216.PlaylistManager.extra.FILENAME", "Audio612877_playlist.json");
    intent.putExtra("com.mivorio.dev822360.app1056216.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }


  /**
   * Called through ScrapingListener with fetched stream info, the empty value, or null after an
   * error. The task fields are cleared at once so a recreation no longer counts the fetch as
   * pending, and the dialog work is posted to the handler so it runs on the main thread whatever
   * thread the listener uses.
   */
  void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo info)
  {
    infoTask = null;
    trackInfoItem = null;

    if (handler != null)
    {
      handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          removeDialog(DIALOG_GETTING_TRACK_INFO);

          String title;
          String shoutcast;
          // No info (null after an error, or the empty() value compared by reference) leaves only
          // the item title and an empty stream section, which onPrepareDialog hides.
          if ( (info == null) || (info == ShoutcastInfo.empty()) )
          {
            title = audioItem.title;
            shoutcast = "";
          }
          else
          {
            String separator = System.getProperty("line.separator");
            // The song title, when present, follows the title after a blank line.
            title = info.getSongTitle().length() > 0 ? audioItem.title + separator + separator + info.getSongTitle()
              : audioItem.title;

            // These are for live streams only.
            StringBuilder sb = new StringBuilder();
            // An online value of 0 reads as offline and any other value as online; listener
            // counts, peak, maximum and bitrate follow, one per line.
            sb.append(getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(
              separator);
            sb.append(
              getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(separator);
            sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(separator);
            sb.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(separator);
            sb
              .append(getString(R.string.metadata_bitrate, info.bitrate));
            shoutcast = sb.toString();
          }

          // Artist, album and year are blanked so onPrepareDialog hides those rows for streams,
          // and the scroll position goes back to the top.
          trackInfoTitle = title;
          trackInfoShoutcast = shoutcast;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = audioItem.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          // showDialog builds the dialog once through onCreateDialog and runs onPrepareDialog on
          // each show, which reads the fields set above.
          showDialog(DIALOG_SHOW_TRACK_INFO);

          isNewHtml(audioItem.uri);
        }
      });
    }
  }

  /**
   * Removes the progress dialog and fills the dialog fields from the item's own title, album,
   * artist, year and description, with an empty stream section; posted to the main thread like
   * showTrackInfo.
   */
  private void showItemInfo(final AudioItem audioItem)
  {
    if (handler != null)
    {
      handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          removeDialog(DIALOG_GETTING_TRACK_INFO);

          trackInfoTitle = audioItem.title;
          trackInfoAlbum = audioItem.album;
          trackInfoArtist = audioItem.artist;
          trackInfoYear = audioItem.year;
          trackInfoShoutcast = "";
          trackInfoDescription = audioItem.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_SHOW_TRACK_INFO);
        }
      });
    }
  }

  /**
   * True only for a non-null URL that differs from lastHtml; a null URL gives false.
   */
  private boolean isNewHtml(String url)
  {
    boolean result = false;

    if ( (url != null) && ! url.equals(lastHtml) )
      result = true;

    return result;
  }

  /**
   * Adapts HtmlFetchTask callbacks: parsed info, no metadata and errors all end in showTrackInfo
   * for the same item, and an error passes null so it looks like missing info.
   */
  private class ScrapingListener implements HtmlFetchTask.DocumentListener
  {
    AudioItem item;

    public ScrapingListener(AudioItem audioItem)
    {
      this.item = audioItem;
    }

    @Override
    public void onDocumentParsed(ShoutcastInfo shoutcastInfo)
    {
      showTrackInfo(item, shoutcastInfo);
    }

    public void noMetadata(AudioItem audioItem)
    {
      showTrackInfo(item, ShoutcastInfo.empty());
    }

    @Override
    public void onError(String uri, int code)
    {
      showTrackInfo(item, null);
    }
  }

  /**
   * True when the cache service is bound, the name is not empty and a file exists at the path the
   * service gives for it; if any of these fails the track counts as not cached.
   */
  private boolean isCachedFileAvailable(String fileName)
  {
    return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
      && new File(cacheService.getCachePath(fileName)).exists();
  }


  /**
   * Background pass that brings the cache service's per-URL records in line with the files on disk
   * and, with a player bound, with what it plays. doInBackground returns whether any record
   * changed, and onPostExecute then redraws the list. Both loops check isCancelled for each item,
   * so the cancel in onStop ends the pass early.
   */
  class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
  {
    Audio612877 activity;

    @Override
    protected Boolean doInBackground(Void... params)
    {
      boolean notify = false;

      if ( (activity.playlist != null) && (activity.cacheService != null) )
      {
        // With isCachingEnabled off every file counts as not cached, so every cached flag gets cleared.
        boolean caching = CachePolicy.isCachingEnabled();
        boolean queueing = CachePolicy.downloadOnQueue();
        AudioItem currentItem;

        // With a player bound, the current item counts only when the service holds this same
        // playlist; otherwise AudioItem.empty() stands in as the current item.
        if (activity.audioService != null)
        {
          boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          if (samePlaylist)
            currentItem = activity.audioService.getCurrentItem();
          else
            currentItem = AudioItem.empty();

          int size = activity.playlist.size();
          for (int i = 0; i < size; i++)
          {
            if (isCancelled())
              break;

            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null)
            {
              String url = audioItem.uri;
              boolean isCurrent = audioItem.isSameAs(currentItem);

              // Resolve download status
              if (activity.cacheService.isKnown(url))
              {
                // Only URLs the cache service knows are checked. A record marked cached loses the
                // flag when its file is gone, or when caching is off, because isCached then comes
                // out false.
                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                if (cacheItem.cached)
                {
                  boolean isCached = caching && activity.isCachedFileAvailable(cacheItem.fileName);
                  if (! isCached)
                  {
                    activity.cacheService.setCachedFlag(url, false);
                    notify = true;
                  }
                }
                else
                {
                  // A DOWNLOADED record without the flag gets the flag back when its file is
                  // present and drops to NONE otherwise; in both cases the list is redrawn.
                  if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                  {
                    boolean isCached = caching && activity.isCachedFileAvailable(cacheItem.fileName);
                    if (isCached)
                      activity.cacheService.setCachedFlag(url, true);
                    else
                      activity.cacheService.setStatus(url, CacheItem.CacheStatus.NONE);

                    notify = true;
                  }
                }

                CacheItem.CacheStatus status = cacheItem.status;
                // With download-on-queue enabled, a QUEUED item starts downloading now if it is
                // cacheable and not live.
                if (queueing && (status == CacheItem.CacheStatus.QUEUED) )
                {
                  if (audioItem.isCacheable() && !audioItem.trackType.isLive())
                    activity.cacheService.startDownload(audioItem.uri);
                }
                else if ( (status == CacheItem.CacheStatus.PLAYING) || (status == CacheItem.CacheStatus.STREAMING))
                {
                  // A PLAYING or STREAMING status left on a track that is not the service's
                  // current one on this playlist becomes STOPPED.
                  if (!samePlaylist || !isCurrent)
                  {
                    activity.cacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
                    notify = true;
                  }
                }
              }

              // The current track's status then follows the service: STREAMING or PLAYING while it
              // plays, PAUSED while paused, and unchanged from above when stopped. Example: a
              // track marked PLAYING that the service now streams becomes STREAMING.
              if (samePlaylist && isCurrent)
              {
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming())
                    activity.cacheService.setStatus(url, CacheItem.CacheStatus.STREAMING);
                  else
                    activity.cacheService.setStatus(url, CacheItem.CacheStatus.PLAYING);
                  notify = true;
                }
                else if (activity.audioService.isPaused())
                {
                  activity.cacheService.setStatus(url, CacheItem.CacheStatus.PAUSED);
                  notify = true;
                }
              }
            }
          }
        }
        else
        {
          // Without a player service only the file checks run; playback statuses stay as they are.
          int size = activity.playlist.size();
          for (int i = 0; i < size; i++)
          {
            if (isCancelled())
              break;

            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null)
            {
              String url = audioItem.uri;

              if (activity.cacheService.isKnown(url))
              {
                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                if (cacheItem.cached)
                {
                  boolean isCached = caching && activity.isCachedFileAvailable(cacheItem.fileName);
                  if (! isCached)
                  {
                    activity.cacheService.setCachedFlag(url, false);
                    notify = true;
                  }
                }
                else
                {
                  if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                  {
                    boolean isCached = caching && activity.isCachedFileAvailable(cacheItem.fileName);
                    if (isCached)
                      activity.cacheService.setCachedFlag(url, true);
                    else
                      activity.cacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                    notify = true;
                  }
                }
              }
            }
          }
        }
      }

      return notify;
    }

    @Override
    protected void onPostExecute(Boolean notify)
    {
      // Redraws the whole list once, and only when the pass changed a record and was not
      // cancelled.
      if ( !isCancelled() && notify)
      {
        if (activity.recyclerView != null)
        {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
      }
    }

    /**
     * Nothing to undo on cancel; AsyncTask calls this instead of onPostExecute, so no redraw
     * happens.
     */
    @Override
    protected void onCancelled()
    {
    }
  }


  /**
   * Shuffles the local list, and the service list only when hasSameOrder says it differs. The
   * mode is then stored under PLAYLIST_MODE as the enum name. Renaming a ShuffleMode constant
   * makes getShuffleMode throw on the stored value.
   */
  private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, String userMessage)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = shuffleMode;
      // Only switching to SHUFFLE reorders the list; SEQUENTIAL just records the mode and keeps
      // the current order.
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
        playlist.shuffle();
    }

    Playlist serviceList = null;
    if (audioService != null)
      serviceList = audioService.getPlaylist();
    if (serviceList != null)
    {
      serviceList.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
      {
        // The local list was just shuffled; when hasSameOrder reports that the service list
        // already matches it, the service list is not shuffled again, so both keep one order.
        boolean same = (playlist != null) && serviceList.hasSameOrder(playlist);
        if (!same)
          serviceList.shuffle();
      }
    }

    updateShuffleIndicator(shuffleMode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        // commit writes at once, so getShuffleMode reads the new mode on its next call.
        editor.commit();
      }
    }

    if ( (userMessage != null) && (userMessage.length() > 0) )
      showToast(userMessage);
  }

  /**
   * SHUFFLE keeps the current drawable and tints it accentColor; SEQUENTIAL and any other mode put
   * back the shuffle drawable tinted iconColor. A missing indicator view is skipped.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
  {
    ImageButton shuffle = ((ImageButton)findViewById(R.id.indicator_shuffle));
    if (shuffle != null)
    {
      int fillColor;

      switch (shuffleMode)
      {
        case SEQUENTIAL:
        {
          shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          fillColor = iconColor;
          break;
        }

        case SHUFFLE:
        {
          fillColor = accentColor;
          break;
        }

        default:
        {
          fillColor = iconColor;
          shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        }
      }

      shuffle.setColorFilter(fillColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies the mode to the service and to the local list, repaints the indicator, stores the enum
   * name under REPEAT_MODE for getRepeatMode, then shows the optional message.
   */
  private void setRepeatMode(final Playlist.RepeatMode repeatMode, String userMessage)
  {
    if (audioService != null)
      audioService.setRepeatMode(repeatMode);

    if (playlist != null)
      playlist.repeatMode = repeatMode;

    updateRepeatIndicator(repeatMode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if ( (userMessage != null) && (userMessage.length() > 0) )
      showToast(userMessage);
  }

  /**
   * ONE_TRACK switches to the repeat-one drawable, while OFF and ALL_TRACKS use the plain one. OFF
   * ends up tinted iconColor and the other two accentColor, because the color filter set after the
   * switch decides the final tint.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
  {
    ImageView repeat = ((ImageView) findViewById(R.id.indicator_repeat));
    if (repeat != null)
    {
      int fillColor;

      switch (repeatMode)
      {
        case OFF:
        {
          repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          fillColor = iconColor;
          break;
        }

        case ONE_TRACK:
        {
          repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          fillColor = accentColor;
          break;
        }

        case ALL_TRACKS:
        {
          repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          fillColor = accentColor;
          break;
        }

        default:
        {
          fillColor = iconColor;
          repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        }
      }

      repeat.setColorFilter(fillColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * The positive and negative buttons share okListener, which tells them apart by its which
   * argument; Back or an outside tap goes to cancelListener.
   */
  private void showPermissionDialog(String rationale, DialogInterface.OnClickListener okListener,
    DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this).setMessage(rationale)
      .setPositiveButton(android.R.string.ok, okListener)
      .setNegativeButton(android.R.string.cancel, okListener)
      .setOnCancelListener(cancelListener)
      .create().show();
  }


  /**
   * Pause shows only while isPlaying is true and the service is on this playlist; exactly one of
   * the two buttons is visible.
   */
  private void updatePlayPauseButtons(boolean isPlaying)
  {
    // Example: audio playing from another playlist gives showPause false, so the play button stays
    // visible here.
    boolean showPause = isPlaying && isPlayingCurrentPlaylist();

    if (playButton == null)
      playButton = ((ImageButton) findViewById(R.id.play));

    if (playButton != null)
    {
      if (showPause)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    }
    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null)
    {
      if (showPause)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * First step for context-menu groups 1 to 3 when canWriteSettings is false: a dialog explains
   * the need, then OK opens the system write-settings screen for this app under request code 50.
   * onActivityResult checks again and continues with the stored code and position.
   */
  private void requestSettingsPermission(int requestCode, int position)
  {
    pendingRequestCode = requestCode;
    pendingPosition = position;

    showPermissionDialog(getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          switch (which)
          {
            case DialogInterface.BUTTON_POSITIVE:
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              intent.setData(Uri.parse("package:com.mivorio.dev822360.app1056216"));
              startActivityForResult(intent, 50);
              break;

            case DialogInterface.BUTTON_NEGATIVE:
            default:
              pendingRequestCode = -1;
              pendingPosition = -1;
              break;
          }
        }
      }, new DialogInterface.OnCancelListener()
      {
        @Override
        public void onCancel(DialogInterface dialog)
        {
          pendingRequestCode = -1;
          pendingPosition = -1;
        }
      });
  }

  /**
   * Hands a freshly loaded or expanded playlist to the service. When the service holds a different
   * object, this goes on only if it is the same playlist, and the current track is carried over:
   * the service's index if it still points at the service's current item, else a lookup of that
   * item in the new list, first by item and then by URI. Example: service index 4 holding some
   * other item, with the current item at index 6 of the new list, sets index 6.
   */
  private void updateServicePlaylist(Playlist newPlaylist)
  {
    if ( (audioService != null) && (newPlaylist != null) )
    {
      Playlist serviceList = audioService.getPlaylist();
      if (serviceList != null)
      {
        if (! serviceList.isIdenticalTo(playlist))
        {
          // A different playlist in the service is left alone, and the new list is not handed
          // over.
          if (! serviceList.isSamePlaylist(newPlaylist))
            return;

          int trackIndex = serviceList.getCurrentIndex();
          if ( (trackIndex == -1) ||
            !AudioItem.areSame(serviceList.getItem(trackIndex), audioService.getCurrentItem()))
          {
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null)
            {
              trackIndex = newPlaylist.indexOf(audioItem);
              if (trackIndex == -1)
                trackIndex = newPlaylist.indexOf(audioItem.uri);
            }
            else
              trackIndex = -1;
          }

          if (newPlaylist.isValidIndex(trackIndex))
            newPlaylist.setCurrentIndex(trackIndex);
        }
        // This also runs when the two objects are identical, so the player state is copied in
        // either case.
        newPlaylist.playerState = audioService.getState();
      }

      audioService.setPlaylist(newPlaylist);
      audioService.resumePosition = 0;
    }
  }

  /**
   * Null or empty text shows nothing. The single Toast gets new text on each call, so a new
   * message replaces one still on screen instead of waiting behind it.
   */
  private void showToast(String text)
  {
    if ( (text != null) && (text.length() > 0) )
    {
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

      if (toast != null)
      {
        toast.setText(text);
        toast.show();
      }
    }
  }


  /**
   * A themeColor of -1 means take the accent from the toolbar theme's text color; if no toolbar
   * theme resolves, accentColor keeps its current value. iconColor starts as the accent and
   * becomes the theme's secondary text color when a toolbar theme exists. Transport buttons and
   * texts get accentColor; the shuffle and repeat indicators get iconColor.
   */
  private void applyToolbarTheme(int themeColor)
  {
    if (themeColor == -1)
    {
      int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0)
      {
        themeColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
        accentColor = themeColor;
      }

    }
    else
      accentColor = themeColor;
    iconColor = accentColor;
    int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0)
      iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), accentColor);


    ImageView icon = ((ImageView)findViewById(R.id.play));
    if (icon != null)
      icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    icon = ((ImageView)findViewById(R.id.pause));
    if (icon != null)
      icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

    TextView text = (TextView)findViewById(R.id.track_title);
    if (text != null)
      text.setTextColor(accentColor);

    text = (TextView)findViewById(R.id.time_current);
    if (text != null)
      text.setTextColor(accentColor);

    icon = (ImageView)findViewById(R.id.prev);
    if (icon != null)
      icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    icon = (ImageView)findViewById(R.id.next);
    if (icon != null)
      icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    icon = (ImageView)findViewById(R.id.indicator_shuffle);
    if (icon != null)
      icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    icon = (ImageView)findViewById(R.id.indicator_repeat);
    if (icon != null)
      icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

    text = (TextView)findViewById(R.id.time_total);
    if (text != null)
      text.setTextColor(accentColor);
  }

  /**
   * Last step of setting a sound. It needs mounted external storage, a playlist, a valid position
   * and a track that is not live, and a ringtone also needs telephony; each failure ends in a
   * toast. SetRingtoneService does the work with the item, the playlist folder and the type, and
   * its result comes back as a broadcast to SetRingtoneReceiver.
   */
  private void setRingtone(int position, int ringtoneType)
  {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
    {
      if (playlist != null)
      {
        AudioItem audioItem = null;
        if (playlist.isValidIndex(position))
          audioItem = playlist.getItem(position);

        if (audioItem != null)
        {
          if (audioItem.trackType.isLive())
          {
            // getRingtoneTypeName throws for unknown types, so ringtoneType must be one of the
            // three RingtoneManager types this class passes.
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
              Toast.LENGTH_LONG).show();
            return;
          }
          else
          {
            boolean isPhone = isPhoneAvailable();
            if (!isPhone && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
            {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
              return;
            }
          }

          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.mivorio.dev822360.app1056216.SetRingtoneService.AUDIO_ITEM", audioItem);
          intent.putExtra("com.mivorio.dev822360.app1056216.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.mivorio.dev822360.app1056216.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(intent);
        }
        else
          Toast.makeText(this, R.string.error_could_not_get_selected_item,
            Toast.LENGTH_LONG).show();
      }
      else
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
        Toast.LENGTH_LONG).show();
  }

  /**
   * Looks the view up on first use and caches it; onStop does not clear this one.
   */
  private void setTotalTimeText(String total)
  {
    if (totalTimeView == null)
      totalTimeView = (TextView)findViewById(R.id.time_total);
    if (totalTimeView != null)
      totalTimeView.setText(total);
  }

  /**
   * Makes index current in the local list, reads the item from the adapter and, when both the item
   * and the service exist, hands the playlist to the service and sends a play intent for that
   * index. Nothing is sent without a service, or for an index the adapter has no item for.
   * recyclerView must already be set by onCreate.
   */
  private void playTrack(int index)
  {
    if (playlist != null)
      playlist.setCurrentIndex(index);

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem audioItem = null;
    if (adapter != null)
      audioItem = (AudioItem) adapter.getItem(index);

    if ( (audioItem != null) && (audioService != null) )
    {
      audioService.setPlaylist(playlist);
      audioService.resumePosition = 0;
      audioService.setAutoResume(false);

      Intent intent = new Intent(audioService.getPlayAction(), null, this,
        audioService.getClass());
      intent.putExtra("com.mivorio.dev822360.app1056216.extra.TRACK_INDEX", index);
      startService(intent);
      // Cleared so the next setTrackTitle looks the view up again.
      trackTitleView = null;

      // The play intent is also used as the bind intent when no binding exists yet.
      if (! serviceBound)
      {
        bindPending = true;
        bindService(intent, playerConnection, BIND_AUTO_CREATE);
      }
      else
        updateUi();
    }
  }

  /**
   * Cached lookup as in setTotalTimeText; the seek listener also calls this while the user drags.
   */
  private void setCurrentTimeText(String current)
  {
    if (currentTimeView == null)
      currentTimeView = (TextView)findViewById(R.id.time_current);
    if (currentTimeView != null)
      currentTimeView.setText(current);
  }

  /**
   * Returns "audio_event".
   */
  private static String getEventName()
  {
    String subType = "Audio".toLowerCase();
    return subType + "_event";
  }

  /**
   * Maps the three RingtoneManager types to their label strings for toasts; any other value throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeName(int ringtoneType)
  {
    int labelResource;

    switch (ringtoneType)
    {
      case RingtoneManager.TYPE_RINGTONE:
        labelResource = R.string.ringtone;
        break;

      case RingtoneManager.TYPE_NOTIFICATION:
        labelResource = R.string.notification_sound;
        break;

      case RingtoneManager.TYPE_ALARM:
        labelResource = R.string.alarm_sound;
        break;

      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    return getString(labelResource);
  }

  /**
   * statusText is recorded even when the view is missing, so saved state and the no_track checks
   * still see the latest text.
   */
  private void setTrackTitle(String trackTitle)
  {
    statusText = trackTitle;
    if (trackTitleView == null)
      trackTitleView = ((TextView) findViewById(R.id.track_title));
    if (trackTitleView != null)
      trackTitleView.setText(trackTitle);
  }

  //----------------------------------------------------------------------------- Commands
  private void expandPlaylist()
  {
    // Asks the playlist manager to rebuild the playlist from the four track resource arrays and
    // save it to the JSON file afterwards. The list settings, with the stored shuffle and repeat
    // modes, go through the static setPlaylist before the service starts. The refresh spinner
    // starts here and stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
    Intent intent = new Intent("com.mivorio.dev822360.app1056216.Audio612877.PlaylistManager.action.EXPAND", null,
      getApplicationContext(), Audio612877_PlaylistManager.class);

    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.name = "Audio612877/playlist_1056216_822360_612877";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.id = getClass().getName();
    
    Audio612877_PlaylistManager.setPlaylist(builder.build());
    intent.putExtra("com.mivorio.dev822360.app1056216.PlaylistManager.extra.FILES_RES_ID", R.array.Audio612877_track_files);
    intent.putExtra("com.mivorio.dev822360.app1056216.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio612877_track_titles);
    intent.putExtra("com.mivorio.dev822360.app1056216.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
      R.array.Audio612877_track_descriptions);
    intent.putExtra("com.mivorio.dev822360.app1056216.PlaylistManager.extra.TRACK_TYPES_RES_ID",
      R.array.Audio612877_track_types);
    intent.putExtra("com.mivorio.dev822360.app1056216.PlaylistManager.extra.FILENAME", "Audio612877_playlist.json");
    intent.putExtra("com.mivorio.dev822360.app1056216.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    updateRefreshProgress();
  }

  private void refreshPlaylistView()
  {
    // Refresh the Playlist View
    if (recyclerView == null)
      return;

    // The adapter is created once; later calls only give it the current playlist.
    if (recyclerView.getAdapter() == null)
      recyclerView.setAdapter(
        new PlaylistAdapter(
          this, // context
          this, // item click listener
          this, // context menu listener
          playlist,
          R.layout.audio_list_row_audio612877
        ));
    else
    {
      PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
      if (adapter != null)
        adapter.setPlaylist(playlist);
    }

    // listIndex is the first fully visible row, written by savePlaylistState in onPause and before
    // a refresh; when it is missing the list scrolls to row 0.
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null)
    {
      final int index = prefs.getInt("listIndex", 0);
      if (layoutManager != null)
        layoutManager.scrollToPosition(index);
    }

    // Auto-play starts only when the service is stopped, or paused on another playlist, so audio
    // that is playing is not cut off; the request is used up either way.
    if ((playlist != null) && (audioService != null))
    {
      if (autoPlayTrack >= 0)
      {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if ( audioService.isStopped() ||
          (audioService.isPaused() && !samePlaylist) )
          playTrack(autoPlayTrack);
        autoPlayTrack = -1;
        pendingRefresh = false;
      }
      else if (pendingRefresh)
      {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() ||
          (audioService.isPaused() && !samePlaylist) )
          playTrack(0);
        pendingRefresh = false;
      }
    }

  }


  /**
   * Named preference file for the shuffle and repeat settings; the list position uses the
   * activity's own getPreferences file instead.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.mivorio.dev822360.app1056216.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Reads REPEAT_MODE, with OFF as the default. valueOf throws on a name that is not a RepeatMode
   * constant, so the fallback chain below runs only when getPrefs returns null.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode result = null;
    String stored = null;


    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      String defaultMode = Playlist.RepeatMode.OFF.name();
      stored = prefs.getString("REPEAT_MODE", defaultMode);
      result = Playlist.RepeatMode.valueOf(stored);
    }

    if (result == null)
    {
      if (playlist != null)
        result = playlist.repeatMode;
      else if (audioService != null)
        result = audioService.getRepeatMode();
      else
        result = Playlist.RepeatMode.OFF;
    }

    return result;
  }

  /**
   * Same scheme as getRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as the default.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode result = null;

    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      String defaultMode = Playlist.ShuffleMode.SEQUENTIAL.name();
      String stored = prefs.getString("PLAYLIST_MODE", defaultMode);
      result = Playlist.ShuffleMode.valueOf(stored);
    }

    if (result == null)
    {
      if (playlist != null)
        result = playlist.shuffleMode;
      else if (audioService != null)
        result = audioService.getShuffleMode();
      else
        result = Playlist.ShuffleMode.SEQUENTIAL;
    }

    return result;
  }

  /**
   * Stores the first fully visible row (0 when there is none), plus the playlist's player state
   * name and current index, with commit.
   */
  private void savePlaylistState()
  {
    // Save current list position
    if (layoutManager != null)
    {
      int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisibleItem == RecyclerView.NO_POSITION)
        firstVisibleItem = 0;

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", firstVisibleItem);
          if (playlist != null)
          {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }


  /**
   * True when the bound service holds the same playlist as this screen, whether it plays, pauses
   * or is stopped.
   */
  private boolean isPlayingCurrentPlaylist()
  {
    return (audioService != null) &&
      (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
  }


  /**
   * Before Android M, writing system settings needs no runtime grant, so the result stays true.
   */
  private boolean canWriteSettings()
  {
    boolean result = true;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      result = Settings.System.canWrite(this);

    return result;
  }


  /**
   * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE means there is none.
   */
  private boolean isPhoneAvailable()
  {
    TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    boolean result = (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    return result;
  }


  private void updateRefreshProgress()
  {
    // Without a menu item yet, remember to start once it exists
    boolean pending = true;

    // The progress layout as action view shows a spinner; with no item yet, refreshAnimating stays
    // true so onCreateOptionsMenu starts it later.
    if (refreshItem != null)
    {
      MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
      pending = false;
    }
    refreshAnimating = pending;
  }

  /**
   * Clearing the action view removes the spinner.
   */
  private void stopRefreshProgress()
  {
    if (refreshItem != null)
      MenuItemCompat.setActionView(refreshItem, (View) null);
    refreshAnimating = false;
  }
  //----------------------------------------------------------------------------- Callbacks and listeners

  private void updateUi()
  {
    // Looked up on each call since onStop clears it. Without a service on this playlist the
    // controls go back to an idle state and the list redraws.
    seekBar = (SeekBar) findViewById(R.id.seekbar);

    if (seekBar != null)
    {
      if (audioService == null || ! isPlayingCurrentPlaylist())
      {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);

        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));

        stopBlinking();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
        return;
      }

      seekBar.setEnabled(true);
      boolean hasTrack = audioService.hasTrack();
      if (hasTrack)
      {
        seekBar.setMax(audioService.getDuration());

        // The title comes from the service only when none is shown yet, so text set by a broadcast
        // is not overwritten.
        if ( (trackTitleView == null)
          || (statusText == null )
          || statusText.equals(getString(R.string.no_track)) )
          setTrackTitle(audioService.getNowPlayingText());

        int progress = 0;
        final int current = audioService.getPosition();
        String timeText;
        if (current != -1)
        {
          progress = current;
          seekBar.setProgress(progress);
          timeText = TimeFormatter.format(current);
        }
        else
        {
          seekBar.setProgress(progress);
          timeText = "0:00";
        }
        setCurrentTimeText(timeText);

        final int total = audioService.getDuration();
        timeText = "0:00";
        if (total != -1)
          timeText = TimeFormatter.format(total);
        setTotalTimeText(timeText);

        // Starts the once-a-second progress loop described at progressUpdater.
        if (audioService.isPlaying())
          seekBar.postDelayed(progressUpdater, 1000);
      }
      else
        seekBar.setProgress(0);

      // The listener is replaced on each call. User drags seek only when the service is on this
      // playlist, but the time text follows the thumb either way.
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
      {
        @Override
        public void onStopTrackingTouch(SeekBar bar)
        {
        }

        @Override
        public void onStartTrackingTouch(SeekBar bar)
        {
        }

        @Override
        public void onProgressChanged(SeekBar bar, int position, boolean fromUser)
        {
          if (fromUser && (audioService != null) )
          {
            if (isPlayingCurrentPlaylist())
              audioService.seekTo(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
        }
      });

      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * Hands the current playlist to the manager through the static setPlaylist before starting the
   * SAVE action, so the manager can find it when it runs.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev822360.app1056216.Audio612877.PlaylistManager.action.SAVE", null, this,
      Audio612877_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev822360.app1056216.PlaylistManager.extra.FILENAME", "Audio612877_playlist.json");
    Audio612877_PlaylistManager.setPlaylist(playlist);
    startService(intent);
  }

  /**
   * Needs both the blinker and the time view; the time is made visible so it does not stay hidden
   * mid-blink.
   */
  void stopBlinking()
  {
    if ( (blinker != null) && (currentTimeView != null) )
    {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  //=========================================================================================
  // PlaylistAdapter.ItemClickListener
  //=========================================================================================
  @Override
  public void onItemClick(int position)
  {
    // Negative positions, such as a row with no position, are ignored.
    if (position < 0)
      return;
    playTrack(position);

    String eventName = getEventName();
    String activityTitle = getActivityTitleForAnalytics();
  }

  //=========================================================================================
  // PlaylistAdapter.ContextMenuListener
  //=========================================================================================

  @Override
  public void onCreateContextMenu(ContextMenu menu, int position)
  {
    // Each entry uses the row position as its item id and an action code as its group id, and
    // onContextItemSelected switches on both. Nothing is added for a position outside the
    // playlist.
    if ( (playlist != null) && playlist.isValidIndex(position) )
    {
      AudioItem audioItem = playlist.getItem(position);
      if (audioItem != null)
      {
        menu.setHeaderTitle(audioItem.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
        menu.setHeaderTitle(R.string.audio_context_menu_title);

      // The ringtone entry needs telephony, the same check setRingtone makes.
      if (ringtoneEnabled && isPhoneAvailable())
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      if (notificationEnabled)
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      if (alarmEnabled)
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      if (shareEnabled)
        menu.add(4, position, 0, R.string.audio_context_menu_share);

      // Groups 11 to 19: the download cache and playback entries, where their handlers act.
      if ( (audioItem != null) && audioItem.isCacheable() && !audioItem.trackType.isLive())
      {
        menu.add(11, position, 0, R.string.audio_context_menu_cache);
        menu.add(12, position, 0, R.string.audio_context_menu_download);
      }
      // Without a bound cache service or an item the status counts as NONE, so no cancel entry
      // appears.
      CacheItem.CacheStatus cacheStatus = (cacheService != null) && (audioItem != null) ?
        cacheService.getCacheItem(audioItem.uri).status : CacheItem.CacheStatus.NONE;
      if ( (cacheStatus == CacheItem.CacheStatus.QUEUED) || (cacheStatus == CacheItem.CacheStatus.DOWNLOADING) )
        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
      menu.add(14, position, 0, R.string.audio_context_menu_play);
      // Pause, stop and restart appear only for the current track of the playlist the service
      // holds.
      if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position))
      {
        menu.add(16, position, 0, R.string.audio_context_menu_pause);
        menu.add(17, position, 0, R.string.audio_context_menu_stop);
        menu.add(18, position, 0, R.string.audio_context_menu_restart);
      }
      if ( (cacheService != null) && (audioItem != null) && cacheService.isCached(audioItem.uri))
        menu.add(19, position, 0, R.string.audio_context_menu_delete_cache);
    }
  }

  //=========================================================================================
  // Activity overrides
  //=========================================================================================
  @Override
  protected String getActivityTitleForAnalytics()
  {
    // The activity title string also serves as the analytics label.
    return getString(R.string.Audio612877_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    // Parent class names come from the activity_000_classes string array.
    return getResources().getStringArray(R.array.activity_000_classes);
  }


  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  /**
   * Delegates to the shared ParentChecker.
   */
  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }


  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Code 50 is the write-settings screen opened by requestSettingsPermission. The result code is
    // ignored and the grant is checked again; if granted and an action is pending, the storage
    // permission step follows.
    if (requestCode == 50)
    {
      boolean granted = canWriteSettings();
      if (! granted)
      {
        // Clear pending
        pendingRequestCode = -1;
        pendingPosition = -1;
      }
      else
      {
        if ( (pendingRequestCode != -1) && (pendingPosition != -1) )
          setSoundWithPermission(pendingRequestCode, pendingPosition);
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Handles the transport and mode buttons. Play, pause and stop go to the service as intents;
   * prev and next go to the service only when it holds this playlist, and otherwise just move the
   * local cursor and redraw the list.
   */
  @Override
  public void onClick(View v)
  {
    if (v != null)
    {
      switch (v.getId())
      {
        case R.id.play:
        {
          if (audioService != null)
          {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
              audioService.getClass());
            // Without a playlist the play request uses index 0.
            int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
            intent.putExtra("com.mivorio.dev822360.app1056216.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev822360.app1056216.extra.PLAYER_TYPE", 0);
            startService(intent);

            String eventName = getEventName();
            String activityTitle = getActivityTitleForAnalytics();
          }
          break;
        }

        case R.id.pause:
        {
          if (audioService != null)
          {
            Intent intent = new Intent(audioService.getPauseAction(), null, this,
              audioService.getClass());
            startService(intent);
          }
          break;
        }

        case R.id.stop:
        {
          if (audioService != null)
          {
            Intent intent = new Intent(audioService.getStopAction(), null, this,
              audioService.getClass());
            startService(intent);
          }
          break;
        }

        case R.id.prev:
        {
          if (isPlayingCurrentPlaylist())
          {
            Intent intent = new Intent(audioService.getPreviousAction(), null, this,
              audioService.getClass());
            startService(intent);
          }
          else
          {
            if (playlist != null)
            {
              playlist.previous();
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null)
                adapter.notifyDataSetChanged();
            }
            else
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          break;
        }

        case R.id.next:
        {
          if (isPlayingCurrentPlaylist())
          {
            Intent intent = new Intent(audioService.getNextAction(), null, this,
              audioService.getClass());
            startService(intent);
          }
          else
          {
            if (playlist != null)
            {
              playlist.advance(Playlist.AdvanceReason.MANUAL);
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null)
                adapter.notifyDataSetChanged();
            }
            else
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          break;
        }

        case R.id.indicator_shuffle:
        {
          // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
          Playlist.ShuffleMode currentMode = getShuffleMode();
          String messageText;

          switch (currentMode)
          {
            case SEQUENTIAL:
              currentMode = Playlist.ShuffleMode.SHUFFLE;
              messageText = getString(R.string.audio_shuffle_is_on);
              break;

            case SHUFFLE:
            default:
              currentMode = Playlist.ShuffleMode.SEQUENTIAL;
              messageText = getString(R.string.audio_shuffle_is_off);
              break;

          }

          setPlaylistMode(currentMode, messageText);
          break;
        }

        case R.id.indicator_repeat:
        {
          // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; an unknown mode returns with
          // nothing changed.
          Playlist.RepeatMode repeatMode = getRepeatMode();
          String messageText;
          switch (repeatMode)
          {
            case OFF:
              repeatMode = Playlist.RepeatMode.ONE_TRACK;
              messageText = getString(R.string.repeating_current_song);
              break;

            case ONE_TRACK:
              repeatMode = Playlist.RepeatMode.ALL_TRACKS;
              messageText = getString(R.string.repeating_all_songs);
              break;

            case ALL_TRACKS:
              repeatMode = Playlist.RepeatMode.OFF;
              messageText = getString(R.string.repeat_is_off);
              break;

            default:
              return;
          }

          setRepeatMode(repeatMode, messageText);
          break;
        }
      }
    }
  }

  /**
   * Dispatches on the group id set in onCreateContextMenu, with the item id as the playlist
   * position. Handled groups return true even when a precondition fails and nothing happens;
   * unknown groups and item id -1 go to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    boolean result = true;

    int index = item.getItemId();
    if (index != -1)
    {
      int category = item.getGroupId();
      switch (category)
      {
        // Sound groups 1 to 3: without write-settings permission the settings screen comes first,
        // else the storage permission step runs at once.
        case 1:
          if (ringtoneEnabled)
          {
            boolean granted = canWriteSettings();
            if (! granted)
            {
              requestSettingsPermission(1, index);
            }
            else
              setSoundWithPermission(1, index);
          }
          break;

        case 2:
          if (notificationEnabled)
          {
            boolean granted = canWriteSettings();
            if (! granted)
            {
              requestSettingsPermission(2, index);
            }
            else
              setSoundWithPermission(2, index);
          }
          break;

        case 3:
          if (alarmEnabled)
          {
            boolean granted = canWriteSettings();
            if (! granted)
            {
              requestSettingsPermission(3, index);
            }
            else
              setSoundWithPermission(3, index);
          }
          break;

        case 4:
          if (shareEnabled)
          {
            Intent sendIntent = null;
            if (playlist != null)
            {
              AudioItem audioItem = playlist.getItem(index);
              if (audioItem != null)
              {
                // An empty text from buildListeningText falls back to the listening_to line with
                // the app name.
                String nowPlayingText = buildListeningText(audioItem);
                if (nowPlayingText.length() == 0)
                  nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appAccentColor));

                sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
              }
              else
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
            }
            else
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

            if (sendIntent != null)
              startActivity(sendIntent);
          }
          break;

        case 6:
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null)
            {
              boolean live = audioItem.trackType.isLive();
              // The progress dialog's onPrepareDialog starts the fetch for trackInfoItem.
              trackInfoItem = audioItem;

              showDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
          break;


        case 11:  // Download and play
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(index);
            if ( (audioItem != null) && audioItem.isCacheable() && !audioItem.trackType.isLive())
            {
              // Request codes come from IdGenerator so each PendingIntent stays distinct; the
              // system reuses PendingIntents with the same code and equal intents.
              int requestCode = IdGenerator.next();
              Playlist currentPlaylist = playlist;

              String title = audioItem.title;
              // The play request is wrapped in a PendingIntent for the cache service to fire after
              // the download. It carries the track index, playlist id, manager action prefix,
              // optional title, and a second PendingIntent that reloads the playlist file.
              Intent startServiceIntent = new Intent("com.mivorio.dev822360.app1056216.audio.action.PLAY", null, this,
                AudioService.class);
              startServiceIntent.putExtra("com.mivorio.dev822360.app1056216.extra.TRACK_INDEX", index);
              startServiceIntent.putExtra("com.mivorio.dev822360.app1056216.extra.PLAYER_TYPE", 0);
              if (currentPlaylist != null)
                startServiceIntent.putExtra("com.mivorio.dev822360.app1056216.extra.PLAYLIST_ID",
                  currentPlaylist.id);
              startServiceIntent.putExtra("com.mivorio.dev822360.app1056216.extra.PLAYLIST_MANAGER_PREFIX",
                Audio612877_PlaylistManager.getActionPrefix());

              if ( (title != null) && !title.isEmpty() )
                startServiceIntent.putExtra("com.mivorio.dev822360.app1056216.extra.TITLE", title);
              Intent loadIntent = Audio612877_PlaylistManager.newLoadIntent(this,
                "Audio612877_playlist.json");
              PendingIntent loadPendingIntent = PendingIntent.getService(this,
                IdGenerator.next(), loadIntent, 0);
              startServiceIntent.putExtra("com.mivorio.dev822360.app1056216.extra.PLAYLIST_LOAD_INTENT",
                loadPendingIntent);

              PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                startServiceIntent, 0);
              if (pendingIntent != null)
              {
                // A bound cache service is called directly; otherwise the same request goes out as
                // a DOWNLOAD intent with AUTOPLAY true.
                if (cacheService != null)
                {
                  String url = audioItem.uri;
                  cacheService.download(url, false, true, pendingIntent);
                }
                else
                {
                  // Cache service not bound yet
                  Intent intent = new Intent("com.mivorio.dev822360.app1056216.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.mivorio.dev822360.app1056216.extra.FROM_URI", audioItem.uri);
                  intent.putExtra("com.mivorio.dev822360.app1056216.extra.AUTOPLAY", true);
                  intent.putExtra("com.mivorio.dev822360.app1056216.extra.AUTOPLAY_INTENT", pendingIntent);
                  startService(intent);
                }


                String eventName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();

              }
              else
                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                  Toast.LENGTH_LONG).show();
            }
          }
          break;


        case 12: // Download file:
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(index);
            if ( (audioItem != null) && audioItem.isCacheable() && !audioItem.trackType.isLive())
            {
              // Plain download without autoplay, again with an intent fallback when the cache
              // service is not bound.
              if (cacheService != null)
              {
                String url = audioItem.uri;
                cacheService.startDownload(url);
              }
              else
              {
                Intent startServiceIntent = new Intent("com.mivorio.dev822360.app1056216.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
                startServiceIntent.putExtra("com.mivorio.dev822360.app1056216.extra.FROM_URI", audioItem.uri);
                startServiceIntent.putExtra("com.mivorio.dev822360.app1056216.extra.AUTOPLAY", false);
                startService(startServiceIntent);
              }
            }
          }
          break;

        case 13:
          // Cancel download
          if ( (playlist != null) && (cacheService != null) )
          {
            // Cancelling needs the bound cache service; there is no intent fallback here.
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null)
              cacheService.cancelDownload(audioItem.uri);
          }
          break;

        // onCreateContextMenu never adds group 15, but it would take the play path too.
        case 14: // Play
        case 15: // Resume
          playTrack(index);

          String eventName = getEventName();
          String activityTitle = getActivityTitleForAnalytics();
          break;

        case 16: // Pause
          if ( (audioService != null) && (playlist != null) )
          {
            boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isCurrentTrack = isCurrentPlaylist && playlist.isCurrentIndex(index);

            // Pause and stop act only on the service's current track of this playlist, and clear
            // the resume position and auto-resume first.
            if (isCurrentTrack)
            {
              audioService.resumePosition = 0;
              audioService.setAutoResume(false);

              Intent intent = new Intent(audioService.getPauseAction(), null, this,
                audioService.getClass());
              startService(intent);
            }
          }
          break;

        case 17: // Stop
          if ( (audioService != null) && (playlist != null) )
          {
            boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isCurrentTrack = isCurrentPlaylist && playlist.isCurrentIndex(index);

            if (isCurrentTrack)
            {
              audioService.resumePosition = 0;
              audioService.setAutoResume(false);

              Intent intent = new Intent(audioService.getStopAction(), null, this,
                audioService.getClass());
              startService(intent);
            }
          }
          break;

        case 18: // Restart
          if ( (audioService != null) && (playlist != null) )
          {
            // Restart seeks the current track to 0 and, with a cache service, resets its stored
            // progress; for other tracks it only resets the stored progress.
            boolean toUpdateUI = false;

            boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isCurrentTrack = isCurrentPlaylist && playlist.isCurrentIndex(index);

            if (isCurrentTrack)
            {
              audioService.resumePosition = 0;
              audioService.setAutoResume(false);
              audioService.seekTo(0);

              if (cacheService != null)
              {
                String url = playlist.getUri(index);
                // Restart resets stored progress through setProgress even for tracks that are not
                // current, as long as the cache service is bound.
                cacheService.setProgress(url, 0);
              }
              toUpdateUI = true;
            }
            else if (cacheService != null)
            {
              String url = playlist.getUri(index);
              cacheService.setProgress(url, 0);
              toUpdateUI = true;
            }

            if (toUpdateUI)
            {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null)
                adapter.notifyDataSetChanged();
            }
          }
          break;

        case 19: // Delete file:
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null)
            {
              // Deletes the cached file, through a DELETE intent when the cache service is not
              // bound.
              if (cacheService != null)
              {
                String url = audioItem.uri;
                cacheService.deleteCachedFile(url);
              }
              else
              {
                Intent startServiceIntent = new Intent("com.mivorio.dev822360.app1056216.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
                startServiceIntent.putExtra("com.mivorio.dev822360.app1056216.extra.FROM_URI", audioItem.uri);
                startService(startServiceIntent);
              }
            }
          }
          break;

        default:
          return super.onContextItemSelected(item);
      }
    }
    else
      result = super.onContextItemSelected(item);

    return result;
  }

  /**
   * Builds the screen, restores dialog and menu state, then picks where the playlist comes from.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio612877_activity_title);

    // The controls layout is inflated into the stub, and with View.NO_ID the inflated view keeps
    // the id given in its own layout.
    ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
    if (viewStub != null)
    {
      viewStub.setLayoutResource(R.layout.music_controls);
      viewStub.setInflatedId(View.NO_ID);
      View inflated = viewStub.inflate();
      if (inflated == null)
        viewStub.setVisibility(View.GONE);
    }

    if (playButton == null)
      playButton = ((ImageButton)findViewById(R.id.play));
    if (playButton != null)
      playButton.setOnClickListener(this);
    if (pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setOnClickListener(this);

    ImageButton button = (ImageButton)findViewById(R.id.prev);
    if (button != null)
      button.setOnClickListener(this);
    button = (ImageButton)findViewById(R.id.next);
    if (button != null)
      button.setOnClickListener(this);
    button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null)
      button.setOnClickListener(this);
    button = (ImageButton)findViewById(R.id.indicator_repeat);
    if (button != null)
      button.setOnClickListener(this);

    // recyclerView must exist in audio_main; setHasFixedSize tells it that adapter changes do not
    // change its size.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // -1 means the app's accent color has not been resolved yet.
    if (appAccentColor == -1)
      appAccentColor = AppInfo.getAccentColor(this);

    // processingState marks that a track-info dialog was showing, or a fetch was pending, before
    // recreation.
    boolean processingState = false;
    if (savedInstanceState != null)
    {
      showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
      processingState = showingTrackInfo;
      lastHtml = savedInstanceState.getString(BUNDLE_LAST_HTML);
      trackInfoItem = savedInstanceState.getParcelable(BUNDLE_TRACK_INFO_ITEM);
      if (trackInfoItem != null)
        processingState = true;

      trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
      trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
      trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
      trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
      trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
      trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);

      statusText = savedInstanceState.getString(BUNDLE_TRACK_STATUS_TEXT);
      if (statusText != null)
        setTrackTitle(statusText);

      refreshAnimating = savedInstanceState.getBoolean(BUNDLE_REFRESH_ANIMATING);
      needRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
      playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
    }

    Intent intent = getIntent();
    if (intent != null)
    {
      // AutoPlayTrack, -1 when absent, is played once the service connects or the playlist view
      // refreshes.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    pendingRefresh = false;

    // With the manager idle, an expandable playlist is loaded from its saved file, with max age 0
    // when track info was in progress and 86400000 otherwise; a playlist that is not expandable is
    // built from resources right here and shown.
    if (! Audio612877_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistExpandable = (Playlist.isExpandable(this, R.array.Audio612877_track_types, R.array.Audio612877_track_files));

      if (playlistExpandable)
      {
        needRefreshAction = true;

        long maxAge = 86400000L;
        if (showingTrackInfo || processingState)
          maxAge = 0L;
        loadPlaylistIfStale(maxAge);
      }
      else
      {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio612877/playlist_1056216_822360_612877";

        Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Audio612877_track_files,
          R.array.Audio612877_track_titles, R.array.Audio612877_track_descriptions, R.array.Audio612877_track_types);
        resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        resourceBuilder.shuffleMode = getShuffleMode();
        resourceBuilder.repeatMode = getRepeatMode();
        resourceBuilder.id = getClass().getName();

        playlist = resourceBuilder.build();
        refreshPlaylistView();
      }
    }
    else
    {
      // With the manager busy, its broadcast delivers the playlist later. On a fresh start the
      // refresh action is kept for an expandable playlist, and an expansion still running shows
      // the spinner.
      if (savedInstanceState == null)
      {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio612877_track_types,
          R.array.Audio612877_track_files);
        needRefreshAction = playlistExpandable;
      }

      if (Audio612877_PlaylistManager.isExpanding(this))
      {
        updateRefreshProgress();  // Initial state, may not yet have an action item
      }
    }

    // The hardware volume keys adjust media volume on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Loads a content ad into contentAdLayout; onDelayedAdLoad does this again.
    LinearLayout adViewLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, adViewLayout);

    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null)
      displayRotation = display.getRotation();

    // -1 takes colors from the toolbar theme until onToolbarSwatchReady supplies real ones.
    applyToolbarTheme(-1);
  }

  //=========================================================================================
  // Dialog management
  //=========================================================================================
  static final int DIALOG_SHOW_TRACK_INFO = 2;
  /**
   * Ids for the managed dialogs: DIALOG_SHOW_TRACK_INFO above shows the metadata, this one the
   * spinner while it is fetched.
   */
  static final int DIALOG_GETTING_TRACK_INFO = 3;
  
  /**
   * Content view of the track-info dialog, kept so onPrepareDialog and onSaveInstanceState can
   * reach its fields and scroll position.
   */
  private View trackInfoView;
  
  /**
   * Builds each managed dialog once; onPrepareDialog fills it on every show.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    LayoutInflater factory;
    
    switch (id)
    {
      case DIALOG_SHOW_TRACK_INFO:
        factory = LayoutInflater.from(this);
        trackInfoView = factory.inflate(R.layout.audio_track_info, null);

        // OK and cancel both clear showingTrackInfo, so a recreation does not open the dialog
        // again.
        dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener()
          {
            @Override
            public void onCancel(DialogInterface dialog)
            {
              showingTrackInfo = false;
            }
          })
          .create();
        break;

      case DIALOG_GETTING_TRACK_INFO:
        ProgressDialog progress = new ProgressDialog(this);
        dialog = progress;
        if (progress != null)
        {
          String message = getString(R.string.getting_track_info);
          progress.setMessage(message);
          progress.setIndeterminate(true);
          // While a task runs, cancelling the spinner cancels the fetch and forgets the item;
          // removeDialog then discards the dialog instead of keeping it for reuse.
          progress.setOnCancelListener(new DialogInterface.OnCancelListener()
          {
            @Override
            public void onCancel(DialogInterface dialog)
            {
              if (infoTask != null)
              {
                infoTask.cancel(true);
                infoTask = null;
                trackInfoItem = null;
                removeDialog(DIALOG_GETTING_TRACK_INFO);
              }
            }
          });
        }
        break;

      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }


  //=========================================================================================
  // Options Menu
  //=========================================================================================
  private boolean shareMenuVisible = true;
  
  /**
   * Share is forced into the action bar with its icon while shareMenuVisible is true. Refresh
   * stays only while needRefreshAction is true, and then picks up a spinner that was requested
   * before the menu existed. The superclass overload gets the inflater and false.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareMenuVisible)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction)
    {
      refreshItem = menu.findItem(R.id.refresh);
      if (refreshAnimating)
        updateRefreshProgress();
    }
    else
    {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }


  /**
   * Loads the content ad again after the superclass's delayed-load handling.
   */
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();

    LinearLayout adViewLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, adViewLayout);
  }


  /**
   * Stops a running metadata fetch and drops the references to the item and the service.
   */
  @Override
  protected void onDestroy()
  {
    if (infoTask != null)
    {
      infoTask.cancel(true);
      infoTask = null;
    }
    trackInfoItem = null;

    audioService = null;

    super.onDestroy();
  }

  /**
   * Share builds its text from the service's now-playing text and URL when the service has a
   * track, else from the local current item, with the app name as fallback. Shuffle items, and
   * repeat items without a playlist, leave result false so the superclass also sees them.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean result = true;
    Playlist.ShuffleMode mode;

    switch (item.getItemId())
    {
      case R.id.share:
        String nowPlayingText = "";
        if ( (audioService != null) && audioService.hasTrack())
        {
          String trackTitle = audioService.getNowPlayingText();
          if ( (trackTitle != null) && (trackTitle.length() > 0) &&
            ! trackTitle.equals(getString(R.string.no_track)))
            nowPlayingText = getString(R.string.listening_to, trackTitle);
          AudioItem audioItem = audioService.getCurrentItem();
          if ( (audioItem != null) && audioItem.isShareable())
          {
            if (nowPlayingText.length() > 0)
              nowPlayingText += " ";
            nowPlayingText += audioItem.uri;
          }
        }
        else if ( (playlist != null) && (playlist.getCurrentIndex() != -1) )
        {
          AudioItem audioItem = playlist.getCurrentItem();
          nowPlayingText = buildListeningText(audioItem);
        }

        if (nowPlayingText.length() == 0)
          nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appAccentColor));

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
        startActivity(sendIntent);
        break;

      case R.id.refresh:
        // The scroll position is saved before the expansion replaces the list.
        savePlaylistState();
        expandPlaylist();

        String eventName = getEventName();
        String activityTitle = getActivityTitleForAnalytics();
        break;

      case R.id.goto_current_track:
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;

      case R.id.stop:
        if (audioService != null)
        {
          Intent intent = new Intent(audioService.getStopAction(), null, this,
            audioService.getClass());
          startService(intent);
        }
        break;

      case R.id.shuffle_mode_on:
        mode = Playlist.ShuffleMode.SHUFFLE;
        setPlaylistMode(mode, null);
        result = false;
        break;

      case R.id.shuffle_mode_off:
        mode = Playlist.ShuffleMode.SEQUENTIAL;
        setPlaylistMode(mode, null);
        result = false;
        break;

      case R.id.repeat_mode_off:
        if (playlist != null)
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        else
          result = false;
        break;

      case R.id.repeat_mode_single:
        if (playlist != null)
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        else
          result = false;
        break;

      case R.id.repeat_mode_all:
        if (playlist != null)
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        else
          result = false;
        break;

      default:
        result = false;
        break;
    }

    if (result == false)
      result = super.onOptionsItemSelected(item);
    
    return result;
  }

  /**
   * Saves the list position and player index each time the screen leaves the foreground.
   */
  @Override
  protected void onPause()
  {
    super.onPause();

    savePlaylistState();
    retainingInstance = false;
  }

  /**
   * Fills the track-info dialog from the trackInfo fields, hiding each optional section (artist,
   * album, year, stream, description) whose text is empty. For the progress dialog it starts the
   * fetch that matches trackInfoItem.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);

    if (id == DIALOG_SHOW_TRACK_INFO)
    {
      if (showingTrackInfo && (trackInfoView != null) )
      {
        // A null or empty title shows the track_has_no_title string.
        TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (text != null)
          text.setText( (trackInfoTitle == null) || (trackInfoTitle.length() == 0) ?
            getString(R.string.track_has_no_title) : trackInfoTitle);

        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        text = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
        {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (line != null)
            line.setVisibility(View.VISIBLE);
          if (text != null)
          {
            text.setText(trackInfoArtist);
            text.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (line != null)
            line.setVisibility(View.GONE);
          if (text != null)
            text.setVisibility(View.GONE);
        }

        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        text = (TextView) trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
        {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (line != null)
            line.setVisibility(View.VISIBLE);
          if (text != null)
          {
            text.setText(trackInfoAlbum);
            text.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (line != null)
            line.setVisibility(View.GONE);
          if (text != null)
            text.setVisibility(View.GONE);
        }

        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        text = (TextView) trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
        {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (line != null)
            line.setVisibility(View.VISIBLE);
          if (text != null)
          {
            text.setText(trackInfoYear);
            text.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (line != null)
            line.setVisibility(View.GONE);
          if (text != null)
            text.setVisibility(View.GONE);
        }

        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
        {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (line != null)
            line.setVisibility(View.VISIBLE);
          if (text != null)
          {
            text.setText(trackInfoShoutcast);
            text.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (line != null)
            line.setVisibility(View.GONE);
          if (text != null)
            text.setVisibility(View.GONE);
        }

        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        text = (TextView) trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
        {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (line != null)
            line.setVisibility(View.VISIBLE);
          if (text != null)
          {
            text.setText(trackInfoDescription);
            text.setVisibility(View.VISIBLE);

            final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null)
            {
              // The scroll is posted so it runs after the dialog's views are laid out, using the
              // offset saved in onSaveInstanceState or 0.
              scroller.post(new Runnable()
              {
                @Override
                public void run()
                {
                  scroller.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (line != null)
            line.setVisibility(View.GONE);
          if (text != null)
            text.setVisibility(View.GONE);
        }
      }
    }
    else if (id == DIALOG_GETTING_TRACK_INFO)
    {
      // A null item, as after a restore with no fetch pending, removes the spinner through a
      // posted call instead of fetching.
      final AudioItem thisItem = trackInfoItem;
      if (thisItem != null)
      {
        // Live items fetch the page only when its URL differs from lastHtml; otherwise the dialog
        // opens with empty stream info.
        if (thisItem.trackType.isLive())
        {
          if (isNewHtml(thisItem.uri))
          {
            trackInfoItem = thisItem;
            HtmlFetchTask.DocumentListener listener = new ScrapingListener(thisItem);
            HtmlFetchTask fetchTask = new HtmlFetchTask(listener);
            infoTask = fetchTask;
            fetchTask.execute(thisItem.uri);
          }
          else
            showTrackInfo(thisItem, ShoutcastInfo.empty());
          return;
        }

        trackInfoItem = thisItem;
        // Each of the three outcomes clears the task state and shows the dialog from thisItem.
        MetadataTask.Listener listener = new MetadataTask.Listener()
        {
          @Override
          public void onMetadataLoaded(AudioItem audioItem)
          {
            infoTask = null;
            trackInfoItem = null;
            showItemInfo(thisItem);
          }

          public void noMetadata(AudioItem audioItem)
          {
            infoTask = null;
            trackInfoItem = null;
            showItemInfo(thisItem);
          }

          public void onError(AudioItem audioItem, String errorMessage)
          {
            infoTask = null;
            trackInfoItem = null;
            showItemInfo(thisItem);
          }
        };

        if (thisItem.isAsset())
        {
          AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
          infoTask = assetTask;
          try
          {
            String url = thisItem.uri;
            // Asset items open their file descriptor below the playlist folder; for example folder
            // "music" and uri "a.mp3" give "music/a.mp3". An IOException shows the dialog from the
            // item's own fields.
            String folder = playlist != null ? playlist.folder : null;
            String path = (folder != null && ! "".equals(folder)) ? folder + "/" + url : url;
            assetTask.execute(getAssets().openFd(path));
          }
          catch (IOException e)
          {
            e.printStackTrace();
            infoTask = null;
            trackInfoItem = null;
            showItemInfo(thisItem);
          }
          return;
        }

        // Any other item has its metadata read over HTTP from its URI.
        HttpMetadataTask httpTask = new HttpMetadataTask(listener);
        infoTask = httpTask;
        httpTask.execute(thisItem.uri);
      }
      else
      {
        if (handler != null)
        {
          handler.post(new Runnable()
          {
            @Override
            public void run()
            {
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          });
        }
      }
    }
  }

  /**
   * Checks the shuffle and repeat radio items that match the stored modes, read again on each menu
   * preparation.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null)
    {
      SubMenu shuffleMenu = shuffleItem.getSubMenu();
      if (shuffleMenu != null)
      {
        int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
          R.id.shuffle_mode_off : R.id.shuffle_mode_on;

        MenuItem found = shuffleMenu.findItem(id);
        if (found != null)
          found.setChecked(true);
      }
    }

    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null)
    {
      SubMenu repeatMenu = repeatItem.getSubMenu();
      if (repeatMenu != null)
      {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int id = R.id.repeat_mode_off;

        switch (repeatMode)
        {
          case OFF: id = R.id.repeat_mode_off; break;
          case ONE_TRACK: id = R.id.repeat_mode_single; break;
          case ALL_TRACKS: id = R.id.repeat_mode_all; break;
        }

        MenuItem found = repeatMenu.findItem(id);
        if (found != null)
          found.setChecked(true);
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Receives the storage permission answer for codes 1 to 3 and, when it is granted, sets the
   * matching sound for pendingPosition. Pending state is cleared after every result, including
   * codes passed to the superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
      case 1: // Ringtone
        if (grantResults.length > 0 
          && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case 2: // Notification
        if (grantResults.length > 0 
          && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case 3: // Alarm
        if (grantResults.length > 0 
          && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    pendingRequestCode = -1;
    pendingPosition = -1;
  }

  /**
   * Only for expandable playlists: a manager status of EXPANDED starts a new expansion, SAVED
   * reloads the file with max age 86400000, and any other status does nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();

    if (playlistExpandable)
    {
      AdManager.onActivityRestart();

      PlaylistStatus status = Audio612877_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED)
        expandPlaylist();
      else
      {
        if (status == PlaylistStatus.SAVED)
        {
          long maxAge = 86400000L;
          loadPlaylistIfStale(maxAge);
        }
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  /**
   * Marks that a configuration change keeps the instance; onPause clears the mark.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Stores everything onCreate restores: the pending fetch item, the trackInfo texts, the menu
   * flags and the title text. The scroll offset is read from the dialog view only while the dialog
   * is showing.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    if (trackInfoItem != null)
      outState.putParcelable(BUNDLE_TRACK_INFO_ITEM, trackInfoItem);
    outState.putString(BUNDLE_LAST_HTML, lastHtml);

    outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);

    if (showingTrackInfo)
    {
      if (trackInfoView != null)
      {
        View view = trackInfoView.findViewById(R.id.scrollview);
        if (view != null)
        {
          trackInfoScrollY = view.getScrollY();
          outState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
        }
      }
    }

    outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
    outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
    outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
    outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
    outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

    outState.putBoolean(BUNDLE_REFRESH_ANIMATING, refreshAnimating);
    outState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefreshAction);
    outState.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

    outState.putString(BUNDLE_TRACK_STATUS_TEXT, statusText);
  }

  /**
   * Binds the player with a START intent unless a binding exists or is pending, binds the cache
   * service, registers the three local receivers and redraws; onStop undoes each step.
   */
  @Override
  protected void onStart()
  {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !bindPending)
    {
      bindPending = true;

      Intent intent = new Intent("com.mivorio.dev822360.app1056216.audio.action.START", null, this,
        AudioService.class);
      intent.putExtra("com.mivorio.dev822360.app1056216.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, BIND_AUTO_CREATE);
    }
    // bindService's return value is stored, so cacheBound is true as soon as binding starts,
    // before the connection callback.
    if (!cacheBound)
      cacheBound = bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class),
        cacheConnection, BIND_AUTO_CREATE);

    if (audioServiceReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev822360.app1056216.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.mivorio.dev822360.app1056216.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.mivorio.dev822360.app1056216.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.mivorio.dev822360.app1056216.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.mivorio.dev822360.app1056216.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
        localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
    }

    if (ringtoneReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev822360.app1056216.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.mivorio.dev822360.app1056216.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
        localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
    }

    if (playlistReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter(
        "com.mivorio.dev822360.app1056216.Audio612877.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.mivorio.dev822360.app1056216.Audio612877.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.mivorio.dev822360.app1056216.Audio612877.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.mivorio.dev822360.app1056216.Audio612877.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.mivorio.dev822360.app1056216.Audio612877.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
        localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
    }

    updateUi();
  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
   * cache pass, unbinds both services, unregisters the receivers and drops cached views.
   */
  @Override
  protected void onStop()
  {
    super.onStop();

    if (playlistExpandable && ! Audio612877_PlaylistManager.isSavingOrExpanding(this))
      savePlaylist();

    if (cacheTask != null)
    {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    if (cacheBound)
    {
      unbindService(cacheConnection);
      cacheBound = false;
    }

    if (serviceBound || bindPending)
    {
      // Both flags are reset so the next onStart binds again, also when the bind was still pending.
      unbindService(playerConnection);
      serviceBound = false;
      bindPending = false;
    }
    // The blinking starts again when onStart's bind connects to a paused service.
    stopBlinking();

    if (audioServiceReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (ringtoneReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Cached views are dropped so the next updateUi and setTrackTitle look them up again.
    trackTitleView = null;

    seekBar = null;
    stopRefreshProgress();
  }

  /**
   * A bgColor of -1 leaves the control bar color as it is; textColor goes to applyToolbarTheme,
   * where -1 means fall back to the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int bgColor, int textColor)
  {
    if (bgColor != -1)
    {
      toolbarColor = bgColor;

      LinearLayout music = ((LinearLayout)findViewById(R.id.music_controls));
      if (music != null)
        music.setBackgroundColor(toolbarColor);
    }

    applyToolbarTheme(textColor);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  /**
   * Picks the audio_main layout for the superclass to install.
   */
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  //=========================================================================================
  // Bundle keys
  //=========================================================================================

  private final static String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
  /**
   * Keys for state written in onSaveInstanceState and read back in onCreate; both sides use these
   * constants, so a key only needs changing here.
   */
  private final static String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
  private final static String BUNDLE_REFRESH_ANIMATING = "StartProgressWhenActionReady";
  private final static String BUNDLE_LAST_HTML = "LastBad7Html";
  private final static String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
  private final static String BUNDLE_TRACK_INFO_ITEM = "GettingTrackInfo";
  private final static String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
  private final static String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private final static String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private final static String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
  private final static String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
  private final static String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private final static String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  private final static String BUNDLE_TRACK_STATUS_TEXT = "StatusText";

  //=========================================================================================
  // Broadcast receivers
  //=========================================================================================
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {

    }
  }

  /**
   * Handles player broadcasts, all ignored unless the service holds this screen's playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if (! isPlayingCurrentPlaylist())
        return;

      if ("com.mivorio.dev822360.app1056216.broadcast.STATE_CHANGED".equals(action))
      {
        String stateText = intent.getStringExtra("com.mivorio.dev822360.app1056216.extra.STATE");
        intent.getIntExtra("com.mivorio.dev822360.app1056216.extra.PLAYER_TYPE", 0);

        // The STATE extra must be an AudioService.State constant name; valueOf throws on any other
        // text.
        AudioService.State state = AudioService.State.valueOf(stateText);
        switch (state)
        {
          // Preparing already shows the pause button and resets the time before playback begins.
          case Preparing:
            if (audioService != null)
              setTrackTitle(audioService.getNowPlayingText());
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null)
              seekBar.setProgress(0);
            setCurrentTimeText("0:00");
            break;

          case Playing:
            updateUi();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;

          // Paused makes the time blink; Preparing, Playing and Stopped stop the blinking.
          case Paused:
            updatePlayPauseButtons(false);
            if (blinker != null)
              blinker.start();
            break;

          case Stopped:
            // Reset display
            if (seekBar == null)
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            if (seekBar != null)
              seekBar.setProgress(0);
            setCurrentTimeText("0:00");

            updatePlayPauseButtons(false);

            stopBlinking();
            // Stopped clears a real title to empty text but leaves the no_track text alone.
            if ( (statusText != null)
              && !statusText.equals(getString(R.string.no_track)) )
              setTrackTitle("");
            break;

          default:
            break;
        }

        // Every state change redraws the list so row status follows the player.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else if ("com.mivorio.dev822360.app1056216.broadcast.POSITION_CHANGED".equals(action))
      {
        // Position updates are applied only while the seek bar is attached.
        if (seekBar != null)
        {
          final int current = intent.getIntExtra("com.mivorio.dev822360.app1056216.extra.SEEK_POSITION", 0);
          seekBar.setProgress(current);
          setCurrentTimeText(TimeFormatter.format(current));
        }
      }
      else if ("com.mivorio.dev822360.app1056216.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String nowPlayingText = intent.getStringExtra("com.mivorio.dev822360.app1056216.extra.NOW_PLAYING_TEXT");
        // Empty text shows no_track; with the service stopped, a real title is replaced by empty
        // text instead.
        if ( (nowPlayingText == null) || (nowPlayingText.length() == 0) )
          nowPlayingText = getString(R.string.no_track);
        else if ( (audioService != null) && audioService.getState() == AudioService.State.Stopped)
        {
          if ( (statusText != null)
            && !statusText.equals(getString(R.string.no_track)) )
            nowPlayingText = "";
        }
        setTrackTitle(nowPlayingText);
      }
      else if ("com.mivorio.dev822360.app1056216.broadcast.TRACK_CHANGED".equals(action))
      {
      }
      else if ("com.mivorio.dev822360.app1056216.broadcast.ERROR".equals(action))
      {
        // An error message replaces the title text.
        String errorText = intent.getStringExtra("com.mivorio.dev822360.app1056216.extra.ERROR_MESSAGE");
        if (errorText != null)
          setTrackTitle(errorText);
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("com.mivorio.dev822360.app1056216.SetRingtoneService.RINGTONE_SET".equals(action))
      {
      }
      else if ("com.mivorio.dev822360.app1056216.SetRingtoneService.ERROR".equals(action))
      {
      }
    }
  }

  /**
   * Reacts to the playlist manager. LOADED and EXPANDED install the delivered list with the stored
   * modes, hand it to the service and redraw; NOT_LOADED starts an expansion; an ERROR_EXPANDING
   * status stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      final String action = intent.getAction();


      if ("com.mivorio.dev822360.app1056216.Audio612877.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Computed before playlist is replaced below, so it compares with the previous list; a
        // service with no playlist counts as the same.
        boolean samePlaylist = (audioService != null) &&
          ( (audioService.getPlaylist() == null) ||
            audioService.getPlaylist().isSamePlaylist(playlist) );

        Playlist.RepeatMode savedRepeatMode = getRepeatMode();
        Playlist.ShuffleMode savedMode = getShuffleMode();

        Playlist newList = Audio612877_PlaylistManager.getPlaylist();
        if (newList != null)
        {
          // Apply settings
          playlist = newList;
          // The stored modes override those in the delivered list.
          playlist.repeatMode = savedRepeatMode;
          playlist.shuffleMode = savedMode;

          updateServicePlaylist(playlist);

          // Set the adapter's reference to the playlist
          refreshPlaylistView();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          // The loaded list is saved back at once.
          savePlaylist();

          // Handed over again when the service held the previous list or had none.
          if (samePlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
          }

          updateUi();

          // A paused track on this list restarts the blinking.
          if ( (audioService != null) && isPlayingCurrentPlaylist() )
          {
            AudioService.State state = audioService.getState();

            if (state == AudioService.State.Paused)
            {
              if (blinker != null)
                blinker.start();
            }
          }
        }
      }
      else if ("com.mivorio.dev822360.app1056216.Audio612877.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // No usable saved file, so the playlist is rebuilt from resources.
        expandPlaylist();
      }
      else if ("com.mivorio.dev822360.app1056216.Audio612877.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean samePlaylist = (audioService != null) &&
          ( (audioService.getPlaylist() == null) ||
            audioService.getPlaylist().isSamePlaylist(playlist) );

        Playlist.RepeatMode savedRepeatMode = getRepeatMode();
        Playlist.ShuffleMode savedMode = getShuffleMode();

        Playlist newList = Audio612877_PlaylistManager.getPlaylist();
        if (newList != null)
        {
          // Apply settings
          playlist = newList;
          playlist.repeatMode = savedRepeatMode;
          playlist.shuffleMode = savedMode;

          updateServicePlaylist(playlist);

          // Set the adapter's reference to the playlist
          refreshPlaylistView();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          if (samePlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
          }
        }

        // The spinner stops whether or not a list was delivered.
        stopRefreshProgress();
      }
      else if ("com.mivorio.dev822360.app1056216.Audio612877.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      }
      else if ("com.mivorio.dev822360.app1056216.Audio612877.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String name = intent.getStringExtra("com.mivorio.dev822360.app1056216.PlaylistManager.extra.STATUS");
        if (name != null)
        {
          // The STATUS extra must name a PlaylistStatus constant; valueOf throws otherwise.
          PlaylistStatus status = PlaylistStatus.valueOf(name);
          switch (status)
          {
            case ERROR_EXPANDING:
              stopRefreshProgress();
              break;

            case ERROR_LOADING:
              break;

            case ERROR_SAVING:
              break;

            default:
              break;
          }
        }
      }
    }
  }

}
