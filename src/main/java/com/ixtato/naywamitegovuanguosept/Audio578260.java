/*
 * An audio player screen that lists one playlist and drives playback through a bound AudioService,
 * with download and cache state kept by a bound AudioCacheService. The playlist is either built at
 * once from resource arrays or requested from the Audio578260_PlaylistManager service. That
 * service answers with local broadcasts, after which the activity adopts the result, hands it to
 * the playback service, redraws the list and starts a cache sync task. Playback state reaches the
 * controls both through broadcasts and through direct calls on the bound service. Shuffle and
 * repeat modes persist in shared preferences, and a two-dialog flow fetches and shows track
 * details. onStart binds both services and registers the receivers, and onStop undoes this, so the
 * service fields are usable only between those callbacks.
 */
package com.ixtato.naywamitegovuanguosept;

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
import android.content.res.AssetFileDescriptor;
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
import android.text.format.DateUtils;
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

public class Audio578260 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemActionListener {

    /**
     * Each receiver is registered in onStart and unregistered in onStop. A null field means it is
     * not registered, which lets onStart skip a second registration.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcast;
    /**
     * At most one sync runs at a time: startCacheSync cancels the previous task before starting a
     * new one, and onStop cancels and drops it.
     */
    private PlaylistCacheSyncTask cacheSyncTask;

    private static boolean initialized = true;

    /**
     * The text last passed to setTrackTitle, kept even when the title view is missing. Several
     * places compare it with the no_track string to decide whether to blank or replace the title.
     * It is saved and restored under "StatusText".
     */
    private String statusText;
    /**
     * Background color of the music controls bar, set in onColorsChanged only when the new
     * background is not -1.
     */
    private int layoutColor;
    /**
     * Resolved in onCreate. The share paths use it to look up the app name for their fallback
     * text.
     */
    int themeId = -1;

    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Body of dialog 2, inflated anew each time onCreateDialog builds that dialog. onPrepareDialog
     * fills it, and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The six trackInfo fields hold what dialog 2 shows. showTrackInfo or one of the listener
     * classes fills them, and they survive recreation through the saved instance state. A null or
     * empty field hides its section of the dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details dialog 3 is fetching. It is non-null only while a lookup is wanted or
     * running, and it is saved as "GettingTrackInfo" so that a recreated activity prepares dialog
     * 3 again and restarts the lookup.
     */
    AudioItem pendingItem;
    /**
     * The running lookup. It is cancelled when the progress dialog is cancelled and in onDestroy,
     * and cleared when a result arrives.
     */
    TrackInfoTask trackInfoTask;

    // request code of the pending "set as sound" action and the track it applies to
    private int pendingType = -1;
    /**
     * Both values are -1 when nothing is pending and are always cleared together. The type is 1, 2
     * or 3, the same code that later serves as the permission request code.
     */
    private int pendingIndex = -1;

    /**
     * Written by ShoutcastResolveListener.onError and read by isNewUrl. volatile makes a write
     * visible to reads on other threads. Saved under "LastBad7Html".
     */
    volatile String lastBadStatusUrl;

    /**
     * True when the playlist comes through the playlist manager (load, expand, save) instead of
     * being built directly. onStop saves only then, and onRestart reloads only then.
     */
    private boolean playlistExpandable;

    /**
     * When true, the next refreshList or service connection plays index 0. autoPlayTrack takes
     * precedence over it.
     */
    private boolean autoPlayFirst;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;

    /**
     * Both are created in onCreate. Several methods call recyclerView.getAdapter() without a null
     * check, so they rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist on screen. A loaded or expanded playlist replaces it, and so does the service's
     * own instance when onServiceConnected finds the two are the same list.
     */
    private Playlist currentPlaylist;
    /**
     * The refresh menu item while the options menu exists and keeps it, and null otherwise. The
     * progress spinner is shown as its action view.
     */
    private MenuItem refreshItem;

    /**
     * Remembers a spinner request made before the menu existed. onCreateOptionsMenu applies it,
     * and the flag is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item.
     */
    private boolean needRefreshAction;

    /**
     * While false, onCreateOptionsMenu removes the share item from the options menu.
     */
    private boolean showShareAction = false;

    /**
     * True while dialog 2 is meant to be open. Its OK button and cancel clear it. It is saved, and
     * a restored true value makes onCreate request the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;

    /**
     * Index from the "AutoPlayTrack" extra, or -1. It is played once both the playlist and the
     * service are present, then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi cacheApi;

    /**
     * Read again from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;

    // 0xDFFFFFFF until the theme colors are applied
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

    /**
     * serviceBound turns true in onServiceConnected. serviceBindRequested is set when a bind is
     * issued, so onStart does not bind twice before the connection arrives. onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * These flags gate the matching context menu entries and handlers. They start false.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;

    /**
     * Null until the playback connection delivers the service, and set back to null in onDestroy.
     * Almost every use checks it first.
     */
    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService cacheService;

    /**
     * The visibility the next blink tick applies to the elapsed-time view.
     */
    private boolean blinkVisible = false;

