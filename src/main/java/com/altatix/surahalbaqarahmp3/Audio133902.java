package com.altatix.surahalbaqarahmp3;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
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
import android.support.v4.view.MenuItemCompat;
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
import java.util.ArrayList;

/**
 * Audio133902 activity class.
 */
public class Audio133902
        extends AndromoActivity
        implements View.OnClickListener,
                   AudioListAdapter.OnTrackSelectedListener,
                   AudioListAdapter.TrackContextMenuListener {

   /** Decides whether the parent activity can be navigated to. */
   private static AndromoActivity.NavigationHelper navigationHelper =
      new AndromoActivity.NavigationHelper();

   // Fields
   /**
    * Resource id handed to AppResources.getAppName() for the fallback share
    * text; -1 until it is looked up in onCreate().
    */
   int themeResId = -1;

   /**
    * The request code of a pending ringtone, notification or alarm request,
    * or -1 if there is none.
    */
   private int pendingRequestCode = -1;

   /**
    * The playlist index of the item of the pending request, or -1 if there is
    * none.
    */
   private int pendingItemIndex = -1;

   /** The preferred playback source. */
   private PlaybackSource playbackSource = PlaybackSource.STREAM;

   /** The toast that is reused for every message. */
   private Toast toast = null;

   /** Color for the active music controls. */
   private int activeColor = 0xDFFFFFFF;

   /** Color for the inactive music controls (shuffle and repeat). */
   private int inactiveColor = 0xDFFFFFFF;

   /** Toolbar color when the last swatch was ready. */
   private int toolbarColor;

   /** The text currently shown as the track title. */
   private String statusText;

   /** True while the activity is bound to the audio service. */
   private boolean serviceBound = false;

   /** True while the activity is waiting for the connection to the service. */
   private boolean bindRequested = false;

   // Track info dialog data fields
   /** True while the track info dialog is shown. */
   boolean showingTrackInfo;

   /** The item whose track info is being retrieved, if any. */
   AudioItem pendingItem;

   /** The task that gets the information for a track. */
   TrackInfoTask infoTask;

   /** The last track uri checked for track info. */
   volatile String lastStatusHtml;

   /** The track info dialog's title text. */
   String trackInfoTitle;

   /** The track info dialog's album text. */
   String trackInfoAlbum;

   /** The track info dialog's artist text. */
   String trackInfoArtist;

   /** The track info dialog's year text. */
   String trackInfoYear;

   /**
    * The track info section for shoutcast status, listeners, peak listeners,
    * max listeners and bit rate.
    */
   String trackInfoShoutcast;

   /** The track info dialog's description text. */
   String trackInfoDescription;

   /** The scroll position within the track info dialog. */
   int trackInfoScrollY;

   /** The view inflated for the track info dialog. */
   private View trackInfoView;

   // Menu data fields
   /** True if the [share] action is shown in the options menu. */
   private boolean showShareAction = true;

   /** This field is true if the playlist is expandable and false otherwise. */
   private boolean playlistExpandable;

   /** True if the options menu should offer the [refresh] item. */
   private boolean needRefreshAction;

   /** The [refresh] menu item in the options menu, if any. */
   private MenuItem refreshMenuItem;

   /**
    * True if the progress indicator is to be shown once the [refresh] menu
    * item is available.
    */
   private boolean progressPending;

   /** True if the first track is to be played once the playlist is ready. */
   private boolean playFirstTrackPending;

   // Music controls
   private ImageButton playButton;
   /**
    * Only one of playButton and pauseButton is visible at a time; see updatePlayPauseButtons().
    */
   private ImageButton pauseButton;

   /** The seek bar. */
   private SeekBar seekBar;

   /** Holds a reference to the current time text view. */
   private TextView currentTimeView;

   /** Holds a reference to the total time text view. */
   private TextView totalTimeView;

   /** The text view for displaying the current track. */
   private TextView titleView;

   /** True if the context menu may offer the [ringtone] item. */
   private boolean ringtoneMenuEnabled = true;

   /** True if the context menu offers the [notification sound] item. */
   private boolean notificationMenuEnabled = true;

   /** True if the context menu offers the [alarm sound] item. */
   private boolean alarmMenuEnabled = true;

   /** True if the context menu offers the [share] item. */
   private boolean shareMenuEnabled = true;

   /** The playlist with the current audio items; may be null. */
   private Playlist playlist;

   /** An instance of a custom cache manager. */
   private CacheManager cacheManager;

   /** A reference to the RecyclerView.*/
   protected RecyclerView recyclerView;

   /** The LayoutManager used for the RecyclerView. */
   protected LinearLayoutManager layoutManager;

   // Cache service
   /** The bound cache service. */
   private AudioCacheService cacheService;

   /** This field indicates whether the cache service is bound or not. */
   private boolean cacheBound;

   /**
    * Receives the results of the set ringtone service. It is registered in onStart() and
    * unregistered in onStop().
    */
   private SetRingtoneReceiver setRingtoneReceiver;

   /** The audio service broadcast receiver, if there is one. */
   private AudioServiceReceiver audioServiceReceiver;

   /** The broadcast receiver for the playlist manager service. */
   private PlaylistManagerReceiver playlistManagerReceiver;

   /** The broadcast receiver for the audio cache service. */
   private AudioCacheServiceReceiver audioCacheServiceReceiver;

   /** The asynchronous task to synchronize the song cache with the actual. */
   private CacheSyncTask cacheSyncTask;

   /** The bound playback service. */
   private AudioService audioService;

   /** Whether the blinking current time is to be shown on the next step. */
   private boolean blinkVisible = false;

   /**
    * The handler is created with the activity, so posted work runs on the main thread. The track
    * info callbacks use it to touch dialogs and fields.
    */
   private final Handler handler = new Handler();

   /** The display rotation when the activity was created. */
   private int displayRotation = -1;

   /** True while the instance is retained for a configuration change. */
   private boolean retainingInstance;

   /** The connection to the audio service. */
   private ServiceConnection playerConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(final ComponentName name,
                                           final IBinder binder) {
         // The binder must be a LocalBinder whose serviceReference holds an AudioService, or the
         // casts throw ClassCastException.
         audioService =
            (AudioService)((LocalBinder)binder).serviceReference.get();
         serviceBound = true;
         updateSeekBar();
         // A player that is already paused shows its elapsed time blinking from the moment the
         // activity connects.
         if (audioService.getState() == AudioService.State.Paused) {
            startBlinking();
         }
         if (playlist != null && audioService != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
               // When both describe the same list, the activity adopts the service's instance.
               // Index and state changes made by either side are then seen by both, and the
               // adapter is switched to that instance too.
               if (playlist.isSameAs(servicePlaylist)) {
                  playlist = servicePlaylist;
                  audioService.retryCount = 0;
                  audioService.setAutoResume(false);
                  final AudioListAdapter adapter =
                     (AudioListAdapter)recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            } else {
               // The service has no playlist or an empty one, so it takes this activity's list.
               // Auto resume is switched off and no playback is started here.
               audioService.setPlaylist(playlist);
               audioService.retryCount = 0;
               audioService.setAutoResume(false);
            }
            // A pending first-track request is served once both the playlist and the service
            // exist, and is then cleared.
            if (playFirstTrackPending) {
               playTrack(0);
               playFirstTrackPending = false;
            }
         }
         // The indicators are redrawn once connected, because getShuffleMode() and getRepeatMode()
         // may fall back to the service.
         updateModeIndicators();
         joinCache();
      }

      @Override
      public final void onServiceDisconnected(final ComponentName name) {
         serviceBound = false;
      }
   };

   /** The connection to the audio cache service. */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(final ComponentName name,
                                           final IBinder binder) {
         cacheService =
            (AudioCacheService)((LocalBinder)binder).serviceReference.get();
         cacheBound = true;
         final AudioCacheService service = cacheService;
         // This is the cache file of this activity. A service still holding a different cache file
         // saves that one first and keeps this name in pendingLoadFileName.
         final String cacheFilename = "Audio133902_cache.dat";
         if (cacheFilename.length() > 0) {
            if (service.loadedFileName != null
                && service.loadedFileName.length() != 0) {
               if (!cacheFilename.equals(service.loadedFileName)) {
                  service.pendingLoadFileName = cacheFilename;
                  service.saveCache(service.loadedFileName);
               } else {
                  // An empty pending name records that the right cache is already loaded.
                  service.pendingLoadFileName = "";
               }
            } else {
               // A service that holds no cache file loads this one directly.
               service.loadCache(cacheFilename);
            }
         }
         cacheManager = service;
         joinCache();
      }

      @Override
      public final void onServiceDisconnected(final ComponentName name) {
         cacheBound = false;
         // cacheManager is dropped together with the cache binding.
         cacheManager = null;
      }
   };

   /** Blinks the current time while a track is paused. */
   private Blinker blinker = new Blinker(new Runnable() {
      @Override
      public final void run() {
         // Each tick flips the elapsed time between visible and invisible. Nothing happens until
         // currentTimeView has been looked up.
         if (currentTimeView != null) {
            if (blinkVisible) {
               currentTimeView.setVisibility(View.VISIBLE);
            } else {
               currentTimeView.setVisibility(View.INVISIBLE);
            }
            blinkVisible = !blinkVisible;
         }
      }
   });

   /** Updates the seek bar once a second while playing. */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public final void run() {
         if (audioService != null) {
            if (seekBar != null) {
               // Get the current audio position
               final int curPos = audioService.getCurrentPosition();
               // -1 means the service has no position, and the time then reads 0:00.
               if (curPos != -1) {
                  seekBar.setProgress(curPos);
                  setCurrentTimeText(TimeUtils.format(curPos));
               } else {
                  seekBar.setProgress(curPos);
                  setCurrentTimeText("0:00");
               }

               // The updater reposts itself every 1000 ms only while playing. A pause or stop ends
               // the loop until updateSeekBar() starts it again.
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000L);
               }
            }
         }
      }
   };

   // android.view.View.OnClickListener interface
   /**
    * Handles button clicks for the music controls.
    *
    * @param view The view that was clicked.
    */
   @Override
   public void onClick(final View view) {
      if (view != null) {
         // The view id selects the control. A view without a matching id is ignored.
         final int id = view.getId();
         if (id == R.id.play) { // play button
            if (audioService != null) {
               // Attach the current playlist to the audio service
               audioService.setPlaylist(playlist);
               audioService.retryCount = 0;

               // Start the player at the playlist's current track
               final Intent playIntent =
                  new Intent(audioService.getActionPlay(), null,
                             this, audioService.getClass());
               // Playback starts from the playlist's current track, or from index 0 when there is
               // no playlist.
               playIntent.putExtra("com.altatix.surahalbaqarahmp3.extra.TRACK_INDEX",
                  playlist != null ? playlist.getCurrentIndex() : 0);
               playIntent.putExtra("com.altatix.surahalbaqarahmp3.extra.PLAYER_TYPE", 0);
               startService(playIntent);
            }
         } else if (id == R.id.pause) { // pause button
            if (audioService != null) {
               final Intent pauseIntent =
                  new Intent(audioService.getActionPause(), null,
                             this, audioService.getClass());
               startService(pauseIntent);
            }
         } else if (id == R.id.stop) { // stop button
            if (audioService != null) {
               final Intent stopIntent =
                  new Intent(audioService.getActionStop(), null,
                             this, audioService.getClass());
               startService(stopIntent);
            }
         } else if (id == R.id.prev) { // previous button
            // Previous and next go through the service only when it is playing this playlist.
            // Otherwise only this playlist's cursor moves and the list is redrawn, without
            // starting playback.
            if (isPlayingCurrentPlaylist()) {
               final Intent prevIntent =
                  new Intent(audioService.getActionPrevious(), null,
                             this, audioService.getClass());
               startService(prevIntent);
            } else if (playlist != null) {
               playlist.previous();
               final RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist,
                              Toast.LENGTH_LONG).show();
            }
         } else if (id == R.id.next) { // next button
            if (isPlayingCurrentPlaylist()) {
               final Intent nextIntent =
                  new Intent(audioService.getActionNext(), null,
                             this, audioService.getClass());
               startService(nextIntent);
            } else if (playlist != null) {
               playlist.next(Playlist.AdvanceType.MANUAL);
               final RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist,
                              Toast.LENGTH_LONG).show();
            }
         } else if (id == R.id.indicator_shuffle) { // shuffle indicator
            // Toggle the shuffle mode
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                              getString(R.string.audio_shuffle_is_on));
            } else {
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                              getString(R.string.audio_shuffle_is_off));
            }
         } else if (id == R.id.indicator_repeat) { // repeat indicator
            // Cycle through the repeat modes
            final Playlist.RepeatMode mode = getRepeatMode();

            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per
            // click.
            switch (mode) {
               case OFF:
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                  break;
               case ONE_TRACK:
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                  break;
               case ALL_TRACKS:
                  setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                  break;
               default:
                  break;
            }
         }
      }
   }

   /**
    * Sets the layout of this activity.
    */
   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   /**
    * Checks the submenu items that match the current shuffle and repeat
    * modes.
    *
    * @param menu The options menu.
    *
    * @return The value returned by the base class.
    */
   @Override
   public boolean onPrepareOptionsMenu(final Menu menu) {
      // Look for the root's menu item that holds the shuffle item submenu
      final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
      if (shuffleItem != null) {
         final SubMenu subMenu = shuffleItem.getSubMenu();
         if (subMenu != null) {
            final MenuItem menuItem = subMenu.findItem(
               getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
               R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (menuItem != null) {
               menuItem.setChecked(true);
            }
         }
      }
      // Initialize the Repeat menu item
      final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
      if (repeatItem != null) {
         final SubMenu subMenu = repeatItem.getSubMenu();
         if (subMenu != null) {
            final int itemId;
            // Any repeat mode other than the three known ones checks the off item.
            switch (getRepeatMode()) {
               case OFF:
                  itemId = R.id.repeat_mode_off;
                  break;
               case ONE_TRACK:
                  itemId = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  itemId = R.id.repeat_mode_all;
                  break;
               default:
                  itemId = R.id.repeat_mode_off;
                  break;
            }
            final MenuItem menuItem = subMenu.findItem(itemId);
            if (menuItem != null) {
               menuItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Returns the activity type that this class implements.
    *
    * @return A string that indicates the activity type, to be used in
    *         analytics reports.
    */
   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   /**
    * @return This implementation returns false.
    */
   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   /**
    * Gets the resource string array containing the class hierarchy.
    *
    * @return The R.array.activity_000_classes resource.
    */
   @Override
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   /**
    * @return This implementation returns false.
    */
   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   /**
    * @return Whether the parent activity can be navigated to.
    */
   @Override
   protected boolean isParentReachable() {
      return navigationHelper.isReachable(this, "material");
   }

   /**
    * @return This implementation returns true.
    */
   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * Repeats a pending ringtone request once the user granted access to the
    * system settings.
    *
    * @param requestCode The integer request code originally supplied to
    *                    startActivityForResult().
    * @param resultCode The integer result code returned by the child activity.
    * @param data An Intent, which can return result data to the caller.
    */
   @Override
   protected void onActivityResult(final int requestCode,
                                   final int resultCode,
                                   final Intent data) {
      // 50 is the request code used by requestWriteSettingsPermission(). The pending fields
      // survive the trip to the settings screen, so the original request can be repeated here.
      if (requestCode == 50) {
         // We asked the user to grant us access to system settings
         if (canWriteSettings()) {
            // If we still have the original pending request and item...
            if (pendingRequestCode != -1 && pendingItemIndex != -1) {
               // ...repeat it
               setRingtoneWithPermission(pendingRequestCode,
                                         pendingItemIndex);
            }
         } else {
            // Request to write settings was denied
            pendingRequestCode = -1;
            pendingItemIndex = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * Called when the activity has detected the user's press of the back key.
    */
   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Sets up the music controls, the list and the playlist.
    *
    * @param savedInstanceState The saved state, or null.
    */
   @Override
   public void onCreate(final Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setToolbarTitle(R.string.Audio133902_activity_title);

      // Inflate the music controls
      final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
      // The stub is inflated once. With View.NO_ID the inflated layout keeps its own id. A failed
      // inflation hides the stub.
      if (stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         stub.setInflatedId(View.NO_ID);
         if (stub.inflate() == null) {
            stub.setVisibility(View.GONE);
         }
      }
      if (playButton == null) {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null) {
         playButton.setOnClickListener(this);
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         pauseButton.setOnClickListener(this);
      }
      final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
      if (prevButton != null) {
         prevButton.setOnClickListener(this);
      }
      final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
      if (nextButton != null) {
         nextButton.setOnClickListener(this);
      }
      final ImageButton shuffleButton =
         (ImageButton)findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null) {
         shuffleButton.setOnClickListener(this);
      }
      final ImageButton repeatButton =
         (ImageButton)findViewById(R.id.indicator_repeat);
      if (repeatButton != null) {
         repeatButton.setOnClickListener(this);
      }

      // The recycler view must exist in audio_main, because it is used here and in later handlers
      // without a null check.
      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);
      // The theme id is looked up only once per instance and is used for the fallback share text.
      if (themeResId == -1) {
         themeResId = AppResources.getThemeResId(this);
      }

      // Restore the saved state
      boolean gettingTrackInfo;
      // A track info fetch that was under way, or a dialog that was showing, counts as getting
      // track info. The one-day playlist age is then not used.
      if (savedInstanceState != null) {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         lastStatusHtml = savedInstanceState.getString("LastBad7Html");
         pendingItem =
            (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         gettingTrackInfo = pendingItem != null || showingTrackInfo;
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription =
            savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null) {
            setTrackTitle(statusText);
         }
         progressPending =
            savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable =
            savedInstanceState.getBoolean("PlaylistIsExpandable");
      } else {
         gettingTrackInfo = false;
      }
      // A recreated activity never carries a pending first-track request over.
      playFirstTrackPending = false;

      // While the playlist manager is running, its broadcast delivers the playlist, so nothing is
      // loaded or built here.
      if (!Audio133902_PlaylistManager.isLoadingOrExpanding(this)) {
         playlistExpandable = Playlist.isExpandable(this);
         if (playlistExpandable) {
            needRefreshAction = true;
            // A saved playlist is accepted if it is at most 24 * 60 * 60 * 1000 = 86,400,000 ms
            // (one day) old. With track info pending or showing, the max age passed is 0.
            loadPlaylist(!showingTrackInfo && !gettingTrackInfo ?
                         24L * 60 * 60 * 1000 : 0L);
         } else {
            // Build the playlist from the resource arrays
            final Playlist.PlaylistExpander expander =
               new Playlist.PlaylistExpander(this);
            // This is the same path expandPlaylist() uses, so both ways of building describe the
            // same playlist for isSameAs().
            expander.path = "Audio133902/playlist_594775_495624_133902";
            expander.state = Playlist.PlaylistExpander.ExpanderState.STARTED;

            final Resources resources = getResources();
            final String[] strFileSpecs =
               resources.getStringArray(R.array.Audio133902_track_files);
            final String[] strNames =
               resources.getStringArray(R.array.Audio133902_track_titles);
            final String[] strDescriptions =
               resources.getStringArray(R.array.Audio133902_track_descriptions);
            final String[] strItemTypes =
               resources.getStringArray(R.array.Audio133902_track_types);

            expander.items = null;
            expander.state = Playlist.PlaylistExpander.ExpanderState.STARTED;
            // The four resource arrays must all be present and of equal length. Otherwise items
            // stays null, and the expander is still marked FINISHED.
            build: {
               if (strFileSpecs != null
                   && strNames != null
                   && strDescriptions != null
                   && strItemTypes != null
                   && strFileSpecs.length == strNames.length
                   && strFileSpecs.length == strDescriptions.length
                   && strFileSpecs.length == strItemTypes.length) {
                  expander.items = new ArrayList<>(strFileSpecs.length);
                  final int length = strFileSpecs.length;
                  for (int i = 0; i < length; i++) {
                     // A cancelled build leaves the expander unfinished
                     if (expander.state ==
                         Playlist.PlaylistExpander.ExpanderState.CANCELLED) {
                        // Leaving the block through this label skips createdMillis and the
                        // FINISHED state.
                        break build;
                     }
                     final String spec = strFileSpecs[i];
                     final AudioItem.Type type =
                        AudioItem.Type.valueOf(strItemTypes[i]);
                     final AudioItem.Builder builder = new AudioItem.Builder();
                     builder.uri = spec;
                     builder.title = strNames[i];
                     builder.description = strDescriptions[i];
                     builder.type = type;
                     final AudioItem audioItem = builder.build();
                     expander.items.add(audioItem);
                  }
               }
               expander.createdMillis = System.currentTimeMillis();
               expander.state = Playlist.PlaylistExpander.ExpanderState.FINISHED;
            }

            expander.loadMode = Playlist.LoadMode.AUTOMATIC;
            // The playlist starts in the shuffle and repeat modes stored in the preferences.
            expander.shuffleMode = getShuffleMode();
            expander.repeatMode = getRepeatMode();
            expander.ownerClassName = getClass().getName();
            playlist = expander.build();
            refreshAdapter();
         }
      } else {
         if (savedInstanceState == null) {
            // With no saved state, the expandable flag and the refresh action are recomputed.
            // Otherwise the restored values stand.
            needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
         }
         // An expansion in progress shows the progress indicator, deferred until the refresh item
         // exists.
         if (Audio133902_PlaylistManager.isExpanding(this)) {
            showProgressIndicator();
         }
      }

      // The volume keys adjust the music stream while this activity is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      StartupConfig.loadContentAd(this,
         (LinearLayout)findViewById(R.id.contentAdLayout));
      final Display defaultDisplay =
         ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
            .getDefaultDisplay();
      if (defaultDisplay != null) {
         displayRotation = defaultDisplay.getRotation();
      }
      // -1 takes the control colors from the toolbar theme until a swatch arrives.
      applyColorTheme(-1);
   }

   /**
    * Creates the track info dialog (2) and the progress dialog shown while
    * the track info is retrieved (3).
    *
    * @param id The dialog id.
    *
    * @return The dialog.
    */
   @Override
   protected Dialog onCreateDialog(final int id) {
      Dialog dialog;

      switch (id) {
         case 2: { // Create the Track Info dialog
            // The view is kept in a field so that onPrepareDialog() and onSaveInstanceState() can
            // reach its fields and scroll position.
            trackInfoView = LayoutInflater.from(this)
               .inflate(R.layout.audio_track_info, null);
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.track_info_dialog_title);
            // Both the button and a cancel mark the dialog as closed, so onSaveInstanceState()
            // stops recording it as showing.
            dialog = builder.setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(final DialogInterface dialogInterface,
                                         final int which) {
                  showingTrackInfo = false;
               }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(final DialogInterface dialogInterface) {
                  showingTrackInfo = false;
               }
            }).create();
            break;
         }
         case 3: { // Create the Get Track Info progress dialog
            // Cancelling this dialog cancels the task that gets the track
            // information
            final ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(final DialogInterface dialogInterface) {
                  // The dialog is removed rather than dismissed, so the next showDialog(3) creates
                  // a new one. pendingItem is cleared with the task.
                  if (infoTask != null) {
                     infoTask.cancel(true);
                     infoTask = null;
                     pendingItem = null;
                     Audio133902.this.removeDialog(3);
                  }
               }
            });
            break;
         }
         default:
            dialog = super.onCreateDialog(id);
            break;
      }

      return dialog;
   }

   /**
    * Inflates the options menu.
    *
    * @param menu The options menu in which you place your items.
    *
    * @return The value returned by the base class.
    */
   @Override
   public boolean onCreateOptionsMenu(final Menu menu) {
      final MenuInflater menuInflater = getMenuInflater();
      menuInflater.inflate(R.menu.audio_list_options_menu, menu);

      if (showShareAction) {
         final MenuItem menuItem = menu.findItem(R.id.share);
         if (menuItem != null) {
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menuItem.setIcon(R.drawable.ic_share_black_24dp);
         }
      } else {
         menu.removeItem(R.id.share);
      }

      // refreshMenuItem stays null when there is no refresh action, which makes
      // showProgressIndicator() defer instead of showing.
      if (needRefreshAction) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         // A progress request made before the menu existed is shown now.
         if (progressPending) {
            showProgressIndicator();
         }
      } else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(menuInflater, menu, false);
   }

   /**
    * Cancels the track info task and drops the service reference.
    */
   @Override
   protected void onDestroy() {
      super.onDestroy();
      // Any track info fetch still running is stopped, and the pending item is dropped.
      if (infoTask != null) {
         infoTask.cancel(true);
         infoTask = null;
      }
      pendingItem = null;

      audioService = null;
   }

   /**
    * Handles the items of the track context menu.
    *
    * @param item The context menu item that was selected.
    *
    * @return true if the item was consumed here.
    */
   @Override
   public boolean onContextItemSelected(final MenuItem item) {
      boolean consumed;
      // The item id carries the playlist index and the group id selects the action; see
      // populateTrackContextMenu().
      final int ndx = item.getItemId();
      if (ndx != -1) {
         switch (item.getGroupId()) {
            // Without the write settings permission, the user is asked first, and the request
            // waits in the pending fields until the settings screen returns.
            case 1: // ringtone
               if (ringtoneMenuEnabled) {
                  if (canWriteSettings()) {
                     setRingtoneWithPermission(1, ndx);
                     break;
                  }
                  requestWriteSettingsPermission(1, ndx);
               }
               break;
            case 2: // notification sound
               if (notificationMenuEnabled) {
                  if (canWriteSettings()) {
                     setRingtoneWithPermission(2, ndx);
                     break;
                  }
                  requestWriteSettingsPermission(2, ndx);
               }
               break;
            case 3: // alarm sound
               if (alarmMenuEnabled) {
                  if (canWriteSettings()) {
                     setRingtoneWithPermission(3, ndx);
                     break;
                  }
                  requestWriteSettingsPermission(3, ndx);
               }
               break;
            case 4: // share
               if (shareMenuEnabled) {
                  // The share text falls back to listening_to with the app name when the item
                  // gives no text.
                  Intent sendIntent;
                  if (playlist != null) {
                     final AudioItem audioItem = playlist.getItem(ndx);
                     if (audioItem != null) {
                        final String text = getNowPlayingText(audioItem);
                        final String strAudio = text.length() == 0 ?
                           getString(R.string.listening_to,
                                     AppResources.getAppName(this, themeResId)) :
                           text;
                        sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, strAudio);
                     } else {
                        Toast.makeText(this,
                                       R.string.error_could_not_get_selected_item,
                                       Toast.LENGTH_LONG).show();
                        sendIntent = null;
                     }
                  } else {
                     Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                     sendIntent = null;
                  }
                  if (sendIntent != null) {
                     startActivity(sendIntent);
                  }
               }
               break;
            case 6: // Track Info
               // Track info is reached through the progress dialog 3, whose onPrepareDialog()
               // starts the fetch for pendingItem.
               if (playlist != null) {
                  final AudioItem audioItem = playlist.getItem(ndx);
                  if (audioItem != null) {
                     pendingItem = audioItem;
                     showDialog(3);
                  }
               }
               break;
            case 11: // download and play
               if (playlist != null) {
                  final AudioItem audioItem = playlist.getItem(ndx);
                  if (audioItem != null && audioItem.isCacheable()
                      && !audioItem.type.isLiveStream()) {
                     // A bound cache service downloads directly. Otherwise the request goes to
                     // AudioCacheService by intent, with AUTOPLAY true here and false for a plain
                     // download.
                     if (cacheService != null) {
                        cacheService.download(audioItem.uri, false, true);
                        break;
                     }
                     final Intent cacheIntent =
                        new Intent("com.altatix.surahalbaqarahmp3.AudioCache.action.DOWNLOAD",
                                   null, getApplicationContext(),
                                   AudioCacheService.class);
                     cacheIntent.putExtra("com.altatix.surahalbaqarahmp3.extra.FROM_URI",
                                          audioItem.uri);
                     cacheIntent.putExtra("com.altatix.surahalbaqarahmp3.extra.AUTOPLAY",
                                          true);
                     startService(cacheIntent);
                  }
               }
               break;
            case 12: // download
               if (playlist != null) {
                  final AudioItem audioItem = playlist.getItem(ndx);
                  if (audioItem != null && audioItem.isCacheable()
                      && !audioItem.type.isLiveStream()) {
                     if (cacheService != null) {
                        cacheService.download(audioItem.uri, false, false);
                        break;
                     }
                     final Intent cacheIntent =
                        new Intent("com.altatix.surahalbaqarahmp3.AudioCache.action.DOWNLOAD",
                                   null, getApplicationContext(),
                                   AudioCacheService.class);
                     cacheIntent.putExtra("com.altatix.surahalbaqarahmp3.extra.FROM_URI",
                                          audioItem.uri);
                     cacheIntent.putExtra("com.altatix.surahalbaqarahmp3.extra.AUTOPLAY",
                                          false);
                     startService(cacheIntent);
                  }
               }
               break;
            case 13: // cancel download
               // Only a download in progress is cancelled, through FileDownloader started by the
               // cache service.
               if (playlist != null && cacheService != null) {
                  final AudioItem audioItem = playlist.getItem(ndx);
                  if (audioItem != null) {
                     final AudioCacheService service = cacheService;
                     final String uri = audioItem.uri;
                     if (service.cache != null && uri != null
                         && uri.length() > 0) {
                        final CacheItem.Status status =
                           service.cache.getStatus(uri);
                        if (status != CacheItem.Status.QUEUED
                            && status == CacheItem.Status.DOWNLOADING) {
                           final Intent cancelIntent =
                              new Intent("com.altatix.surahalbaqarahmp3.FileDownloader.action.CANCEL",
                                         null, service.getApplicationContext(),
                                         FileDownloader.class);
                           cancelIntent.putExtra("com.altatix.surahalbaqarahmp3.extra.FROM_URI",
                                                 uri);
                           service.startService(cancelIntent);
                        }
                     }
                  }
               }
               break;
            case 14: // play
               playTrack(ndx);
               break;
            case 15: // resume
               playTrack(ndx);
               break;
            case 16: // pause
               // Pause and stop act only on the track the service is on, and only in this same
               // playlist.
               if (audioService != null && playlist != null
                   && playlist.isSameAs(audioService.getPlaylist())
                   && playlist.isCurrentIndex(ndx)) {
                  audioService.retryCount = 0;
                  audioService.setAutoResume(false);
                  startService(new Intent(audioService.getActionPause(), null,
                                          this, audioService.getClass()));
               }
               break;
            case 17: // stop
               if (audioService != null && playlist != null
                   && playlist.isSameAs(audioService.getPlaylist())
                   && playlist.isCurrentIndex(ndx)) {
                  audioService.retryCount = 0;
                  audioService.setAutoResume(false);
                  startService(new Intent(audioService.getActionStop(), null,
                                          this, audioService.getClass()));
               }
               break;
            case 18: // restart
               // If the item is the service's current track, restart seeks to 0. The saved
               // position in the cache is also set to 0 when the cache service is bound. The list
               // is redrawn only if one of these happened.
               if (audioService != null && playlist != null) {
                  boolean refresh;
                  if (playlist.isSameAs(audioService.getPlaylist())
                      && playlist.isCurrentIndex(ndx)) {
                     audioService.retryCount = 0;
                     audioService.setAutoResume(false);
                     audioService.seekTo(0);
                     if (cacheService != null) {
                        cacheService.setPosition(playlist.getUri(ndx), 0);
                     }
                     refresh = true;
                  } else if (cacheService != null) {
                     cacheService.setPosition(playlist.getUri(ndx), 0);
                     refresh = true;
                  } else {
                     refresh = false;
                  }
                  if (refresh) {
                     final RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }
               break;
            case 19: // delete from the cache
               if (playlist != null) {
                  final AudioItem audioItem = playlist.getItem(ndx);
                  if (audioItem != null) {
                     // Deleting from the cache follows the same rule as downloading: call the
                     // bound service, or else send an intent.
                     if (cacheService != null) {
                        cacheService.deleteCachedFile(audioItem.uri);
                        break;
                     }
                     final Intent cacheIntent =
                        new Intent("com.altatix.surahalbaqarahmp3.AudioCache.action.DELETE",
                                   null, getApplicationContext(),
                                   AudioCacheService.class);
                     cacheIntent.putExtra("com.altatix.surahalbaqarahmp3.extra.FROM_URI",
                                          audioItem.uri);
                     startService(cacheIntent);
                  }
               }
               break;
            // Unknown groups go to the base class, without being marked consumed here.
            default:
               return super.onContextItemSelected(item);
         }
         consumed = true;
      } else {
         consumed = super.onContextItemSelected(item);
      }

      return consumed;
   }

   /**
    * Handles the options menu items.
    *
    * @param item The menu item that was selected by the user.
    *
    * @return true if the item was consumed.
    */
   @Override
   public boolean onOptionsItemSelected(final MenuItem item) {
      boolean consumed;

      switch (item.getItemId()) {
         case R.id.share: {
            String strAudio = "";
            // The service's text is used only once a track is prepared, and the no_track text is
            // never shared.
            if (audioService != null && audioService.isPrepared()) {
               final String title = audioService.getNowPlayingText();
               if (title != null && title.length() > 0
                   && !title.equals(getString(R.string.no_track))) {
                  strAudio = getString(R.string.listening_to, title);
               }

               // Append the location of the playing track when it can be
               // shared
               final AudioItem audioItem = audioService.getCurrentItem();
               if (audioItem != null && audioItem.hasShareableUri()) {
                  if (strAudio.length() > 0) {
                     strAudio += " ";
                  }
                  strAudio += audioItem.uri;
               }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
               strAudio = getNowPlayingText(playlist.getCurrentItem());
            }

            // We need to show something
            final String text = strAudio.length() == 0 ?
               getString(R.string.listening_to,
                         AppResources.getAppName(this, themeResId)) :
               strAudio;

            final Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(sendIntent);
            consumed = true;
            break;
         }
         case R.id.stop:
            if (audioService != null) {
               startService(new Intent(audioService.getActionStop(), null,
                                       this, audioService.getClass()));
            }
            consumed = true;
            break;
         case R.id.refresh:
            // Save the list position before expanding the playlist
            saveListPosition();
            expandPlaylist();
            consumed = true;
            break;
         // Shuffle items return false, so the base class also receives them.
         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            consumed = false;
            break;
         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            consumed = false;
            break;
         case R.id.repeat_mode_off:
            // Repeat items count as consumed only when there is a playlist. Without one, the mode
            // is left unchanged.
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               consumed = true;
               break;
            }
            consumed = false;
            break;
         case R.id.repeat_mode_single:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               consumed = true;
               break;
            }
            consumed = false;
            break;
         case R.id.repeat_mode_all:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               consumed = true;
               break;
            }
            consumed = false;
            break;
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track,
                           Toast.LENGTH_LONG).show();
            consumed = true;
            break;
         default:
            consumed = false;
            break;
      }

      // Unconsumed items fall through to the base class.
      return consumed || super.onOptionsItemSelected(item);
   }

   /**
    * Saves the list position.
    */
   @Override
   protected void onPause() {
      super.onPause();
      // The scroll position is written on every pause, so refreshAdapter() can restore it.
      saveListPosition();
      // retainingInstance is set again by onRetainCustomNonConfigurationInstance() during a
      // configuration change.
      retainingInstance = false;
   }

   /**
    * Fills in the track info dialog (2), or starts the task that gets the
    * track info (3).
    *
    * @param id The dialog id.
    * @param dialog The dialog.
    */
   @Override
   protected void onPrepareDialog(final int id, final Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      // Each section's heading, line and text are shown together when the text is non-empty, and
      // hidden together otherwise. An empty title shows track_has_no_title.
      if (id == 2) {
         if (showingTrackInfo && trackInfoView != null) {
            final TextView titleText =
               (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
               if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                  titleText.setText(trackInfoTitle);
               } else {
                  titleText.setText(getString(R.string.track_has_no_title));
               }
            }

            final View artistHeading =
               trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = trackInfoView.findViewById(R.id.artist_line);
            final TextView artistText =
               (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.VISIBLE);
               }
               if (artistLine != null) {
                  artistLine.setVisibility(View.VISIBLE);
               }
               if (artistText != null) {
                  artistText.setText(trackInfoArtist);
                  artistText.setVisibility(View.VISIBLE);
               }
            } else {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.GONE);
               }
               if (artistLine != null) {
                  artistLine.setVisibility(View.GONE);
               }
               if (artistText != null) {
                  artistText.setVisibility(View.GONE);
               }
            }

            final View albumHeading =
               trackInfoView.findViewById(R.id.album_heading);
            final View albumLine = trackInfoView.findViewById(R.id.album_line);
            final TextView albumText =
               (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
               if (albumHeading != null) {
                  albumHeading.setVisibility(View.VISIBLE);
               }
               if (albumLine != null) {
                  albumLine.setVisibility(View.VISIBLE);
               }
               if (albumText != null) {
                  albumText.setText(trackInfoAlbum);
                  albumText.setVisibility(View.VISIBLE);
               }
            } else {
               if (albumHeading != null) {
                  albumHeading.setVisibility(View.GONE);
               }
               if (albumLine != null) {
                  albumLine.setVisibility(View.GONE);
               }
               if (albumText != null) {
                  albumText.setVisibility(View.GONE);
               }
            }

            final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            final View yearLine = trackInfoView.findViewById(R.id.year_line);
            final TextView yearText =
               (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
               if (yearHeading != null) {
                  yearHeading.setVisibility(View.VISIBLE);
               }
               if (yearLine != null) {
                  yearLine.setVisibility(View.VISIBLE);
               }
               if (yearText != null) {
                  yearText.setText(trackInfoYear);
                  yearText.setVisibility(View.VISIBLE);
               }
            } else {
               if (yearHeading != null) {
                  yearHeading.setVisibility(View.GONE);
               }
               if (yearLine != null) {
                  yearLine.setVisibility(View.GONE);
               }
               if (yearText != null) {
                  yearText.setVisibility(View.GONE);
               }
            }

            final View shoutcastHeading =
               trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine =
               trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastText =
               (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
               if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.VISIBLE);
               }
               if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.VISIBLE);
               }
               if (shoutcastText != null) {
                  shoutcastText.setText(trackInfoShoutcast);
                  shoutcastText.setVisibility(View.VISIBLE);
               }
            } else {
               if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.GONE);
               }
               if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.GONE);
               }
               if (shoutcastText != null) {
                  shoutcastText.setVisibility(View.GONE);
               }
            }

            final View descriptionHeading =
               trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine =
               trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionText =
               (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null
                && trackInfoDescription.length() > 0) {
               if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.VISIBLE);
               }
               if (descriptionLine != null) {
                  descriptionLine.setVisibility(View.VISIBLE);
               }
               if (descriptionText != null) {
                  descriptionText.setText(trackInfoDescription);
                  descriptionText.setVisibility(View.VISIBLE);
                  // Restore the scroll position once the text is laid out
                  final ScrollView scrollView =
                     (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null) {
                     // The scroll is posted so that the saved offset is applied after the new text
                     // is laid out.
                     scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            } else {
               if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.GONE);
               }
               if (descriptionLine != null) {
                  descriptionLine.setVisibility(View.GONE);
               }
               if (descriptionText != null) {
                  descriptionText.setVisibility(View.GONE);
               }
            }
         }
      } else if (id == 3) {
         final AudioItem item = pendingItem;
         if (item != null) {
            // Live streams are queried only when the uri differs from lastStatusHtml. A repeated
            // uri shows the dialog with empty stream info.
            if (item.type.isLiveStream()) {
               if (isNewHtml(item.uri)) {
                  final ShoutcastInfoTask task = new ShoutcastInfoTask(
                     new ShoutcastInfoTask.Listener() {
                        @Override
                        public void onShoutcastInfo(final ShoutcastInfo info) {
                           showTrackInfo(item, info);
                        }
                     });
                  infoTask = task;
                  task.execute(new String[] {item.uri});
               } else {
                  showTrackInfo(item, ShoutcastInfo.empty());
               }
            } else {
               // The tag callback posts its work to the handler, so dialog and field changes run
               // on the main thread. Missing tags give an empty artist, album and year.
               final TrackInfoTask.Listener listener =
                  new TrackInfoTask.Listener() {
                     @Override
                     public void onTrackInfo(final TrackTags tags) {
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                           handler.post(new Runnable() {
                              @Override
                              public void run() {
                                 removeDialog(3);
                                 trackInfoTitle = item.title;
                                 trackInfoAlbum = tags != null ? tags.album : "";
                                 trackInfoArtist = tags != null ? tags.artist : "";
                                 trackInfoYear = tags != null ? tags.year : "";
                                 trackInfoShoutcast = "";
                                 trackInfoDescription = item.description;
                                 trackInfoScrollY = 0;
                                 showingTrackInfo = true;
                                 showDialog(2);
                              }
                           });
                        }
                     }
                  };
               if (item.isAsset()) {
                  final AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                  infoTask = task;
                  try {
                     final String uri = item.uri;
                     final String folder = playlist.folder;
                     // Asset paths are relative to the playlist folder when one is set. For
                     // example, folder "audio" and uri "a.mp3" open "audio/a.mp3". The playlist
                     // must not be null here.
                     final String path = folder != null && !"".equals(folder) ?
                        folder + "/" + uri : uri;
                     task.execute(new AssetFileDescriptor[] {
                        getAssets().openFd(path)});
                  } catch (IOException e) {
                     e.printStackTrace();
                     infoTask = null;
                     pendingItem = null;
                     if (handler != null) {
                        handler.post(new Runnable() {
                           @Override
                           public void run() {
                              removeDialog(3);
                              setTrackInfoFromShoutcast(item, null);
                              trackInfoScrollY = 0;
                              showingTrackInfo = true;
                              showDialog(2);
                           }
                        });
                     }
                  }
               } else {
                  final RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                  infoTask = task;
                  task.execute(new String[] {item.uri});
               }
            }
         } else if (handler != null) {
            // With no pending item, for example after a restore, the progress dialog is removed
            // without fetching anything.
            handler.post(new Runnable() {
               @Override
               public void run() {
                  removeDialog(3);
               }
            });
         }
      }
   }

   /**
    * Continues a pending ringtone request once the storage permission was
    * granted.
    *
    * @param requestCode The request code.
    * @param permissions The requested permissions.
    * @param grantResults The grant results.
    */
   @Override
   public void onRequestPermissionsResult(final int requestCode,
                                          final String[] permissions,
                                          final int[] grantResults) {
      // Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4. A denial only clears the
      // pending request.
      switch (requestCode) {
         case 1:
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         case 2:
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         case 3:
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions,
                                             grantResults);
            break;
      }
      // The pending request is cleared after every result, granted or denied, including codes
      // passed on to the base class.
      pendingRequestCode = -1;
      pendingItemIndex = -1;
   }

   /**
    * Reloads or expands an expandable playlist.
    */
   @Override
   protected void onRestart() {
      super.onRestart();

      if (playlistExpandable) {
         StartupConfig.reset();

         final PlaylistStatus status = Audio133902_PlaylistManager.readStatus(this);
         // An expanded playlist is expanded again. A saved one is reloaded if it is at most one
         // day (86,400,000 ms) old. Any other status leaves the playlist as it is.
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         } else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(24L * 60 * 60 * 1000);
         }
      }
   }

   @Override
   protected void onRestoreInstanceState(final Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      // This stays true until the next onPause().
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Saves the track info dialog state and the menu flags.
    *
    * @param outState The bundle to save into.
    */
   @Override
   public void onSaveInstanceState(final Bundle outState) {
      super.onSaveInstanceState(outState);
      if (pendingItem != null) {
         outState.putParcelable("GettingTrackInfo", pendingItem);
      }
      // The key must match the one read in onCreate().
      outState.putString("LastBad7Html", lastStatusHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll offset is stored only while the dialog is showing; otherwise onCreate()
      // restores 0.
      if (showingTrackInfo && trackInfoView != null) {
         final View view = trackInfoView.findViewById(R.id.scrollview);
         if (view != null) {
            trackInfoScrollY = view.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", progressPending);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   /**
    * Binds to the audio service and registers the broadcast receivers.
    */
   @Override
   protected void onStart() {
      super.onStart();

      // The preferred playback source is read again on every start.
      playbackSource = PodcastPreferences.getPlaybackSource(this);

      // bindRequested prevents a second bind while the first connection is still pending. onStop()
      // clears both flags after unbinding.
      if (!serviceBound && !bindRequested) {
         bindRequested = true;
         final Intent startIntent =
            new Intent("com.altatix.surahalbaqarahmp3.audio.action.START", null,
                       this, AudioService.class);
         startIntent.putExtra("com.altatix.surahalbaqarahmp3.extra.PLAYER_TYPE", 0);
         bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
      }

      // Register the receiver for the audio service
      if (audioServiceReceiver == null) {
         final IntentFilter receiverFilter =
            new IntentFilter("com.altatix.surahalbaqarahmp3.broadcast.STATE_CHANGED");
         receiverFilter.addAction("com.altatix.surahalbaqarahmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
         receiverFilter.addAction("com.altatix.surahalbaqarahmp3.broadcast.POSITION_CHANGED");
         receiverFilter.addAction("com.altatix.surahalbaqarahmp3.broadcast.TRACK_CHANGED");
         receiverFilter.addAction("com.altatix.surahalbaqarahmp3.broadcast.ERROR");
         receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
         // Receivers live from onStart() to onStop(). A non-null field means the receiver is
         // registered, which keeps it from being registered twice.
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null) {
            registerReceiver(audioServiceReceiver, receiverFilter);
         }
      }
      // Register the receiver for setting a track as ringer sound
      if (setRingtoneReceiver == null) {
         final IntentFilter receiverFilter =
            new IntentFilter("com.altatix.surahalbaqarahmp3.SetRingtoneService.RINGTONE_SET");
         receiverFilter.addAction("com.altatix.surahalbaqarahmp3.SetRingtoneService.ERROR");
         receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null) {
            registerReceiver(setRingtoneReceiver, receiverFilter);
         }
      }
      // Register the receiver for the playlist manager
      if (playlistManagerReceiver == null) {
         final IntentFilter receiverFilter =
            new IntentFilter("com.altatix.surahalbaqarahmp3.Audio133902.PlaylistManager.broadcast.PLAYLIST_LOADED");
         receiverFilter.addAction("com.altatix.surahalbaqarahmp3.Audio133902.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         receiverFilter.addAction("com.altatix.surahalbaqarahmp3.Audio133902.PlaylistManager.broadcast.PLAYLIST_SAVED");
         receiverFilter.addAction("com.altatix.surahalbaqarahmp3.Audio133902.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         receiverFilter.addAction("com.altatix.surahalbaqarahmp3.Audio133902.PlaylistManager.broadcast.ERROR");
         receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null) {
            registerReceiver(playlistManagerReceiver, receiverFilter);
         }
      }
      // Bind to the audio cache service; onStop() unbinds.
      bindService(new Intent("com.altatix.surahalbaqarahmp3.AudioCache.action.START", null,
                             this, AudioCacheService.class),
                  cacheConnection, Context.BIND_AUTO_CREATE);
      // Register the receiver for the audio cache service
      if (audioCacheServiceReceiver == null) {
         final IntentFilter receiverFilter =
            new IntentFilter("com.altatix.surahalbaqarahmp3.AudioCache.broadcast.STATUS_CHANGE");
         receiverFilter.addAction("com.altatix.surahalbaqarahmp3.AudioCache.broadcast.DOWNLOADED");
         receiverFilter.addAction("com.altatix.surahalbaqarahmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
         receiverFilter.addAction("com.altatix.surahalbaqarahmp3.AudioCache.broadcast.DELETED");
         receiverFilter.addAction("com.altatix.surahalbaqarahmp3.AudioCache.broadcast.LOADED");
         receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
         audioCacheServiceReceiver = new AudioCacheServiceReceiver();
         registerReceiver(audioCacheServiceReceiver, receiverFilter);
      }
      // Sync the title and seek bar
      updateSeekBar();
   }

   /**
    * Saves an expandable playlist, cancels the cache task, unbinds from the
    * audio service and unregisters the receivers.
    */
   @Override
   protected void onStop() {
      super.onStop();

      // An expandable playlist is saved only when the playlist manager is not busy.
      if (playlistExpandable && !Audio133902_PlaylistManager.isSavingOrExpanding(this)) {
         savePlaylist();
      }

      if (cacheSyncTask != null) {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      // The cache service is dropped together with its binding.
      unbindService(cacheConnection);
      cacheBound = false;
      cacheService = null;
      cacheManager = null;

      // Unbinding happens only when bound. A bind still waiting for its connection leaves
      // bindRequested set.
      if (serviceBound) {
         unbindService(playerConnection);
         serviceBound = false;
         bindRequested = false;
      }

      if (audioServiceReceiver != null) {
         unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }
      if (setRingtoneReceiver != null) {
         unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }
      if (playlistManagerReceiver != null) {
         unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }
      if (audioCacheServiceReceiver != null) {
         unregisterReceiver(audioCacheServiceReceiver);
         audioCacheServiceReceiver = null;
      }
      // Ensure that the view references won't be kept
      titleView = null;
      // The views are looked up again by updateSeekBar() and setTrackTitle().
      seekBar = null;

      // Hiding also clears progressPending, so the next options menu starts without the indicator.
      hideProgressIndicator();
   }

   /**
    * Applies the toolbar swatch to the music controls.
    *
    * @param color The swatch color, or -1 if there is none.
    * @param contrastingTextColor The text color contrasting with the swatch.
    */
   @Override
   protected void onToolbarSwatchReady(final int color,
                                       final int contrastingTextColor) {
      // -1 means there is no swatch. The controls then keep their background but still take the
      // contrasting text color.
      if (color != -1) {
         toolbarColor = color;

         final LinearLayout layout =
            (LinearLayout)findViewById(R.id.music_controls);
         if (layout != null) {
            layout.setBackgroundColor(toolbarColor);
         }
      }
      applyColorTheme(contrastingTextColor);
   }

   @Override
   protected void onUserLeaveHint() {
   }

   /**
    * Applies a text color to the music controls.
    *
    * @param color The color for the active controls, or -1 to take it from
    *              the toolbar theme.
    */
   private void applyColorTheme(final int color) {
      // -1 selects the toolbar theme's primary text color. As an ARGB int, -1 is 0xFFFFFFFF, so
      // opaque white passed in also takes this branch. With no toolbar theme, activeColor keeps
      // its previous value, starting at 0xDFFFFFFF.
      if (color == -1) {
         final int toolbarTheme =
            ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
         if (toolbarTheme != 0) {
            activeColor = ThemeUtils.getPrimaryTextColor(
               ThemeUtils.getThemedContext(this, toolbarTheme));
         }
      } else {
         activeColor = color;
      }
      // The inactive color is derived from the toolbar theme when there is one
      inactiveColor = activeColor;
      // Without a toolbar theme, the inactive color stays equal to the active one.
      final int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
         inactiveColor = ThemeUtils.getSecondaryTextColor(
            ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
      }

      final ImageView playItem = (ImageView)findViewById(R.id.play);
      if (playItem != null) {
         playItem.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
      final ImageView pauseItem = (ImageView)findViewById(R.id.pause);
      if (pauseItem != null) {
         pauseItem.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      // The title is active
      TextView textItem = (TextView)findViewById(R.id.track_title);
      if (textItem != null) {
         textItem.setTextColor(activeColor);
      }

      // The elapsed time is active
      textItem = (TextView)findViewById(R.id.time_current);
      if (textItem != null) {
         textItem.setTextColor(activeColor);
      }

      ImageView imageItem = (ImageView)findViewById(R.id.prev);
      if (imageItem != null) {
         imageItem.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      imageItem = (ImageView)findViewById(R.id.next);
      if (imageItem != null) {
         imageItem.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      // The shuffle and repeat indicators are inactive
      imageItem = (ImageView)findViewById(R.id.indicator_shuffle);
      if (imageItem != null) {
         imageItem.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      imageItem = (ImageView)findViewById(R.id.indicator_repeat);
      if (imageItem != null) {
         imageItem.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      // The total time is active
      textItem = (TextView)findViewById(R.id.time_total);
      if (textItem != null) {
         textItem.setTextColor(activeColor);
      }
   }

   /**
    * Plays the selected track.
    *
    * @param position The position of the selected track.
    */
   @Override
   public final void onTrackSelected(final int position) {
      // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
      if (position >= 0) {
         playTrack(position);
      }
   }

   /**
    * Fills in the context menu for a track.
    *
    * @param menu The context menu.
    * @param position The position of the track in the playlist.
    */
   @Override
   public final void populateTrackContextMenu(final ContextMenu menu,
                                              final int position) {
      // Each item's id is the track position, read back as ndx in onContextItemSelected(), and the
      // group id picks the action.
      if (playlist != null && playlist.isValidIndex(position)) {
         final AudioItem item = playlist.getItem(position);
         if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         // The ringtone item is offered only on devices with telephony.
         if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }
         if (notificationMenuEnabled) {
            menu.add(2, position, 0,
                     R.string.audio_context_menu_notification_sound);
         }
         if (alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
         }
      }
   }

   /**
    * Tells whether the uri differs from the last one checked.
    *
    * @param html The uri to check.
    *
    * @return true if it is not null and differs from lastStatusHtml.
    */
   private boolean isNewHtml(final String html) {
      // This only compares. lastStatusHtml is not updated here.
      return html != null && !html.equals(lastStatusHtml);
   }

   /**
    * Shows a dialog with a message that uses one listener for both buttons.
    *
    * @param dialogMessage The message.
    * @param okClick The listener for the buttons.
    * @param cancelListener The listener for cancelling the dialog.
    */
   private void showConfirmDialog(
         final String dialogMessage,
         final DialogInterface.OnClickListener okClick,
         final DialogInterface.OnCancelListener cancelListener) {
      // One listener serves both buttons and tells them apart by its which argument.
      new AlertDialog.Builder(this)
            .setMessage(dialogMessage)
            .setPositiveButton(android.R.string.ok, okClick)
            .setNegativeButton(android.R.string.cancel, okClick)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
   }

   /**
    * Asks the user for permission to write the system settings.
    *
    * @param requestCode The request code that describes the request.
    * @param ndx The playlist index of the item.
    */
   private void requestWriteSettingsPermission(final int requestCode,
                                               final int ndx) {
      // The request waits in the pending fields until onActivityResult() repeats it or the user
      // declines.
      pendingRequestCode = requestCode;
      pendingItemIndex = ndx;
      showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(final DialogInterface dialog,
                                         final int which) {
                  switch (which) {
                     case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                     case DialogInterface.BUTTON_POSITIVE: {
                        // The request is repeated in onActivityResult()
                        final Intent permissionIntent =
                           new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        permissionIntent.setData(
                           Uri.parse("package:com.altatix.surahalbaqarahmp3"));
                        // 50 must match the check in onActivityResult().
                        startActivityForResult(permissionIntent, 50);
                        break;
                     }
                     default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                  }
               }
            },
            new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(final DialogInterface dialog) {
                  pendingRequestCode = -1;
                  pendingItemIndex = -1;
               }
            });
   }

   /**
    * Start the SetRingtone service.
    *
    * @param ndx The playlist index of the item.
    * @param ringtoneType The ringtone type (1, 2 or 4).
    */
   private void startSetRingtone(final int ndx,
                                 final int ringtoneType) {
      // Mounted external storage is required. An index outside the playlist gives the
      // could-not-get-item message.
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
         if (playlist != null) {
            final AudioItem item;
            if (playlist.isValidIndex(ndx)) {
               item = playlist.getItem(ndx);
            } else {
               item = null;
            }
            if (item != null) {
               // Live streams cannot be used, and type 1 (ringtone) also needs telephony.
               if (item.type.isLiveStream()) {
                  Toast.makeText(this, getString(
                           R.string.unable_to_set_live_stream,
                           getRingtoneTypeName(ringtoneType)),
                                 Toast.LENGTH_LONG).show();
               } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                 Toast.LENGTH_LONG).show();
               } else {
                  final Intent ringIntent =
                        new Intent(this, SetRingtoneService.class);
                  ringIntent.putExtra("com.altatix.surahalbaqarahmp3.SetRingtoneService.AUDIO_ITEM",
                                      item);
                  ringIntent.putExtra("com.altatix.surahalbaqarahmp3.SetRingtoneService.AUDIO_FOLDER",
                                      playlist.folder);
                  ringIntent.putExtra("com.altatix.surahalbaqarahmp3.SetRingtoneService.RINGTONE_TYPE",
                                      ringtoneType);
                  startService(ringIntent);
               }
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item,
                              Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist,
                           Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(this, getString(
            R.string.unable_to_set_no_external_storage,
            getRingtoneTypeName(ringtoneType)),
                        Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Sets a ringtone, notification or alarm sound, asking for the storage
    * permission first if it is missing.
    *
    * @param requestCode 1 for a ringtone, 2 for a notification sound, 3 for
    *                    an alarm sound.
    * @param ndx The playlist index of the item.
    */
   private void setRingtoneWithPermission(final int requestCode,
                                          final int ndx) {
      // The request is stored first, so that onActivityResult() and onRequestPermissionsResult()
      // can carry it on after a permission round trip.
      pendingRequestCode = requestCode;
      pendingItemIndex = ndx;

      if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
               Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Explain why the permission is needed before asking for it
            showConfirmDialog(
                  getString(R.string.file_save_permission_request),
                  new DialogInterface.OnClickListener() {
                     @Override
                     public final void onClick(final DialogInterface dialog,
                                               final int which) {
                        switch (which) {
                           case DialogInterface.BUTTON_NEGATIVE:
                              pendingRequestCode = -1;
                              pendingItemIndex = -1;
                              break;
                           case DialogInterface.BUTTON_POSITIVE:
                              // pendingRequestCode is passed as the request code, so
                              // onRequestPermissionsResult() receives 1, 2 or 3.
                              ActivityCompat.requestPermissions(Audio133902.this,
                                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                              break;
                           default:
                              pendingRequestCode = -1;
                              pendingItemIndex = -1;
                              break;
                        }
                     }
                  },
                  new DialogInterface.OnCancelListener() {
                     @Override
                     public final void onCancel(final DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                     }
                  });
         } else {
            ActivityCompat.requestPermissions(this,
                  new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                  requestCode);
         }
      } else {
         // Request codes 1, 2 and 3 become ringtone types 1, 2 and 4. For example, the alarm item
         // (code 3) sets type 4.
         switch (requestCode) {
            case 1:
               startSetRingtone(ndx, RingtoneManager.TYPE_RINGTONE);
               break;
            case 2:
               startSetRingtone(ndx, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case 3:
               startSetRingtone(ndx, RingtoneManager.TYPE_ALARM);
               break;
            default:
               break;
         }

         // With the permission already granted the request is done, and nothing stays pending.
         pendingRequestCode = -1;
         pendingItemIndex = -1;
      }
   }

   /**
    * Shows a toast, reusing the previous one.
    *
    * @param toastText The text to show; null or an empty string does nothing.
    */
   private void showToast(final String toastText) {
      if (toastText != null && toastText.length() > 0) {
         // One toast is kept and its text replaced, so a new message takes the place of the one
         // shown.
         if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if (toast != null) {
            toast.setText(toastText);
            toast.show();
         }
      }
   }

   /**
    * Shows the progress indicator in the [refresh] menu item, or remembers to
    * show it once the item is available.
    */
   private void showProgressIndicator() {
      // progressPending is picked up by onCreateOptionsMenu() once the refresh item exists.
      if (refreshMenuItem != null) {
         MenuItemCompat.setActionView(refreshMenuItem,
            R.layout.actionbar_indeterminate_progress);
         progressPending = false;
      } else {
         progressPending = true;
      }
   }

   /**
    * Clears the progress indicator in the [refresh] menu item.
    */
   private void hideProgressIndicator() {
      if (refreshMenuItem != null) {
         MenuItemCompat.setActionView(refreshMenuItem, null);
      }
      progressPending = false;
   }

   /**
    * @return true if the playlist is the audio service's playlist, false
    *         otherwise.
    */
   private boolean isPlayingCurrentPlaylist() {
      return audioService != null &&
             playlist != null &&
             playlist.isSameAs(audioService.getPlaylist());
   }

   /**
    * Make the selected item the current track and start the player service.
    *
    * @param ndx The index of the track in the playlist to play.
    */
   private void playTrack(final int ndx) {
      if (playlist != null) {
         // The index is set before the item is read, and the item comes from the adapter's
         // playlist.
         playlist.setCurrentIndex(ndx);
      }

      final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
      final AudioItem item = adapter != null ?
         (adapter.playlist != null ? adapter.playlist.getItem(ndx) : null) :
         null;

      // Nothing plays without a connected audio service.
      if (item != null && audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.retryCount = 0;
         audioService.setAutoResume(false);

         final Intent playIntent =
            new Intent(audioService.getActionPlay(), null,
                       this, audioService.getClass());
         playIntent.putExtra("com.altatix.surahalbaqarahmp3.extra.TRACK_INDEX", ndx);
         startService(playIntent);
         // Clearing titleView makes updateSeekBar() take the title from the service again.
         titleView = null;

         // Bind to the service if needed, else sync the display
         if (!serviceBound) {
            bindRequested = true;
            // The bind uses the play intent. The connection handler then syncs the seek bar and
            // indicators.
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
         } else {
            updateSeekBar();
         }
      }
   }

   /**
    * Starts the playlist manager to expand the playlist.
    */
   private void expandPlaylist() {
      final Intent expandIntent =
         new Intent("com.altatix.surahalbaqarahmp3.Audio133902.PlaylistManager.action.EXPAND",
                    null, getApplicationContext(),
                    Audio133902_PlaylistManager.class);

      // An empty playlist with this activity's path and modes goes to the playlist manager through
      // its static holder before the service starts. The tracks come from the four resource arrays
      // in the extras.
      final Playlist.PlaylistExpander expander =
         new Playlist.PlaylistExpander(this);
      expander.path = "Audio133902/playlist_594775_495624_133902";
      expander.loadMode = Playlist.LoadMode.AUTOMATIC;
      expander.shuffleMode = getShuffleMode();
      expander.repeatMode = getRepeatMode();
      expander.ownerClassName = getClass().getName();
      Audio133902_PlaylistManager.setCurrentPlaylist(expander.build());

      expandIntent.putExtra("com.altatix.surahalbaqarahmp3.PlaylistManager.extra.FILES_RES_ID",
                            R.array.Audio133902_track_files);
      expandIntent.putExtra("com.altatix.surahalbaqarahmp3.PlaylistManager.extra.TITLES_RES_ID",
                            R.array.Audio133902_track_titles);
      expandIntent.putExtra("com.altatix.surahalbaqarahmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            R.array.Audio133902_track_descriptions);
      expandIntent.putExtra("com.altatix.surahalbaqarahmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            R.array.Audio133902_track_types);
      expandIntent.putExtra("com.altatix.surahalbaqarahmp3.PlaylistManager.extra.FILENAME",
                            "Audio133902_playlist.json");
      expandIntent.putExtra("com.altatix.surahalbaqarahmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            true);
      startService(expandIntent);

      // The indicator stays until PLAYLIST_EXPANDED, or a status of ERROR_EXPANDING, arrives.
      showProgressIndicator();
   }

   /**
    * Starts the playlist manager to save the playlist.
    */
   private void savePlaylist() {
      final Intent saveIntent =
         new Intent("com.altatix.surahalbaqarahmp3.Audio133902.PlaylistManager.action.SAVE",
                    null, this, Audio133902_PlaylistManager.class);
      saveIntent.putExtra("com.altatix.surahalbaqarahmp3.PlaylistManager.extra.FILENAME",
                          "Audio133902_playlist.json");
      // The playlist travels through the manager's static holder, so it must be set before the
      // service is started.
      Audio133902_PlaylistManager.setCurrentPlaylist(playlist);
      startService(saveIntent);
   }

   /**
    * @return true if the app may write the system settings.
    */
   private boolean canWriteSettings() {
      // Only Marshmallow and later need the permission
      boolean writingAllowed = true;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         if (!Settings.System.canWrite(this)) {
            writingAllowed = false;
         }
      }

      return writingAllowed;
   }

   /**
    * @return true if there is no telephony manager or the device has a phone
    *         type other than PHONE_TYPE_NONE.
    */
   private boolean hasTelephony() {
      final TelephonyManager telephonyManager =
         (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

      // A missing telephony manager counts as having telephony.
      return (telephonyManager == null) ||
             (telephonyManager.getPhoneType() !=
              TelephonyManager.PHONE_TYPE_NONE);
   }

   /**
    * Convert a ringtone type value to the string that describes it.
    *
    * @param ringtoneType 1, 2 or 4.
    *
    * @return The text that the toast should use.
    */
   private String getRingtoneTypeName(final int ringtoneType) {
      String typeString;
      switch (ringtoneType) {
         case RingtoneManager.TYPE_RINGTONE:
            typeString = getString(R.string.ringtone);
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            typeString = getString(R.string.notification_sound);
            break;
         case RingtoneManager.TYPE_ALARM:
            typeString = getString(R.string.alarm_sound);
            break;
         default:
            // Only 1, 2 and 4 are valid types. Request code 3 must be mapped to 4 before it
            // reaches this method.
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
      return typeString;
   }

   /**
    * Fills in the track info fields from an item and its shoutcast info.
    *
    * @param item The item.
    * @param info The shoutcast info, or null.
    */
   private void setTrackInfoFromShoutcast(final AudioItem item,
                                          final ShoutcastInfo info) {
      // A song title is placed two line breaks below the item title. The shoutcast section lists
      // status, listeners, peak, max and bit rate, one per line.
      if (info != null && info != ShoutcastInfo.empty()) {
         final String lineSeparator = System.getProperty("line.separator");
         if (info.getSongTitle().length() > 0) {
            trackInfoTitle = item.title + lineSeparator + lineSeparator
                             + info.getSongTitle();
         } else {
            trackInfoTitle = item.title;
         }
         trackInfoShoutcast = new StringBuilder()
            .append(info.streamStatus != 0 ?
                    getString(R.string.metadata_status_online) :
                    getString(R.string.metadata_status_offline))
            .append(lineSeparator)
            .append(getString(R.string.metadata_current_listeners,
                              info.currentListeners,
                              info.uniqueListeners))
            .append(lineSeparator)
            .append(getString(R.string.metadata_peak_listeners,
                              info.peakListeners))
            .append(lineSeparator)
            .append(getString(R.string.metadata_max_listeners,
                              info.maxListeners))
            .append(lineSeparator)
            .append(getString(R.string.metadata_bitrate,
                              info.bitrate))
            .toString();
      } else {
         trackInfoTitle = item.title;
         trackInfoShoutcast = "";
      }
      // Stream info carries no tags, so artist, album and year are always cleared.
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = item.description;
   }

   /**
    * Shows the track info dialog for an item on the UI thread.
    *
    * @param item The item.
    * @param info The shoutcast info, or null.
    */
   void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
      // This runs from the task's callback, and the dialog work is posted to the handler.
      infoTask = null;
      pendingItem = null;
      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public final void run() {
               removeDialog(3);
               setTrackInfoFromShoutcast(item, info);
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(2);
            }
         });
      }
   }

   /**
    * Drops the track info task and its pending item (Audio133902$17, $18).
    */
   void doStopTrackInfo() {
      infoTask = null;
      pendingItem = null;
   }

   /** Called by Audio133902$17 and $18; there is nothing to pack. */
   void packTrackInfo() {
   }

   /** Called by Audio133902$17 and $18; there is nothing to update. */
   void setFullUpdate() {
   }

   /**
    * @param uri The track uri.
    *
    * @return true if the cached file of the track exists.
    */
   private boolean isCachedFilePresent(final String uri) {
      // A bound cache service and a non-empty uri are required.
      return cacheService != null && uri != null && uri.length() > 0
             && new File(cacheService.getPath(uri)).exists();
   }

   /**
    * Hands a new playlist to the audio service, keeping the service's current
    * track selected in it.
    *
    * @param newPlaylist The new playlist.
    */
   private void syncServicePlaylist(final Playlist newPlaylist) {
      if (audioService != null && newPlaylist != null) {
         final Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null) {
            Playlist.checkState();
            final Playlist current = playlist;
            boolean same;
            if (current == servicePlaylist) {
               same = true;
            } else if (current != null) {
               // Two different objects count as the same playlist only when every listed field
               // matches, down to the items and the shuffle order. The service's own instance
               // always counts as the same.
               same = ObjectUtils.equal(servicePlaylist.path, current.path)
                      && ObjectUtils.equal(servicePlaylist.name, current.name)
                      && ObjectUtils.equal(servicePlaylist.loadMode, current.loadMode)
                      && ObjectUtils.equal(servicePlaylist.folder, current.folder)
                      && ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                      && ObjectUtils.equal(servicePlaylist.source, current.source)
                      && ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                      && ObjectUtils.equal(servicePlaylist.timestamp, current.timestamp)
                      && ObjectUtils.equal(servicePlaylist.items, current.items)
                      && ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder);
            } else {
               same = false;
            }
            // When this activity's playlist differs from the service's, the new playlist is handed
            // over only if it describes the service's playlist. Otherwise the method returns
            // early, and the service keeps its playlist, index and retry count.
            if (!same) {
               if (!servicePlaylist.isSameAs(newPlaylist)) {
                  return;
               }
               // The service's current index is kept only while it still points at the item the
               // service reports as current. Otherwise the item is searched for in the new
               // playlist.
               int index = servicePlaylist.getCurrentIndex();
               findIndex: {
                  if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index),
                                                       audioService.getCurrentItem())) {
                     final AudioItem item = audioService.getCurrentItem();
                     if (item != null) {
                        // First look for the same item...
                        findItem: {
                           if (newPlaylist.items != null && item != null) {
                              final int size = newPlaylist.items.size();
                              for (index = 0; index < size; index++) {
                                 if (item.equals(newPlaylist.items.get(index))) {
                                    break findItem;
                                 }
                              }
                           }
                           index = -1;
                        }
                        // ...then for the same uri
                        if (index == -1) {
                           final String uri = item.uri;
                           if (newPlaylist.items != null && uri != null) {
                              final int size = newPlaylist.items.size();
                              for (index = 0; index < size; index++) {
                                 if (uri.equalsIgnoreCase(newPlaylist.items.get(index).uri)) {
                                    break findIndex;
                                 }
                              }
                           }
                           index = -1;
                        }
                     } else {
                        index = -1;
                     }
                  }
               }
               // An index of -1, or one beyond the new playlist's end, leaves the new playlist's
               // current index unchanged.
               if (newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }
            // From here on the new playlist carries the service's player state.
            newPlaylist.playerState = audioService.getState();
         }
         // This is also reached when the service had no playlist at all. The retry count restarts
         // with every handover.
         audioService.setPlaylist(newPlaylist);
         audioService.retryCount = 0;
      }
   }

   /**
    * Changes the shuffle mode of the playlist and of the service's playlist.
    *
    * @param shuffleMode The desired shuffle mode.
    * @param toastText The text to be shown in the toast (null or an empty
    *                  string means no toast is shown).
    */
   private void setShuffleMode(final Playlist.ShuffleMode shuffleMode,
                               final String toastText) {
      if (playlist != null) {
         playlist.shuffleMode = shuffleMode;
         // Switching shuffle on reshuffles this playlist.
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
      }
      final Playlist servicePlaylist =
         (audioService != null) ? audioService.getPlaylist() : null;
      if (servicePlaylist != null) {
         servicePlaylist.shuffleMode = shuffleMode;
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            // Reuse this playlist's shuffle order when it fits
            boolean copied;
            // The service's list takes a copy of this shuffle order when the sizes match or it has
            // no items, so both follow the same order. Otherwise it shuffles on its own.
            if (playlist != null && playlist.shuffleOrder != null
                && (servicePlaylist.items == null
                    || servicePlaylist.items.size() == 0
                    || playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
               servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
               copied = true;
            } else {
               copied = false;
            }
            if (!copied) {
               servicePlaylist.shuffle();
            }
         }
      }
      updateShuffleIndicator(shuffleMode);

      final SharedPreferences settings =
         getSharedPreferences("com.altatix.surahalbaqarahmp3.AudioActivity", MODE_PRIVATE);
      if (settings != null) {
         final SharedPreferences.Editor editor = settings.edit();
         if (editor != null) {
            // The mode is stored by enum name, and getShuffleMode() reads it back with valueOf.
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            editor.commit();
         }
      }
      if (toastText != null && toastText.length() > 0) {
         showToast(toastText);
      }
   }

   /**
    * Changes the repeat mode of the service and the playlist.
    *
    * @param repeatMode The desired repeat mode.
    * @param toastText The text to be shown in the toast (null or an empty
    *                  string means no toast is shown).
    */
   private void setRepeatMode(final Playlist.RepeatMode repeatMode,
                              final String toastText) {
      if (audioService != null) {
         // The service is told first, then the playlist and the indicator. The choice is stored
         // under REPEAT_MODE.
         audioService.setRepeatMode(repeatMode);
      }
      if (playlist != null) {
         playlist.repeatMode = repeatMode;
      }
      updateRepeatIndicator(repeatMode);

      final SharedPreferences settings =
         getSharedPreferences("com.altatix.surahalbaqarahmp3.AudioActivity", MODE_PRIVATE);
      if (settings != null) {
         final SharedPreferences.Editor editor = settings.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }
      if (toastText != null && toastText.length() > 0) {
         showToast(toastText);
      }
   }

   /**
    * Returns the shuffle mode from the preferences, falling back to the
    * playlist, the service and then SEQUENTIAL.
    *
    * @return The shuffle mode.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode shuffleMode = null;

      final SharedPreferences settings =
         getSharedPreferences("com.altatix.surahalbaqarahmp3.AudioActivity", MODE_PRIVATE);
      if (settings != null) {
         // valueOf throws IllegalArgumentException for a stored name that is not a ShuffleMode
         // constant.
         shuffleMode = Playlist.ShuffleMode.valueOf(
            settings.getString("PLAYLIST_MODE",
                               Playlist.ShuffleMode.SEQUENTIAL.name()));
      }

      // This is reached only without preferences, since valueOf never returns null.
      if (shuffleMode == null) {
         if (playlist != null) {
            shuffleMode = playlist.shuffleMode;
         } else if (audioService != null) {
            shuffleMode = audioService.getShuffleMode();
         } else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return shuffleMode;
   }

   /**
    * Returns the repeat mode from the preferences, falling back to the
    * playlist, the service and then OFF.
    *
    * @return The repeat mode.
    */
   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode repeatMode = null;

      final SharedPreferences settings =
         getSharedPreferences("com.altatix.surahalbaqarahmp3.AudioActivity", MODE_PRIVATE);
      if (settings != null) {
         // valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
         // constant. The fallback below is reached only without preferences.
         repeatMode = Playlist.RepeatMode.valueOf(
            settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      }

      if (repeatMode == null) {
         if (playlist != null) {
            repeatMode = playlist.repeatMode;
         } else if (audioService != null) {
            repeatMode = audioService.getRepeatMode();
         } else {
            repeatMode = Playlist.RepeatMode.OFF;
         }
      }

      return repeatMode;
   }

   /**
    * Update the shuffle indicator to reflect the shuffle mode.
    *
    * @param shuffleMode The shuffle mode.
    */
   private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
      final ImageButton imageButton =
         (ImageButton)findViewById(R.id.indicator_shuffle);
      if (imageButton != null) {
         switch (shuffleMode) {
            case SEQUENTIAL:
               imageButton.setImageDrawable(getResources()
                  .getDrawable(R.drawable.ic_shuffle_black_24dp));
               imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
            // SHUFFLE keeps the current drawable and only switches to the active color.
            case SHUFFLE:
               imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               imageButton.setImageDrawable(getResources()
                  .getDrawable(R.drawable.ic_shuffle_black_24dp));
               imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * Update the repeat indicator to reflect the repeat mode.
    *
    * @param repeatMode The repeat mode.
    */
   private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
      final ImageView imageButton = (ImageView)findViewById(R.id.indicator_repeat);
      if (imageButton != null) {
         switch (repeatMode) {
            case OFF:
               imageButton.setImageDrawable(getResources()
                  .getDrawable(R.drawable.ic_repeat_black_24dp));
               imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
            // ONE_TRACK has its own drawable. OFF and ALL_TRACKS share one and differ in color.
            case ONE_TRACK:
               imageButton.setImageDrawable(getResources()
                  .getDrawable(R.drawable.ic_repeat_one_black_24dp));
               imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
               break;
            case ALL_TRACKS:
               imageButton.setImageDrawable(getResources()
                  .getDrawable(R.drawable.ic_repeat_black_24dp));
               imageButton.setColorFilter(
                  ThemeUtils.getColor(this, R.attr.colorPrimary));
               imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               imageButton.setImageDrawable(getResources()
                  .getDrawable(R.drawable.ic_repeat_black_24dp));
               imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * Updates both the shuffle and the repeat indicator.
    */
   private void updateModeIndicators() {
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
   }

   /**
    * Installs or updates the adapter, restores the list position and plays
    * the first track if that is pending.
    */
   private void refreshAdapter() {
      if (recyclerView != null) {
         // The adapter is created once. Later playlists reach it through setPlaylist(), so list
         // state lives in one adapter.
         if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
               new AudioListAdapter(this, this, this, playlist));
         } else {
            final AudioListAdapter adapter =
               (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
               adapter.setPlaylist(playlist);
            }
         }

         // Resume from the first visible item
         final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
         if (preferences != null) {
            final int firstVisible = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
               layoutManager.scrollToPosition(firstVisible);
            }
         }

         if (playFirstTrackPending && playlist != null && audioService != null) {
            final boolean playing = playlist.isSameAs(audioService.getPlaylist());
            // This reads as isStopped() || (isPaused() && !playing). A stopped service always
            // starts the first track; a paused one does so only when it holds another playlist.
            if (audioService.isStopped() || audioService.isPaused() && !playing) {
               playTrack(0);
            }
            playFirstTrackPending = false;
         }
         joinCache();
      }
   }

   /**
    * Hands the cache to the adapter and, once the playlist and the cache service are both there,
    * starts the task that syncs the cache states with the files and the player.
    */
   private void joinCache() {
      final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
      if (adapter != null) {
         adapter.cacheManager = cacheManager;
      }
      if (audioService != null) {
         audioService.cacheManager = cacheManager;
      }
      if (playlist != null && cacheService != null) {
         if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
         }
         cacheSyncTask = new CacheSyncTask();
         cacheSyncTask.activity = this;
         cacheSyncTask.execute();
      }
   }

   /**
    * Saves the first visible list position and the playlist state.
    */
   private void saveListPosition() {
      if (layoutManager != null) {
         // NO_POSITION means no item is fully visible, and 0 is stored then.
         int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (firstVisible == RecyclerView.NO_POSITION) {
            firstVisible = 0;
         }
         final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
         if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
               editor.putInt("listIndex", firstVisible);
               // The player state and current track are stored only when there is a playlist.
               if (playlist != null) {
                  editor.putString("playerState", playlist.playerState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   /**
    * Returns the share text for an item.
    *
    * @param item The item, or null.
    *
    * @return The listening_to text built from the item's title, artist,
    *         album and year (and uri when it can be shared), or from its uri
    *         if it has no title.
    */
   private String getNowPlayingText(final AudioItem item) {
      String strAudio;
      if (item != null) {
         strAudio = item.title;
         if (strAudio != null && strAudio.length() > 0) {
            final String artist = item.artist;
            final String album = item.album;
            final String year = item.year;

            final boolean hasArtist = artist != null && artist.length() > 0;
            final boolean hasAlbum = album != null && album.length() > 0;
            final boolean hasYear = year != null && year.length() > 0;
            // Title "T" with artist "A" and year "Y" gives "T (A, Y)". The parts are listed in
            // artist, album, year order, with the absent ones left out.
            if (hasArtist || hasAlbum || hasYear) {
               String text = strAudio + " (";
               if (hasArtist) {
                  text += artist;
                  if (hasAlbum) {
                     text += ", " + album;
                  }
                  if (hasYear) {
                     text += ", " + year;
                  }
               } else if (hasAlbum) {
                  text += album;
                  if (hasYear) {
                     text += ", " + year;
                  }
               } else if (hasYear) {
                  text += year;
               }
               strAudio = text + ")";
            }

            // Append the uri when it can be shared
            if (item.hasShareableUri()) {
               if (strAudio.length() > 0) {
                  strAudio += " ";
               }
               strAudio += item.uri;
            }
         } else {
            // Without a title, the uri is used, or else an empty string.
            final String uri = item.uri;
            if (uri != null && uri.length() > 0) {
               strAudio = item.uri;
            } else {
               strAudio = "";
            }
         }
      } else {
         strAudio = "";
      }
      // The result always goes through listening_to, even for a null item.
      return getString(R.string.listening_to, strAudio);
   }

   /**
    * Load the saved playlist if it is not older than the max age.
    *
    * @param maxAgeMillis The max age in milliseconds.
    */
   private void loadPlaylist(final long maxAgeMillis) {
      final Intent playlistIntent =
            new Intent("com.altatix.surahalbaqarahmp3.Audio133902.PlaylistManager.action.LOAD",
                       null, this, Audio133902_PlaylistManager.class);
      playlistIntent.putExtra("com.altatix.surahalbaqarahmp3.PlaylistManager.extra.FILENAME",
                              "Audio133902_playlist.json");
      // The playlist manager compares the saved file's age against this value.
      playlistIntent.putExtra("com.altatix.surahalbaqarahmp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
                              maxAgeMillis);
      startService(playlistIntent);
   }

   /**
    * Initializes the seek bar, the times and the play/pause buttons from the
    * audio service.
    */
   private void updateSeekBar() {
      // The seek bar is looked up anew on each call, since onStop() drops the reference.
      seekBar = (SeekBar)findViewById(R.id.seekbar);
      if (seekBar != null) {
         // The seek bar is enabled only while this playlist is played
         if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
               // The seek bar uses the same units as getDuration() and getCurrentPosition().
               seekBar.setMax(audioService.getDuration());

               // The title comes from the service only when titleView was cleared, for example by
               // playTrack() or onStop().
               if (titleView == null) {
                  setTrackTitle(audioService.getNowPlayingText());
               }

               final int curPos = audioService.getCurrentPosition();
               if (curPos != -1) {
                  seekBar.setProgress(curPos);
                  setCurrentTimeText(TimeUtils.format(curPos));
               } else {
                  seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
               }
               final int total = audioService.getDuration();
               if (total != -1) {
                  setTotalTimeText(TimeUtils.format(total));
               } else {
                  setTotalTimeText("0:00");
               }

               // The once-a-second updater starts only while playing.
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000L);
               }
            } else {
               seekBar.setProgress(0);
            }

            // The listener is set again on each call. Only moves made by the user seek, and only
            // when the service is on this playlist.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public final void onProgressChanged(final SeekBar bar,
                                                   final int progress,
                                                   final boolean fromUser) {
                  if (fromUser && audioService != null) {
                     if (isPlayingCurrentPlaylist()) {
                        audioService.seekTo(progress);
                     }
                     setCurrentTimeText(TimeUtils.format(progress));
                  }
               }

               @Override
               public final void onStartTrackingTouch(final SeekBar bar) {
               }

               @Override
               public final void onStopTrackingTouch(final SeekBar bar) {
               }
            });

            updatePlayPauseButtons(audioService.isPlaying());
         } else {
            // The seek bar is disabled while the service is unbound or on another playlist.
            seekBar.setEnabled(false);
         }
      }
   }

   /**
    * Resets the seek bar and the current time.
    */
   private void resetSeekBar() {
      if (seekBar == null) {
         seekBar = (SeekBar)findViewById(R.id.seekbar);
      }
      if (seekBar != null) {
         seekBar.setProgress(0);
      }
      setCurrentTimeText("0:00");
   }

   /**
    * Starts blinking the current time.
    */
   private void startBlinking() {
      if (blinker != null) {
         final Blinker timeBlinker = blinker;
         // The running flag keeps a second call from posting the task twice.
         if (!timeBlinker.running) {
            timeBlinker.handler.postDelayed(timeBlinker.task, timeBlinker.interval);
            timeBlinker.running = true;
         }
      }
   }

   /**
    * Stops blinking the current time and shows it.
    */
   private void stopBlinking() {
      // This does nothing until currentTimeView has been looked up. Afterwards, the time stays
      // visible whatever phase the blink was in.
      if (blinker != null && currentTimeView != null) {
         final Blinker timeBlinker = blinker;
         timeBlinker.handler.removeCallbacks(timeBlinker.task);
         timeBlinker.running = false;
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * This method sets the elapsed time text.
    *
    * @param newText The new text to set.
    */
   private void setCurrentTimeText(final String newText) {
      if (currentTimeView == null) {
         currentTimeView = (TextView)findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(newText);
      }
   }

   /**
    * This method sets the total time text.
    *
    * @param newText The new text to set.
    */
   private void setTotalTimeText(final String newText) {
      if (totalTimeView == null) {
         totalTimeView = (TextView)findViewById(R.id.time_total);
      }
      if (totalTimeView != null) {
         totalTimeView.setText(newText);
      }
   }

   /**
    * This method sets the track title and remembers it as the status text.
    *
    * @param newTrackTitle The new title to set.
    */
   private void setTrackTitle(final String newTrackTitle) {
      statusText = newTrackTitle;
      if (titleView == null) {
         titleView = (TextView)findViewById(R.id.track_title);
      }
      if (titleView != null) {
         titleView.setText(newTrackTitle);
      }
   }

   /**
    * Shows the pause button while this playlist is playing, else the play
    * button.
    *
    * @param playing Whether the player is playing.
    */
   private void updatePlayPauseButtons(final boolean playing) {
      // Pause is shown only while playing this playlist, and exactly one of the two buttons is
      // visible.
      final boolean showPause = playing && isPlayingCurrentPlaylist();

      if (playButton == null) {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null) {
         if (showPause) {
            playButton.setVisibility(View.GONE);
         } else {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (showPause) {
            pauseButton.setVisibility(View.VISIBLE);
         } else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * Synchronizes the cache states of the playlist's tracks with the files
    * and the player.
    */
   final class CacheSyncTask extends AsyncTask {
      /** The activity to work for. */
      Audio133902 activity;

      @Override
      protected final Object doInBackground(final Object[] data) {
         boolean changed = false;

         // activity must be set before execute(), because it is dereferenced here without a check.
         // A missing playlist or cache service returns false and nothing changes.
         if (activity.playlist != null && activity.cacheService != null) {
            final String state = Environment.getExternalStorageState();
            // Read-only media count as present, since only the existence of the cached file is
            // checked.
            final boolean isSdPresent =
                  Environment.MEDIA_MOUNTED.equals(state) ||
                  Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
            final boolean connected = NetworkUtils.isConnected();

            if (activity.audioService != null) {
               final boolean isCurList =
                  activity.playlist.isSameAs(activity.audioService.getPlaylist());
               // When the service is on another playlist, AudioItem.empty() is compared instead of
               // the service's current item, so no item in this list matches as current.
               final AudioItem actualItem = isCurList ?
                  activity.audioService.getCurrentItem() :
                  AudioItem.empty();
               final int size = activity.playlist.size();

               changed = false;
               // Cancellation is checked before each item, so a cancelled task stops part way and
               // still returns what changed so far.
               for (int i = 0; i < size && !isCancelled(); i++) {
                  final AudioItem item = activity.playlist.getItem(i);
                  if (item != null) {
                     final String uri = item.uri;
                     final boolean isCurPlayback;
                     if (actualItem != null && item.uri != null
                         && actualItem.uri != null) {
                        // Uris are compared after normalizeUri(), ignoring case.
                        isCurPlayback = AudioItem.normalizeUri(item.uri)
                           .equalsIgnoreCase(AudioItem.normalizeUri(actualItem.uri));
                     } else {
                        isCurPlayback = false;
                     }

                     // A complete entry counts as incomplete when its file is missing or the
                     // storage is not mounted.
                     if (activity.cacheService.contains(uri)) {
                        final CacheItem cacheItem = activity.cacheService.getItem(uri);
                        // A completed item whose file is gone is incomplete
                        if (cacheItem.complete
                            && !(isSdPresent && activity.isCachedFilePresent(uri))) {
                           activity.cacheService.setComplete(uri, false);
                           changed = true;
                        }
                        final CacheItem.Status status = cacheItem.status;
                        // Queued downloads are restarted only with a network connection, and only
                        // for cacheable, non-live items.
                        if (connected && status == CacheItem.Status.QUEUED) {
                           if (item.isCacheable() && !item.type.isLiveStream()) {
                              activity.cacheService.download(item.uri, false, false);
                           }
                        } else if ((status == CacheItem.Status.PLAYING
                                    || status == CacheItem.Status.STREAMING)
                                   && (!isCurList || !isCurPlayback)) {
                           // PLAYING or STREAMING marks on any item other than the service's
                           // current one in this playlist are reset to STOPPED.
                           activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                           changed = true;
                        }
                     }
                     // Mark the track that the player is on
                     if (isCurList && isCurPlayback) {
                        if (activity.audioService.isPlaying()) {
                           if (activity.audioService.isStreaming()) {
                              activity.cacheService.setStatus(uri,
                                 CacheItem.Status.STREAMING);
                              changed = true;
                           } else {
                              activity.cacheService.setStatus(uri,
                                 CacheItem.Status.PLAYING);
                              changed = true;
                           }
                        } else if (activity.audioService.isPaused()) {
                           activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
                           changed = true;
                        }
                     }
                  }
               }
            } else {
               // Without the audio service, only the completeness check runs.
               final int size = activity.playlist.size();
               changed = false;
               for (int i = 0; i < size && !isCancelled(); i++) {
                  final AudioItem item = activity.playlist.getItem(i);
                  if (item != null) {
                     final String uri = item.uri;
                     if (activity.cacheService.contains(uri)
                         && activity.cacheService.getItem(uri).complete
                         && !(isSdPresent && activity.isCachedFilePresent(uri))) {
                        activity.cacheService.setComplete(uri, false);
                        changed = true;
                     }
                  }
               }
            }
         }
         // The Boolean result tells onPostExecute() whether the list needs redrawing.
         return changed;
      }

      @Override
      protected final void onCancelled() {
      }

      /**
       * Refreshes the list if any cache state changed.
       *
       * @param result Whether any cache state changed.
       */
      @Override
      protected final void onPostExecute(final Object result) {
         final Boolean changed = (Boolean)result;
         // A cancelled task, or a cache with no changes, redraws nothing.
         if (!isCancelled() && changed && activity.recyclerView != null) {
            final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   /**
    * This class handles the callbacks from the playlist manager service.
    */
   public class PlaylistManagerReceiver
         extends BroadcastReceiver {

      @Override
      public void onReceive(final Context context, final Intent intent) {
         boolean updateService = true;
         final String action = intent.getAction();

         if ("com.altatix.surahalbaqarahmp3.Audio133902.PlaylistManager.broadcast.PLAYLIST_LOADED"
               .equals(action)) {
            // The service is handed the playlist only when it exists and holds either no playlist
            // or the same one. A service playing another list is left alone.
            if (audioService == null
                || audioService.getPlaylist() != null
                   && !audioService.getPlaylist().isSameAs(playlist)) {
               updateService = false;
            }

            // The modes are read from the preferences before the playlist is replaced and then
            // forced onto the loaded one. The stored preferences therefore win over the modes in
            // the file.
            final Playlist.RepeatMode repeatMode = getRepeatMode();
            final Playlist.ShuffleMode shuffleMode = getShuffleMode();
            final Playlist loaded = Audio133902_PlaylistManager.getCurrentPlaylist();
            if (loaded != null) {
               playlist = loaded;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               refreshAdapter();
               updateModeIndicators();
               // A freshly loaded playlist is saved again right away, with the applied modes.
               savePlaylist();
               if (updateService) {
                  audioService.setPlaylist(playlist);
                  audioService.retryCount = 0;
               }
               updateSeekBar();
               if (audioService != null && isPlayingCurrentPlaylist()
                   && audioService.getState() == AudioService.State.Paused) {
                  startBlinking();
               }
            }
         } else if ("com.altatix.surahalbaqarahmp3.Audio133902.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
               .equals(action)) {
            // A playlist that could not be loaded is built by expanding the resource arrays
            // instead.
            expandPlaylist();
         } else if ("com.altatix.surahalbaqarahmp3.Audio133902.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
               .equals(action)) {
            if (audioService == null
                || audioService.getPlaylist() != null
                   && !audioService.getPlaylist().isSameAs(playlist)) {
               updateService = false;
            }

            // The same rules as for a loaded playlist apply, except that nothing is saved here;
            // the expand request itself asks for saving.
            final Playlist.RepeatMode repeatMode = getRepeatMode();
            final Playlist.ShuffleMode shuffleMode = getShuffleMode();
            final Playlist expanded = Audio133902_PlaylistManager.getCurrentPlaylist();
            if (expanded != null) {
               playlist = expanded;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               refreshAdapter();
               updateModeIndicators();
               if (updateService) {
                  audioService.setPlaylist(playlist);
                  audioService.retryCount = 0;
               }
            }
            // The progress indicator is hidden even when no playlist came back.
            hideProgressIndicator();
         } else if (!"com.altatix.surahalbaqarahmp3.Audio133902.PlaylistManager.broadcast.PLAYLIST_SAVED"
               .equals(action)
               && "com.altatix.surahalbaqarahmp3.Audio133902.PlaylistManager.broadcast.ERROR"
               .equals(action)) {
            final String status = intent.getStringExtra(
                  "com.altatix.surahalbaqarahmp3.PlaylistManager.extra.STATUS");
            if (status != null) {
               // The status extra must name a PlaylistStatus constant, or valueOf throws. Only
               // ERROR_EXPANDING hides the indicator.
               final PlaylistStatus result = PlaylistStatus.valueOf(status);
               switch (result) {
                  case ERROR_EXPANDING:
                     hideProgressIndicator();
                     break;
                  default:
                     break;
               }
            }
         }
      }
   }

   /**
    * AudioCacheServiceReceiver receives cache state change notifications.
    */
   public class AudioCacheServiceReceiver
      extends BroadcastReceiver
   {
      @Override
      public void onReceive(final Context context, final Intent intent) {
         final String action = intent.getAction();
         // A track asked for with "download and play" plays once its file is in the cache.
         if (("com.altatix.surahalbaqarahmp3.AudioCache.broadcast.DOWNLOADED".equals(action)
              || "com.altatix.surahalbaqarahmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
             && intent.getBooleanExtra("com.altatix.surahalbaqarahmp3.extra.AUTOPLAY", false)
             && playlist != null) {
            final String uri =
               intent.getStringExtra("com.altatix.surahalbaqarahmp3.extra.FROM_URI");
            for (int i = 0; uri != null && i < playlist.size(); i++) {
               if (uri.equals(playlist.getUri(i))) {
                  playTrack(i);
                  break;
               }
            }
         }
         // Every cache change redraws the list, so the rows and their menus follow the cache.
         final RecyclerView.Adapter adapter = recyclerView.getAdapter();
         if (adapter != null) {
            adapter.notifyDataSetChanged();
         }
      }
   }

   /**
    * This class handles the messages received from the audio service.
    */
   public class AudioServiceReceiver
         extends BroadcastReceiver {

      @Override
      public void onReceive(final Context context, final Intent intent) {
         final String action = intent.getAction();

         // Only the broadcasts about this activity's playlist matter
         if (isPlayingCurrentPlaylist()) {
            if ("com.altatix.surahalbaqarahmp3.broadcast.STATE_CHANGED".equals(action)) {
               final String stateStr =
                  intent.getStringExtra("com.altatix.surahalbaqarahmp3.extra.STATE");

               // The STATE extra must name an AudioService.State constant, or valueOf throws.
               switch (AudioService.State.valueOf(stateStr)) {
                  // Preparing already shows the pause button and resets the elapsed time to 0:00,
                  // before any position arrives.
                  case Preparing:
                     if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                     }
                     updatePlayPauseButtons(true);
                     stopBlinking();
                     if (seekBar != null) {
                        seekBar.setProgress(0);
                     }
                     setCurrentTimeText("0:00");
                     break;
                  // A stop clears the title, unless it already shows no_track.
                  case Stopped:
                     resetSeekBar();
                     updatePlayPauseButtons(false);
                     stopBlinking();
                     if (statusText != null
                         && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                     }
                     break;
                  case Playing:
                     updateSeekBar();
                     updatePlayPauseButtons(true);
                     stopBlinking();
                     break;
                  case Paused:
                     updatePlayPauseButtons(false);
                     startBlinking();
                     break;
                  default:
                     break;
               }

               // The list is redrawn after every state change, so the marks on the items follow
               // the player.
               final RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else if ("com.altatix.surahalbaqarahmp3.broadcast.POSITION_CHANGED".equals(action)) {
               // Position updates are ignored while the seek bar reference is dropped, that is,
               // between onStop() and the next updateSeekBar().
               if (seekBar != null) {
                  final int curPos = intent.getIntExtra(
                     "com.altatix.surahalbaqarahmp3.extra.SEEK_POSITION", 0);
                  seekBar.setProgress(curPos);
                  setCurrentTimeText(TimeUtils.format(curPos));
               }
            } else if ("com.altatix.surahalbaqarahmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
               // A missing or empty text shows no_track. A non-empty text is blanked while the
               // player is stopped.
               String trackName = intent.getStringExtra(
                  "com.altatix.surahalbaqarahmp3.extra.NOW_PLAYING_TEXT");
               if (trackName != null && trackName.length() != 0) {
                  // A stopped player clears the title
                  if (audioService != null
                      && audioService.getState() == AudioService.State.Stopped
                      && statusText != null
                      && !statusText.equals(getString(R.string.no_track))) {
                     trackName = "";
                  }
               } else {
                  trackName = getString(R.string.no_track);
               }
               setTrackTitle(trackName);
            } else if (!"com.altatix.surahalbaqarahmp3.broadcast.TRACK_CHANGED".equals(action)
                       && "com.altatix.surahalbaqarahmp3.broadcast.ERROR".equals(action)) {
               final String errorMessage = intent.getStringExtra(
                  "com.altatix.surahalbaqarahmp3.extra.ERROR_MESSAGE");
               // An error message replaces the track title, and stays until the next title change.
               if (errorMessage != null) {
                  setTrackTitle(errorMessage);
               }
            }
         }
      }
   }

   /**
    * Receives the results of the SetRingtone service.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(final Context context, final Intent intent) {
         // No action is taken for either broadcast (RINGTONE_SET or ERROR)
      }
   }
}