    /**
     * Created on the thread that constructs the activity, so posted runnables run there.
     * showTrackInfo and onPrepareDialog use it to defer dialog work.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Applies playback broadcasts to the controls, but only while the service is playing this
     * screen's playlist. When another playlist plays, every action is ignored, so these controls
     * never follow it.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // This guard runs before any action is looked at, so ERROR and
            // NOW_PLAYING_TEXT_CHANGED for another playlist are dropped as well.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.ixtato.naywamitegovuanguosept.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ixtato.naywamitegovuanguosept.extra.STATE");
                intent.getIntExtra("com.ixtato.naywamitegovuanguosept.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the exact name of a State constant. A missing
                // or unknown name makes valueOf throw out of onReceive.
                AudioService.State state = AudioService.State.valueOf(stateName);
                switch (state) {
                    // While a track is preparing, the title shows the service's now-playing text
                    // and the position resets to 0:00. The buttons already show the playing
                    // layout.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        stopTitleBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Stopped: {
                        // onStop sets seekBar to null, so the bar may have to be found again here.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayControls(false);
                        stopTitleBlink();
                        // On stop, the title is cleared unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing:
                        updateMusicControls();
                        updatePlayControls(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayControls(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so that the list marks the playing or
                // paused track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.ixtato.naywamitegovuanguosept.broadcast.POSITION_CHANGED".equals(action)) {
                // SEEK_POSITION is in the same units as the bar's maximum, which
                // updateMusicControls sets to the track duration.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixtato.naywamitegovuanguosept.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }

            if ("com.ixtato.naywamitegovuanguosept.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                        intent.getStringExtra("com.ixtato.naywamitegovuanguosept.extra.NOW_PLAYING_TEXT");
                // A null or empty text shows no_track. When the service is stopped and the title
                // shows something other than no_track, a real text is replaced by an empty title.
                // For example, after a stop that left "Song A" on screen, the title goes blank
                // instead of showing the new text.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
                return;
            }

            // TRACK_CHANGED returns without touching the views.
            if ("com.ixtato.naywamitegovuanguosept.broadcast.TRACK_CHANGED".equals(action))
                return;

            // A null ERROR_MESSAGE leaves the current title as it is.
            if ("com.ixtato.naywamitegovuanguosept.broadcast.ERROR".equals(action)) {
                String statusMsg = intent.getStringExtra("com.ixtato.naywamitegovuanguosept.extra.ERROR_MESSAGE");
                if (statusMsg != null) {
                    setTrackTitle(statusMsg);
                }
            }
        }
    }

    /**
     * Its onReceive ignores every intent.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Both ringtone service actions are matched, but neither changes any state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixtato.naywamitegovuanguosept.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ixtato.naywamitegovuanguosept.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to the playlist manager's broadcasts: a loaded or expanded playlist becomes
     * currentPlaylist and is handed to the service, a failed load falls back to an expand, and an
     * expand error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixtato.naywamitegovuanguosept.Audio578260.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before currentPlaylist is replaced, so it compares the service with the
                // old list. A service without a playlist also counts as a match.
                boolean playingMatch = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(currentPlaylist));
                // The modes come from preferences and are written onto the loaded playlist, so the
                // user's current shuffle and repeat settings override whatever the stored playlist
                // carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                // The manager publishes its result through a static field rather than the intent.
                // A null result means the broadcast is ignored.
                Playlist loadedPlaylist = Audio578260_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist == null) {
                    return;
                }

                currentPlaylist = loadedPlaylist;
                currentPlaylist.repeatMode = repeatMode;
                currentPlaylist.playlistMode = shuffleMode;

                // The service sync runs before refreshList, so the adapter and the cache sync see
                // the current index that syncServicePlaylist may have just set.
                syncServicePlaylist(currentPlaylist);

                refreshList();

                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());

                // A loaded playlist is written back straight away, carrying the modes applied
                // above.
                savePlaylistState();

                // When the service was playing the old list, or had none, it gets the new instance
                // and its retry count is reset.
                if (playingMatch) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.retryCount = 0;
                }

                updateMusicControls();

                // The pause blink is restarted because the title and time views were just reset by
                // updateMusicControls.
                if (audioService != null && isPlayingCurrentPlaylist()) {
                    AudioService.State state = audioService.getState();
                    if (state == AudioService.State.Paused) {
                        startTitleBlink();
                    }
                }

                return;
            }

            // When no stored playlist could be loaded, one is expanded from the resource arrays
            // instead.
            if ("com.ixtato.naywamitegovuanguosept.Audio578260.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            // Like PLAYLIST_LOADED, but without the save here, since the expand request already
            // asked the manager to save afterwards. The spinner stops even when no playlist is
            // available.
            if ("com.ixtato.naywamitegovuanguosept.Audio578260.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingMatch = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(currentPlaylist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio578260_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.playlistMode = shuffleMode;

                    syncServicePlaylist(currentPlaylist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playingMatch) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.retryCount = 0;
                    }
                }

                stopRefreshProgress();

                return;
            }

            // PLAYLIST_SAVED needs no action.
            if ("com.ixtato.naywamitegovuanguosept.Audio578260.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }

            if ("com.ixtato.naywamitegovuanguosept.Audio578260.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.ixtato.naywamitegovuanguosept.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // STATUS must be the exact name of a PlaylistStatus constant, or valueOf
                    // throws out of onReceive.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            // Only an expand error changes the screen, by stopping the spinner.
                            // Load and save errors leave it unchanged.
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Each tick flips the elapsed-time view between visible and invisible. blinkVisible holds the
     * value the next tick applies.
     */
    private TitleBlinker titleBlinker = new TitleBlinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible
                        ? View.VISIBLE
                        : View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second and reposts itself only while it reports playing, so the
     * loop ends on pause or stop. updateMusicControls starts it.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null)
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has none. The bar is then given -1, which
                    // a ProgressBar clamps to its minimum, and the time shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // The delayed post goes through the bar's own message queue.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
        }
    };

    /**
     * Runs when the playback service binds. It adopts or hands over playlists, and it performs any
     * auto-play that had to wait for the service.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder passes the service through serviceReference. The result may be null,
            // which is why every use below checks it.
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            serviceBound = true;

            // Controls are refreshed before the playlist reconciliation, while the service still
            // holds its previous playlist.
            updateMusicControls();

            if (audioService != null && isPlayingCurrentPlaylist()) {
                AudioService.State state = audioService.getState();
                if (state == AudioService.State.Paused) {
                    startTitleBlink();
                }
            }

            // A service with no playlist, or an empty one, takes ours. A service already holding
            // the same list keeps its instance and the screen adopts it, so the list shows the
            // service's current index and state. Any other playlist in the service is left alone.
            if (currentPlaylist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.retryCount = 0;
                    audioService.setResume(false);
                } else if (currentPlaylist.isSameAs(servicePlaylist)) {
                    // The adapter receives the service's instance too, otherwise it would keep
                    // drawing the replaced object.
                    currentPlaylist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit track from the intent wins over auto-playing the first track. Both
                // flags are cleared so this happens once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Binds the cache service. Its connect step names the cache files and starts a sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            cacheBound = true;

            // The cache file names are set immediately on connect. A disconnect only clears
            // cacheBound and drops cacheApi.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeFile("Audio578260_cache.dat");
            // The sync starts only if a playlist already exists. Otherwise refreshList starts it
            // once the playlist arrives.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheApi = null;
        }
    };

    /**
     * Dialog 2 shows track details and dialog 3 shows progress while they are fetched. The
     * activity caches each created dialog by id and calls onPrepareDialog before every show, which
     * is where the content is filled in and the lookup starts.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                // A fresh view is created with each new dialog 2, and trackInfoView always points
                // at the view of the latest one.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Closing the dialog clears the flag, so a later recreation does
                                // not reopen it.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running info task and clears
                // pendingItem, so a saved state does not restart the request. removeDialog
                // discards the cached dialog instance.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * SEQUENTIAL and any other mode show the plain shuffle icon tinted inactive. SHUFFLE keeps the
     * current drawable and tints it active. A null mode makes the switch throw a
     * NullPointerException.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
        ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn == null)
            return;

        switch (mode) {
            case SEQUENTIAL:
                btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            case SHUFFLE:
                btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Applies the mode to the shown playlist and to the service's playlist, refreshes the
     * indicator, stores the mode and optionally shows a toast.
     */
    private void setShuffleMode(Playlist.PlaylistMode mode, String confirmMessage) {
        if (currentPlaylist != null) {
            currentPlaylist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }

        // The service's list is shuffled only when hasSameOrder says it differs from the shown
        // one. When the service holds the instance that was just shuffled above, it keeps that
        // order instead of being shuffled a second time.
        Playlist svcPlaylist = null;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }
        if (svcPlaylist != null) {
            svcPlaylist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE &&
                    (currentPlaylist == null || !svcPlaylist.hasSameOrder(currentPlaylist))) {
                svcPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // The same preferences file also holds REPEAT_MODE, which setRepeatMode writes.
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // PLAYLIST_MODE stores the PlaylistMode name that getShuffleMode reads back. commit
                // writes synchronously, so a following read sees the new value.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // The menu paths pass null, so only the indicator button shows a toast.
        if (confirmMessage != null && confirmMessage.length() > 0) {
            showToast(confirmMessage);
        }
    }

    /**
     * Preferences decide the mode. The playlist, then the service, then SEQUENTIAL are consulted
     * only when no preferences object was returned.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode shuffleMode = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            // A stored name that no longer matches a PlaylistMode constant makes valueOf throw.
            // Without a stored value the default is SEQUENTIAL.
            shuffleMode = Playlist.PlaylistMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        // shuffleMode stays null only when preferences is null.
        if (shuffleMode == null) {
            if (currentPlaylist != null) {
                shuffleMode = currentPlaylist.playlistMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getPlaylistMode();
                } else {
                    shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    /**
     * Plays the tapped row. Negative positions, such as RecyclerView.NO_POSITION (-1), are
     * ignored.
     */
    @Override
    public final void onItemClick(int pos) {

        if (pos < 0) {
            return;
        }

        playTrack(pos);
        String eventKey = getEventKey();
        String eventTitle = getString(R.string.Audio578260_activity_title);
    }

    /**
     * Each entry's group id names the action and its item id carries the list position.
     * onContextItemSelected decodes both. Invalid positions produce an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            AudioItem item = currentPlaylist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The track-info entry is added only when the item exists. The sound entries
                // depend on the feature flags, and the ringtone entry also needs telephony.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio578260_activity_title);
    }

    /**
     * OFF and unknown modes show the repeat icon tinted inactive, ONE_TRACK the repeat-one icon
     * tinted active, and ALL_TRACKS the repeat icon tinted active.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator == null)
            return;

        switch (mode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                return;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                // The second setColorFilter replaces this filter, so the active color is what
                // shows.
                repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                return;
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }
    }

    /**
     * Pushes the mode to the service and the shown playlist, refreshes the indicator and stores
     * the mode under REPEAT_MODE. commit writes synchronously, so getRepeatMode reads the new
     * value at once.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String confirmMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (confirmMessage != null && confirmMessage.length() > 0) {
            showToast(confirmMessage);
        }
    }

    /**
     * Mirrors getShuffleMode. Without a stored value the mode is OFF, a stored name that matches
     * no RepeatMode constant makes valueOf throw, and the fallbacks run only when preferences is
     * null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (currentPlaylist != null) {
                repeatMode = currentPlaylist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }

    /**
     * Shuffle and repeat modes live in this named file. The list position and saved track instead
     * go to getPreferences, the activity's own file.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.ixtato.naywamitegovuanguosept.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument. Back or
     * outside touches go to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Shows pause and hides play only when playing is true and the service holds this screen's
     * playlist. In every other case play is shown and pause hidden. The buttons are looked up on
     * first use.
     */
    private void updatePlayControls(boolean playing) {
        boolean isThisPlaylist = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isNewUrl(String url) {
        // True only for a non-null string different from lastBadStatusUrl. For a live item whose uri
        // matches lastBadStatusUrl, the info dialog shows empty info instead of fetching it.
        return url != null && !url.equals(lastBadStatusUrl);
    }

    /**
     * False without a cache service or without a file name. Otherwise it checks the path that the
     * cache service maps the name to.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * Turns live-stream metadata into the dialog 2 fields. The work is posted to handler, so the
     * dialog calls run on that handler's thread whatever thread the listener calls from.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata track) {
        trackInfoTask = null;
        pendingItem = null;

        // The task and pending item are cleared before posting, so a state saved in between does
        // not restart the lookup.
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // StreamMetadata.empty() is compared by identity and marks "no metadata". Only
                    // the item title is shown then, and the station section is empty, which hides
                    // it in onPrepareDialog.
                    if (track == null || track == StreamMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // Two separators sit between the item title and the stream title, so
                        // "Radio" and "Song" become "Radio", an empty line, then "Song".
                        String nl = System.getProperty("line.separator");
                        if (track.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title +
                                    nl + nl +
                                    track.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A status other than 0 is reported online. The listener, peak, maximum
                        // and bitrate lines follow, one per line.
                        trackInfoShoutcast =
                                getString(track.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) +
                                        nl +
                                        getString(R.string.metadata_current_listeners,
                                                track.currentListeners,
                                                track.uniqueListeners) +
                                        nl + getString(R.string.metadata_peak_listeners, track.peakListeners) +
                                        nl + getString(R.string.metadata_max_listeners, track.maxListeners) +
                                        nl + getString(R.string.metadata_bitrate, track.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * The live-stream lookup's listener. Codes -3 (no status line) and -1 (status page not fetched)
     * record the url in lastBadStatusUrl, so it is not asked again; onResolved still follows.
     */
    static final class ShoutcastResolveListener implements LoadListener.ResolveListener {
        final Audio578260 owner;

        final AudioItem item;

        ShoutcastResolveListener(final Audio578260 owner, final AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onResolved(final StreamMetadata result) {
            owner.showTrackInfo(item, result);
        }

        @Override
        public final void onError(final String url, final int type) {
            // Only types -3 and -1 record the url. Other error types are ignored.
            if((type == -3) || (type == -1)) {
                owner.lastBadStatusUrl = url;
            }
        }
    }

    /**
     * The tag lookup's listener for the asset and URI tasks. result is null when nothing could be
     * read; artist, album and year are then empty.
     */
    static final class TrackInfoResultListener implements TrackInfoListener {
        final Audio578260 owner;

        final AudioItem item;

        TrackInfoResultListener(final Audio578260 owner, final AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo result) {
            // Dialog 3 is removed and the task and pending item cleared before the details are
            // rebuilt and dialog 2 is shown.
            owner.removeDialog(3);
            owner.trackInfoTask = null;
            owner.pendingItem = null;
            // An empty tag title falls back to the item title.
            owner.trackInfoTitle = (null != result && null != result.title && result.title.length() > 0)
                    ? result.title : item.title;
            if(null != result) {
                owner.trackInfoArtist = result.artist;
                owner.trackInfoAlbum = result.album;
                owner.trackInfoYear = result.year;
            }
            else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            // Dialog 2 opens only after every field is filled.
            owner.showingTrackInfo = true;
            owner.trackInfoScrollY = 0;
            owner.showDialog(2);
        }
    }

    /**
     * Posted when an asset cannot be opened for its tags: the dialog shows the track's own title
     * and description.
     */
    static final class AssetUnreadableRunnable implements Runnable {
        final Audio578260 owner;

        final AudioItem item;

        AssetUnreadableRunnable(final Audio578260 owner, final AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            owner.trackInfoTask = null;
            owner.pendingItem = null;
            owner.trackInfoScrollY = 0;
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.showingTrackInfo = true;
            owner.showDialog(2);
        }
    }

    /**
     * Posted when dialog 3 is prepared with no pending item.
     */
    static final class NoPendingItemRunnable implements Runnable {
        final Audio578260 owner;

        NoPendingItemRunnable(final Audio578260 owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    // Brings the service's playlist in line with a freshly loaded or expanded playlist
    private void syncServicePlaylist(Playlist playlist) {
        // At both call sites currentPlaylist has just been set to playlist. Without a service
        // playlist, the new list is simply handed over. If the service list does not match and is
        // not the same list, the method returns and the service keeps playing its own list.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the lists already match, the index search is skipped and only the state is
                // copied.
                if (!servicePlaylist.matches(currentPlaylist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // Uses the service's current index when the item there is the item the service
                    // is playing. Otherwise it searches the new list by item and then by uri. For
                    // example, if the service is at 3 but is playing an item found at 5 of the
                    // reloaded list, 5 becomes the current index.
                    int nowPlaying = servicePlaylist.getCurrentIndex();
                    if (nowPlaying == -1 ||
                            !AudioItem.same(servicePlaylist.getItem(nowPlaying), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            nowPlaying = playlist.indexOf(playingItem);

                            if (nowPlaying == -1)
                                nowPlaying = playlist.indexOfUri(playingItem.uri);
                        } else {
                            nowPlaying = -1;
                        }
                    }

                    // An index that was not found (-1) leaves the new playlist's current index
                    // unchanged.
                    if (playlist.isValidIndex(nowPlaying)) {
                        playlist.setCurrentIndex(nowPlaying);
                    }
                }

                // The service's playback state is copied, so the list shows the right playing or
                // paused marker.
                playlist.state = audioService.getState();
            }

            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Reconciles the cache service's record of each track with the files actually present and with
     * what the service is playing. It runs in the background, reading the activity's fields
     * directly, and returns whether any entry changed so onPostExecute can redraw the list.
     */
    final class PlaylistCacheSyncTask extends AsyncTask<Object, Integer, Object> {
        Audio578260 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean cacheStateChanged = false;

            // Nothing is done unless there is both a playlist and a cache service. Without either,
            // the result is false.
            if (activity.currentPlaylist != null && activity.cacheService != null) {
                boolean isOnline = ConnectivityChecker.isOnline();
                boolean canDownload = ConnectivityChecker.canDownload();
                // With a playback service, the loop also updates the status of the track that is
                // playing. Without one, the second loop only reconciles downloaded flags.
                if (activity.audioService != null) {
                    boolean servicePlaylistMatch = activity.currentPlaylist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, the empty item is used, so no track of
                    // this list counts as playing.
                    AudioItem now = servicePlaylistMatch ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.currentPlaylist.size();
                    for (int index = 0; index < trackCount && !isCancelled(); ++index) {
                        AudioItem item = activity.currentPlaylist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean playingMatch = item.isSameItem(now);
                            // Only tracks the cache already tracks get their downloaded flag and
                            // status reconciled. The playing-track step further down applies to
                            // every track.
                            if (activity.cacheService.isTracked(uri)) {

                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                // A track flagged as cached loses the flag when the device is
                                // offline or its file is gone. A DOWNLOADED track without the flag
                                // gains it if the file is present, and otherwise falls back to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(isOnline && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        cacheStateChanged = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (isOnline && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    cacheStateChanged = true;
                                }

                                CacheItem.Status itemStatus = cacheItem.status;

                                // When downloading is possible, QUEUED tracks start downloading if
                                // they are downloadable and not live. A track marked PLAYING or
                                // STREAMING that is not the service's current track becomes
                                // STOPPED.
                                if (canDownload && itemStatus == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((itemStatus == CacheItem.Status.PLAYING ||
                                        itemStatus == CacheItem.Status.STREAMING) &&
                                        (!servicePlaylistMatch || !playingMatch)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                    cacheStateChanged = true;
                                }
                            }
                            // The playing track is marked STREAMING or PLAYING while playing, and
                            // PAUSED while paused. In any other state continue skips the change
                            // flag.
                            if (servicePlaylistMatch && playingMatch) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.Status.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
                                } else {
                                    continue;
                                }
                                cacheStateChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service, flags are only reconciled. A track whose
                    // downloaded flag already agrees with its file is skipped.
                    int trackCount = activity.currentPlaylist.size();
                    for (int index = 0; index < trackCount && !isCancelled(); ++index) {
                        AudioItem item = activity.currentPlaylist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (isOnline && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isOnline && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                cacheStateChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.currentPlaylist != null && activity.cacheService == null) {

            }

            // Boxed into the Object that onPostExecute casts back to Boolean.
            return new Boolean(cacheStateChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheStateChanged = (Boolean) result;
            // The list is redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && cacheStateChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * statusText is updated even when the title view cannot be found, so the saved state and later
     * comparisons still see the new text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The time views are cached after their first lookup, and each setter does nothing while its
     * view is absent.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected final void setLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up ads again in the content ad container after the base class update.
     */
    @Override
    public final void updateAds() {
        super.updateAds();
        AdHelper.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected final boolean shouldApplyTheme() {
        return themeChecker.check(this, "none");
    }

    /**
     * A background of -1 leaves the bar's color unchanged. The foreground is passed on, and
     * applyColors treats -1 as "take the toolbar theme's color".
     */
    @Override
    protected final void onColorsChanged(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            layoutColor = backgroundColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(layoutColor);
            }
        }
        applyColors(foregroundColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Playback, ringtone and playlist broadcasts all go through this in-process manager.
        localBroadcast = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio578260_activity_title);

        ViewStub vs;
        // The stub and the container found later in onColorsChanged share the music_controls id.
        vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps its own id rather than taking the stub's.
            vs.setInflatedId(View.NO_ID);
            View musicControls = vs.inflate();
            if (musicControls == null) {
                vs.setVisibility(View.GONE);
            }
        }

        // Every transport and mode button routes to onClick, which tells them apart by view id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(Audio578260.this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(Audio578260.this);
        }
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(Audio578260.this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(Audio578260.this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(Audio578260.this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(Audio578260.this);
        }

        // The layout must contain the recycler, since the following calls do not check for null.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the theme id has not been resolved yet.
        if (themeId == -1) {
            themeId = AppInfo.getThemeId(this);
        }

        // Records whether a track-info lookup was in progress when the activity was torn down.
        boolean hadPendingItem = false;
        // Keys here must match those written in onSaveInstanceState. A restored statusText is
        // shown at once.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadStatusUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            hadPendingItem = this.pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, meaning no track is auto-played.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;
        // When the manager is idle, the playlist is either requested from it or built here. While
        // it is busy, onCreate waits for its broadcast.
        if (!Audio578260_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio578260_track_types,
                    R.array.Audio578260_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age drops from one day to 0 when a track-info dialog was showing or
                // pending.
                requestPlaylistLoad(showingTrackInfo || hadPendingItem
                        ? 0L
                        : DateUtils.DAY_IN_MILLIS);
            } else {
                // A playlist that cannot be expanded is built directly from the four resource
                // arrays with the stored modes. Its name matches the folder that the asset info
                // lookup falls back to.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Audio578260/playlist_1018601_612866_578260";
                builder = builder.fromResources(this,
                        R.array.Audio578260_track_files,
                        R.array.Audio578260_track_titles,
                        R.array.Audio578260_track_descriptions,
                        R.array.Audio578260_track_types);
                builder.creationMode = Playlist.CreationMode.AUTOMATIC;
                builder.playlistMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = this.getClass().getName();
                currentPlaylist = builder.build();

                refreshList();
            }
        } else {
            // A fresh start works out again whether the playlist is expandable. A restored one
            // keeps the saved flag. The spinner is shown only while an expand is running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio578260_track_types,
                        R.array.Audio578260_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio578260_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Only the rotation is recorded here.
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyColors(-1);
    }

    /**
     * Asks the manager to load the named playlist file. maxAgeMillis is passed as
     * MAX_AGE_MILLISECS, and the result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.ixtato.naywamitegovuanguosept.Audio578260.PlaylistManager.action.LOAD",
                null,
                this,
                Audio578260_PlaylistManager.class);
        loadIntent.putExtra("com.ixtato.naywamitegovuanguosept.PlaylistManager.extra.FILENAME", "Audio578260_playlist.json");
        loadIntent.putExtra("com.ixtato.naywamitegovuanguosept.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Syncs the cache entries once both the playlist and the cache service are here, cancelling a
     * sync still running.
     */
    private void startCacheSync() {
        if (currentPlaylist == null || cacheService == null)
            return;
        if (cacheSyncTask != null)
            cacheSyncTask.cancel(true);
        cacheSyncTask = new PlaylistCacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Puts currentPlaylist into the list, creating the adapter the first time and swapping its
     * playlist afterwards, then restarts the cache sync and restores the scroll position. It also
     * performs a pending auto-play once the service is present.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    currentPlaylist,
                    R.layout.audio_list_row_audio578260));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }
        // Every refresh restarts the sync, because the entries belong to the playlist just shown.
        startCacheSync();

        // listIndex comes from saveListState, and 0 when nothing was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play needs both a playlist and a service. Without them the flags stay set for
        // onServiceConnected.
        if (currentPlaylist == null || audioService == null)
            return;

        if (autoPlayTrack >= 0) {
            boolean playingMatch = currentPlaylist.isSameAs(audioService.getPlaylist());

            // Playback starts only when the service is stopped, or paused on a different list, so
            // a playing track or a paused track of this list is not interrupted. The request is
            // cleared even when nothing is played.
            if (audioService.isStopped() || (audioService.isPaused() && !playingMatch)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            autoPlayFirst = false;
            return;
        }

        // Auto-playing the first track follows the same rule as the explicit index.
        if (!autoPlayFirst)
            return;

        boolean playingMatch = currentPlaylist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !playingMatch)) {
            playTrack(0);
        }
        autoPlayFirst = false;
    }

    /**
     * Request code 50 is the system write-settings screen opened by
     * requestWriteSettingsPermission. When the permission was granted the pending action goes on
     * to the storage check; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both halves of the pending action must be set, or there is nothing to resume.
                if (pendingType != -1 && pendingIndex != -1) {
                    requestStoragePermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons. Each button sends an action intent to the service, except that
     * previous and next fall back to moving the playlist locally when the service is not playing
     * this list.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands the service the shown playlist and asks it to play that list's current index,
        // or 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.retryCount = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.ixtato.naywamitegovuanguosept.extra.TRACK_INDEX",
                        currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                playIntent.putExtra("com.ixtato.naywamitegovuanguosept.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventKey();
                getString(R.string.Audio578260_activity_title);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // isPlayingCurrentPlaylist guarantees audioService is non-null here. Otherwise only
            // the playlist's current index moves and the rows are redrawn, without starting
            // playback.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (currentPlaylist != null) {
                currentPlaylist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (currentPlaylist != null) {
                currentPlaylist.next(Playlist.AdvanceType.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between the two modes. Any mode other than SEQUENTIAL turns shuffle off.
            if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each press cycles the repeat mode OFF, then ONE_TRACK, then ALL_TRACKS, then back to
            // OFF.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * On API 23 and later the system decides. Earlier versions have no such permission, so the
     * result is true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Stores the pending action, then asks the user. OK opens the write-settings screen for this
     * package with request code 50, and onActivityResult continues from there. The negative button
     * or a cancel drops the pending action.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        pendingType = type;
        pendingIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixtato.naywamitegovuanguosept"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * The type doubles as the permission request code, so onRequestPermissionsResult can map 1, 2
     * and 3 back to a sound type. When storage is already granted, the sound is set at once and
     * the pending action is cleared.
     */
    private void requestStoragePermission(final int type, final int index) {
        pendingType = type;
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // The rationale dialog appears only when the system says one should be shown.
            // Otherwise the request goes out directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingType is read when OK is pressed. It still holds
                                        // the type stored above unless something reset it in
                                        // between.
                                        ActivityCompat.requestPermissions(Audio578260.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Type 1 maps to the ringtone, 2 to the notification sound and 3 to the alarm. Any
            // other type does nothing.
            switch (type) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * The position comes from pendingIndex, stored when the request started. Only a granted first
     * result sets the sound.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Pending values are cleared after every result, including codes passed to the base class.
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Checks in order that external storage is mounted, that the index names an item, that the
     * item is not a live stream, and that a ringtone request has telephony. Only then is the work
     * handed to SetRingtoneService, which reports back through the ringtone broadcasts.
     */
    private void setAsSound(int index, int type) {
        boolean isStorageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (!isStorageAvailable) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }

        if (this.currentPlaylist != null) {
            AudioItem item = currentPlaylist.isValidIndex(index) ? currentPlaylist.getItem(index) : null;
            if (item != null) {

                if (item.trackType.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG)
                            .show();
                    return;
                }

                // Only the ringtone type needs telephony. Notification and alarm sounds pass on
                // devices without it.
                if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                            .show();
                    return;
                }

                // The service receives the item, the playlist folder and the RingtoneManager type.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.ixtato.naywamitegovuanguosept.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.ixtato.naywamitegovuanguosept.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                intent.putExtra("com.ixtato.naywamitegovuanguosept.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);

            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE means no phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Maps the three RingtoneManager types to their display names. setAsSound is called only with
     * these three in the code here.
     */
    private String getSoundTypeName(int type) {
        int typeNameResId = -1;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameResId = R.string.alarm_sound;
                break;
            default:
                // Any other type throws IllegalArgumentException.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeNameResId);
    }

    /**
     * Binds the playback and cache services and registers the three receivers. It ends with a
     * controls refresh, which shows the idle layout until the playback connection arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read again on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            // The flag is set before binding, so a second onStart before onServiceConnected does
            // not bind again.
            serviceBindRequested = true;

            Intent intent = new Intent("com.ixtato.naywamitegovuanguosept.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.ixtato.naywamitegovuanguosept.extra.PLAYER_TYPE", 0);

            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        }
        // The cache binding depends only on cacheBound, which becomes true in onServiceConnected.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Filters need CATEGORY_DEFAULT because they declare that category, which an intent's
        // categories must match.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceIntentFilter = new IntentFilter("com.ixtato.naywamitegovuanguosept.broadcast.STATE_CHANGED");
            audioServiceIntentFilter.addAction("com.ixtato.naywamitegovuanguosept.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceIntentFilter.addAction("com.ixtato.naywamitegovuanguosept.broadcast.POSITION_CHANGED");
            audioServiceIntentFilter.addAction("com.ixtato.naywamitegovuanguosept.broadcast.TRACK_CHANGED");
            audioServiceIntentFilter.addAction("com.ixtato.naywamitegovuanguosept.broadcast.ERROR");
            // Every filter here adds CATEGORY_DEFAULT in the same way.
            audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcast.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneIntentFilter = new IntentFilter("com.ixtato.naywamitegovuanguosept.SetRingtoneService.RINGTONE_SET");
            setRingtoneIntentFilter.addAction("com.ixtato.naywamitegovuanguosept.SetRingtoneService.ERROR");
            setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcast.registerReceiver(setRingtoneReceiver, setRingtoneIntentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistIntentFilter = new IntentFilter("com.ixtato.naywamitegovuanguosept.Audio578260.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.ixtato.naywamitegovuanguosept.Audio578260.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.ixtato.naywamitegovuanguosept.Audio578260.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.ixtato.naywamitegovuanguosept.Audio578260.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.ixtato.naywamitegovuanguosept.Audio578260.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcast.registerReceiver(playlistManagerReceiver, playlistIntentFilter);
            }
        }

        // With audioService still null on a first start, this shows the stopped layout and the
        // no_track title.
        updateMusicControls();
    }

    /**
     * The SAVE intent carries only the file name. The playlist itself travels through the
     * manager's static setLoadedPlaylist, which must be set before the service starts.
     */
    private void savePlaylistState() {
        Intent savePlaylistIntent = new Intent("com.ixtato.naywamitegovuanguosept.Audio578260.PlaylistManager.action.SAVE",
                null,
                this,
                Audio578260_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.ixtato.naywamitegovuanguosept.PlaylistManager.extra.FILENAME", "Audio578260_playlist.json");
        // The order matters: the playlist is published before the request is sent.
        Audio578260_PlaylistManager.setLoadedPlaylist(currentPlaylist);
        startService(savePlaylistIntent);
    }

    /**
     * Saves the playlist when the manager is idle, cancels the sync, unbinds both services and
     * unregisters the receivers. The title view and seek bar are dropped so they are looked up
     * again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The save is skipped while the manager is saving or expanding, since that work already
        // writes the file.
        if (playlistExpandable && !Audio578260_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistState();
        }

        // Cancelling the sync prevents a redraw after the views were torn down.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags reset so the next onStart binds anew.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcast.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcast.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Both are found again on next use, through setTrackTitle and updateMusicControls.
        trackTitleView = null;
        seekBar = null;

        // The refresh spinner is cleared, along with any spinner request still waiting for the
        // menu.
        stopRefreshProgress();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Stops any running track-info lookup and drops the service reference.
     */
    @Override
    protected void onDestroy() {

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        // From here on the service is no longer reachable through this activity.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Turns the refresh item into a spinner. Before the menu exists, the flag records the request,
     * and onCreateOptionsMenu applies it.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears a spinner request still waiting for the menu.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * True only when a service is bound, a playlist exists, and isSameAs reports they are the same
     * list.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null &&
                currentPlaylist != null && currentPlaylist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. When the service is
     * not playing this list, everything resets to the idle layout. Otherwise the bar is sized to
     * the duration, positioned, polled and wired for seeking.
     */
    private void updateMusicControls() {
        // The bar is looked up on every call, since onStop sets the field to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // In the idle layout the bar is disabled and reset, the times read 0:00, and the title
        // shows no_track.
        if (this.audioService == null || !isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayControls(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            return;
        }

        seekBar.setEnabled(true);

        if (audioService.isPrepared()) {
            // The bar's maximum is the track duration, so progress uses the same units as
            // getCurrentPosition and seekTo.
            seekBar.setMax(audioService.getDuration());
            // The now-playing text replaces the title only when the title view has not been
            // cached, no status is set, or the title shows no_track. A live status or error text
            // is kept.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            int duration = audioService.getDuration();
            // A duration of -1 shows 0:00.
            setTotalTime(duration != -1 ?
                    TimeFormatter.format(duration) : "0:00");

            // Polling starts only while playing, and progressRunnable stops itself once playback
            // stops.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000L);
            }
        } else {
            seekBar.setProgress(0);
        }

        // A new listener replaces the old one on each call. Only user drags seek, and only while
        // this list is playing. The time text follows the drag either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBarView, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isPlayingCurrentPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // The buttons finally reflect whether the service is playing.
        updatePlayControls(audioService.isPlaying());
    }

    /**
     * Makes index the playlist's current track and asks the service to play it. It does nothing if
     * the adapter has no item there or the service is absent.
     */
    private void playTrack(int index) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(index);
        }
        // The item comes from the adapter, which shows currentPlaylist, so index means the same
        // position in both.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ?
                adapter.getItem(index) : null;
        // The service gets the playlist first, so the TRACK_INDEX in the play intent refers to
        // this list.
        if (item != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.retryCount = 0;
            audioService.setResume(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.ixtato.naywamitegovuanguosept.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Dropping the cached title view makes the next setTrackTitle find it again.
            trackTitleView = null;

            // Binding with the play intent is needed only when no connection exists yet. Otherwise
            // the controls refresh directly.
            if (!serviceBound) {
                serviceBindRequested = true;

                bindService(playIntent, playbackConnection, BIND_AUTO_CREATE);
            } else {
                updateMusicControls();
            }
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays, save it under the
     * playlist file and then broadcast PLAYLIST_EXPANDED. The intent is built on the application
     * context.
     */
    private void expandPlaylist() {
        Intent expandPlaylistIntent = new Intent("com.ixtato.naywamitegovuanguosept.Audio578260.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Audio578260_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audio578260/playlist_1018601_612866_578260";
        builder.creationMode = Playlist.CreationMode.AUTOMATIC;
        builder.playlistMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = this.getClass().getName();

        // The manager is given the playlist built from these settings (name, modes, id)
        // before the EXPAND request is sent.
        Audio578260_PlaylistManager.setLoadedPlaylist(builder.build());

        // The manager receives the arrays as resource ids, so it can read them itself.
        expandPlaylistIntent.putExtra("com.ixtato.naywamitegovuanguosept.PlaylistManager.extra.FILES_RES_ID", R.array.Audio578260_track_files);
        expandPlaylistIntent.putExtra("com.ixtato.naywamitegovuanguosept.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio578260_track_titles);
        expandPlaylistIntent.putExtra("com.ixtato.naywamitegovuanguosept.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio578260_track_descriptions);
        expandPlaylistIntent.putExtra("com.ixtato.naywamitegovuanguosept.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio578260_track_types);
        expandPlaylistIntent.putExtra("com.ixtato.naywamitegovuanguosept.PlaylistManager.extra.FILENAME", "Audio578260_playlist.json");
        expandPlaylistIntent.putExtra("com.ixtato.naywamitegovuanguosept.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandPlaylistIntent);

        // The spinner shows until PLAYLIST_EXPANDED or an expand error arrives.
        startRefreshProgress();
    }

    /**
     * Removes share unless showShareAction is set, and removes refresh unless needRefreshAction is
     * set. A spinner requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is kept only when refresh stays in the menu, and set to null otherwise,
        // which makes the spinner methods skip it.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu submenu = shuffleMenu.getSubMenu();
            if (submenu != null) {
                // Any mode other than SEQUENTIAL checks the "on" entry.
                Playlist.PlaylistMode mode = getShuffleMode();
                MenuItem item = submenu.findItem(mode == Playlist.PlaylistMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu submenu = repeatMenu.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Anything other than ONE_TRACK or ALL_TRACKS checks the off entry.
                int itemToCheck = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemToCheck = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemToCheck = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatItem = submenu.findItem(itemToCheck);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items that are fully handled return true at once. Unhandled ones, and the shuffle items, are
     * also offered to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuItemId = item.getItemId();
        boolean handled = true;

        switch (menuItemId) {
            // This entry only shows the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                break;
            }
            // The list position is saved before expanding, so refreshList can scroll back to it.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                String eventKey = getEventKey();
                String eventTitle = getString(R.string.Audio578260_activity_title);

                break;

            // The repeat entries need a playlist. Without one they fall through to the base class.
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.share: {
                // Shared text prefers the service's now-playing text, plus the uri of a remote
                // item. Without a track, the playlist's current item is used. Empty text falls
                // back to the app's name.
                String textToShare = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlayingTrack = audioService.getNowPlayingText();
                    if (nowPlayingTrack != null && nowPlayingTrack.length() > 0 && !nowPlayingTrack.equals(getString(R.string.no_track))) {
                        textToShare = getString(R.string.listening_to, nowPlayingTrack);
                    }
                    AudioItem previous = audioService.getCurrentItem();
                    if (previous != null && previous.hasShareableUri()) {
                        if (textToShare.length() > 0) {
                            textToShare += " ";
                        }
                        textToShare += previous.uri;
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    AudioItem track = currentPlaylist.getCurrentItem();
                    textToShare = buildTrackText(track);
                }
                if (textToShare.length() == 0) {
                    textToShare = getString(R.string.listening_to, AppInfo.getName(this, themeId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
                startActivity(shareIntent);
                break;
            }
            // The shuffle entries change the mode and still mark the item unhandled, so the base
            // class sees it as well.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            default:
                handled = false;
        }

        // The method returns false only when the base class also declines the item.
        if (!handled) {
            if (super.onOptionsItemSelected(item))
                return true;
        } else {
            return true;
        }

        return false;
    }

    /**
     * Decodes context menu entries. The item id is the list position and the group id is the
     * action: 6 info, 1 to 3 sounds, 4 share, 11 download and play, 12 download, 13 cancel
     * download, 14 and 15 play, 16 pause, 17 stop, 18 reset position, 19 delete from the cache.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // An item id of -1 carries no position, so the base class handles it.
        int srcIndex = menuItem.getItemId();
        if (srcIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
            case 6:
                if (currentPlaylist != null) {
                    AudioItem item = currentPlaylist.getItem(srcIndex);
                    if (item != null) {
                        boolean isLive = item.trackType.isLiveStream();
                        // Showing dialog 3 leads to onPrepareDialog, which starts the lookup for
                        // pendingItem.
                        pendingItem = item;
                        showDialog(3);
                    }
                }
                return true;
            // Sound entries first need the write-settings permission, then storage. Each step
            // stores the pending type and position.
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, srcIndex);
                    } else {
                        requestWriteSettingsPermission(1, srcIndex);
                    }
                }
                return true;
            }
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, srcIndex);
                    } else {
                        requestWriteSettingsPermission(2, srcIndex);
                    }
                }
                return true;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, srcIndex);
                    } else {
                        requestWriteSettingsPermission(3, srcIndex);
                    }
                }
                return true;
            // Share builds its text from the chosen track and falls back to the app name. Every
            // path returns true, including the toast paths.
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (currentPlaylist != null) {
                        AudioItem track = currentPlaylist.getItem(srcIndex);
                        if (track != null) {
                            String textToShare = buildTrackText(track);
                            if (textToShare.length() == 0) {
                                textToShare = getString(R.string.listening_to, AppInfo.getName(this, themeId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                return true;
            // Downloads the track and plays it once the download finishes, through a PendingIntent
            // aimed at AudioService. Live streams and tracks that cannot be downloaded are
            // skipped.
            case 11: {
                if (currentPlaylist != null) {
                    AudioItem track = currentPlaylist.getItem(srcIndex);
                    if (track != null && track.isDownloadable() && !track.trackType.isLiveStream()) {
                        // Fresh request codes come from IdGenerator. PendingIntents that differ
                        // only in extras are matched by request code, so each code has to be new.
                        int autoPlayRequestCode = IdGenerator.next();
                        Playlist playlist = currentPlaylist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.ixtato.naywamitegovuanguosept.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playIntent.putExtra("com.ixtato.naywamitegovuanguosept.extra.TRACK_INDEX", srcIndex);
                        playIntent.putExtra("com.ixtato.naywamitegovuanguosept.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.ixtato.naywamitegovuanguosept.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.ixtato.naywamitegovuanguosept.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio578260_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ixtato.naywamitegovuanguosept.extra.TITLE", title);
                        }
                        // Besides the track index, playlist id and manager prefix, the play intent
                        // carries a PendingIntent for the manager's load request.
                        Intent loadIntent = Audio578260_PlaylistManager.createLoadIntent(this, "Audio578260_playlist.json");
                        playIntent.putExtra("com.ixtato.naywamitegovuanguosept.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, autoPlayRequestCode, playIntent, 0);

                        // With the cache service bound, the download is requested directly.
                        // Otherwise a DOWNLOAD intent with AUTOPLAY true starts it.
                        if (pendingPlayIntent != null) {
                            if (cacheService != null) {
                                cacheService.downloadWithOptions(track.uri, false, true, pendingPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.ixtato.naywamitegovuanguosept.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.ixtato.naywamitegovuanguosept.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.ixtato.naywamitegovuanguosept.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixtato.naywamitegovuanguosept.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                startService(downloadIntent);
                            }
                            getEventKey();
                            getString(R.string.Audio578260_activity_title);
                            return true;
                        }
                        // Reached only when no PendingIntent could be created.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                .show();
                        return true;
                    }
                }
                return true;
            }
            // A plain download without auto-play, through the bound service when possible and
            // through a DOWNLOAD intent otherwise.
            case 12: {
                if (currentPlaylist != null) {
                    AudioItem track = currentPlaylist.getItem(srcIndex);
                    if (track != null && track.isDownloadable() && !track.trackType.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(track.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.ixtato.naywamitegovuanguosept.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        downloadIntent.putExtra("com.ixtato.naywamitegovuanguosept.extra.FROM_URI", track.uri);
                        downloadIntent.putExtra("com.ixtato.naywamitegovuanguosept.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            }
            // Cancelling works only through a bound cache service. Without one, nothing happens.
            case 13: {
                if (currentPlaylist != null && cacheService != null) {
                    AudioItem track = currentPlaylist.getItem(srcIndex);
                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                        return true;
                    }
                }
                return true;
            }
            // Both group ids play the chosen track.
            case 14:
            case 15: {
                playTrack(srcIndex);
                getEventKey();
                getString(R.string.Audio578260_activity_title);
                return true;
            }
            // Pause and stop act only when the service holds this list and the chosen row is its
            // current track. Other rows are ignored.
            case 16: {
                if (audioService != null && currentPlaylist != null) {
                    boolean isCurrentPlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                    if (isCurrentPlaylist && currentPlaylist.isCurrentIndex(srcIndex)) {
                        audioService.retryCount = 0;
                        audioService.setResume(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                }
                return true;
            }
            case 17: {
                if (audioService != null && currentPlaylist != null) {
                    boolean isCurrentPlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                    if (isCurrentPlaylist && currentPlaylist.isCurrentIndex(srcIndex)) {
                        audioService.retryCount = 0;
                        audioService.setResume(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                }
                return true;
            }
            // Resets a track's saved position. The current track of the playing list also seeks to
            // 0. Other tracks only get their cache progress zeroed, which needs the cache service.
            case 18: {
                if (audioService != null && currentPlaylist != null) {
                    boolean positionReset = false;
                    boolean isCurrentPlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                    if (isCurrentPlaylist && currentPlaylist.isCurrentIndex(srcIndex)) {
                        audioService.retryCount = 0;
                        audioService.setResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(currentPlaylist.getItemUri(srcIndex), 0);
                        }
                        positionReset = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(currentPlaylist.getItemUri(srcIndex), 0);
                        positionReset = true;
                    }
                    // Rows are redrawn only when something was actually reset.
                    if (positionReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            case 19: {
                if (currentPlaylist != null) {
                    AudioItem track = currentPlaylist.getItem(srcIndex);
                    if (track != null) {
                        if (cacheService != null) {
                            cacheService.deleteCacheItem(track.uri);
                            return true;
                        }
                        // Without a bound cache service, the deletion goes out as a DELETE intent.
                        Intent removeIntent = new Intent("com.ixtato.naywamitegovuanguosept.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        removeIntent.putExtra("com.ixtato.naywamitegovuanguosept.extra.FROM_URI", track.uri);
                        startService(removeIntent);
                        return true;
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Stores the first fully visible row in listIndex, falling back to 0 when none is fully
     * visible, together with the playlist's state and current track. Nothing is stored before the
     * layout manager exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstView = layoutManager.findFirstCompletelyVisibleItemPosition();
            int listIndex = firstView != RecyclerView.NO_POSITION
                    ? firstView
                    : 0;
            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // The player state and current track are written only when a playlist exists.
                    // Otherwise only the position is stored.
                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.state.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Builds the "listening to" text for a track. The title is followed by artists, album and year
     * in parentheses, with any that are empty left out, then by the uri when it is shareable. For
     * example, title "Song", artists "A" and year "1999" give "Song (A, 1999)".
     */
    private String buildTrackText(AudioItem track) {
        String trackName = "";
        if (track != null) {
            String name = track.title;
            if (name != null && name.length() > 0) {
                String artists = track.artists;
                String album = track.album;
                String year = track.year;
                boolean hasArtists = artists != null && artists.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // No parentheses are added when artists, album and year are all empty.
                if (hasArtists || hasAlbum || hasYear) {
                    name += " (";
                    if (hasArtists) {
                        name += artists;
                        if (hasAlbum) {
                            name += ", " + album;
                        }
                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else if (hasAlbum) {
                        name += album;
                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else if (hasYear) {
                        name += year;
                    }
                    name += ")";
                }
                if (track.hasShareableUri()) {
                    if (name.length() > 0) {
                        name += " ";
                    }
                    name += track.uri;
                }
                trackName = name;
            } else {
                // A track without a title is described by its uri alone, and by an empty name when
                // that is missing too.
                String uri = track.uri;
                if (uri != null && uri.length() > 0) {
                    trackName = track.uri;
                }
            }
        }

        // The result is always wrapped in the listening_to format.
        return getString(R.string.listening_to, trackName);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The list position is saved on every pause, and configChanging is cleared.
     */
    @Override
    protected void onPause() {
        super.onPause();

        saveListState();
        configChanging = false;
    }

    /**
     * Keys must match the ones onCreate reads. pendingItem is written only when set, so its
     * absence restores null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadStatusUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is captured only while the dialog is showing. Otherwise the
        // last stored offset is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Marks that the activity is being kept across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The blink makes the elapsed time flash while paused.
     */
    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * The time view is made visible again so it is not left hidden mid-blink. Nothing happens
     * while that view has not been found.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * For an expandable playlist, a status of EXPANDED expands again and SAVED reloads with a
     * one-day maximum age. Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            // The manager's status is read from storage through this context.
            PlaylistStatus status = Audio578260_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Fills dialog 2 from the trackInfo fields, or starts the detail lookup for dialog 3.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Every section follows one rule: with text, its heading, divider and text are shown; when
        // empty, all three are hidden.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // The artist, album, year, station and description sections below all follow this
                // pattern.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artist != null)
                        artist.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (album != null)
                        album.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (year != null)
                        year.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout, when the dialog's
                            // content has its final height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (description != null)
                        description.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Picks the info source for the pending item. Live items use ShoutcastInfoTask unless
            // their uri matches lastBadStatusUrl. Assets read tags from the packaged file, and
            // everything else uses UriTrackInfoTask. Each listener opens dialog 2: the live one
            // through showTrackInfo, the tag one with the tags it read.
            final AudioItem item = pendingItem;
            if (item != null) {
                // A live item whose uri matches lastBadStatusUrl skips the network and shows the
                // item's own title and description at once.
                if (item.trackType.isLiveStream()) {
                    if (isNewUrl(item.uri)) {
                        pendingItem = item;

                        LoadListener.ResolveListener listener = new ShoutcastResolveListener(this, item);

                        ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    // Passing StreamMetadata.empty() makes showTrackInfo fill in the fields
                    // without station details.
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }

                // pendingItem stays set while the task runs, so a recreation in the meantime
                // restarts the lookup.
                pendingItem = item;

                TrackInfoListener listener = new TrackInfoResultListener(this, item);

                // Assets are read from the app's packaged files. Any other item goes to
                // UriTrackInfoTask.
                if (item.isAsset()) {
                    AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                    trackInfoTask = task;
                    try {
                        String assetName = item.uri;
                        // A lookup restored after a turn runs before the playlist is loaded
                        // again; the folder is then the playlist's name, as onCreate builds it.
                        String folder = currentPlaylist != null ? currentPlaylist.folder
                                : "Audio578260/playlist_1018601_612866_578260";
                        // A folder F and an asset t.mp3 give F/t.mp3. A null or empty folder
                        // leaves the bare name.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + assetName : assetName;
                        // openFd throws IOException for a missing asset or one stored compressed,
                        // which leads to the fallback below.
                        task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        // The fallback is posted so the dialog changes happen after this prepare
                        // call returns.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;

                        if (this.handler != null) {
                            this.handler.post(new AssetUnreadableRunnable(this, item));
                        }
                        return;
                    }
                }

                // The remaining items are read by uri, with the same listener as assets.
                UriTrackInfoTask task = new UriTrackInfoTask(listener);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no pending item the progress dialog removes itself and a toast says so. The
            // removal is posted so it runs after this prepare call returns.
            if (this.handler != null) {
                this.handler.post(new NoPendingItemRunnable(this));
            }
        }
    }

    private void applyColors(int foregroundColor) {
        // -1 takes the control color of the toolbar theme. Without a toolbar theme, activeColor
        // keeps its previous value, 0xDFFFFFFF on first use.
        if (foregroundColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                foregroundColor = ThemeUtils.getControlColor(ThemeUtils.wrap(this, theme));
                activeColor = foregroundColor;
            }
        } else {
            activeColor = foregroundColor;
        }

        // The inactive color is derived from the active one through the toolbar theme. Without a
        // toolbar theme both are the same.
        inactiveColor = activeColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.wrap(this, theme), activeColor);
        }

        // Play, pause, previous, next, the title and both times take the active color.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start out inactive. updateShuffleIndicator and updateRepeatIndicator
        // later tint them active to match their mode.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Ignores empty messages, and shows non-empty ones through the single shared toast.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0)
            return;

        // The toast is created once with empty text and reused for every message.
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }
}
