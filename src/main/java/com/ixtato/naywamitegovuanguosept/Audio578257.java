/*
 * Shows an audio playlist in a RecyclerView with play, pause, previous, next, shuffle and repeat
 * controls, and drives playback by sending intents to a bound AudioService. The playlist is either
 * built directly from resource arrays or, when expandable, loaded or expanded by
 * Audio578257_PlaylistManager, which reports back through local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds the audio and cache services and registers the receivers,
 * and onStop saves, cancels, unbinds and unregisters them in turn. Player state comes back as
 * broadcasts that update the seek bar, title and buttons, while shuffle and repeat modes are kept
 * in SharedPreferences and pushed to both the local and the service playlist. Per-track context
 * menus open an asynchronous track-info lookup, set ringtones behind a two-step permission flow,
 * share, and manage cached downloads, which CacheSyncTask reconciles against the files on disk.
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

/**
 * The activity is its own click listener for the control buttons, and refreshList passes it to
 * PlaylistAdapter as the row click and row action listener, so row taps reach onItemClick and
 * onCreateItemContextMenu.
 */
public class Audio578257 extends AndromoActivity implements View.OnClickListener,
	PlaylistAdapter.OnItemActionListener, PlaylistAdapter.OnItemClickListener
{
	/**
	 * A value of -1 means the theme has not been resolved yet; onCreate fills it from AppInfo only
	 * while it is still -1, and the share code passes it to AppInfo.getName for the fallback share
	 * text.
	 */
	int themeId = -1;
	private static boolean enabled = true;
	/**
	 * Static, so one checker is shared by every instance of this activity; shouldApplyTheme asks
	 * it with the key "none".
	 */
	private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();
	
	/**
	 * These values serve as context-menu group ids, and the first three also serve as permission
	 * request codes: requestSetSound passes them to requestPermissions, and
	 * onRequestPermissionsResult maps them back to a RingtoneManager type.
	 */
	private static final int CONTEXT_MENU_RINGTONE = 1;
	private static final int CONTEXT_MENU_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_ALARM = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_DOWNLOAD = 11;
	private static final int CONTEXT_MENU_DOWNLOAD_ONLY = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_PLAY = 14;
	private static final int CONTEXT_MENU_PLAY_STREAM = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_RESET_POSITION = 18;
	private static final int CONTEXT_MENU_DELETE = 19;
	/**
	 * Request code for the system write-settings screen, used by requestWriteSettings and matched
	 * in onActivityResult; it lies outside the 1 to 19 range of the menu codes.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	/**
	 * Together these remember which sound action and which playlist position are waiting on a
	 * permission answer; -1 means nothing is pending, and every answer path sets both back to -1.
	 */
	private int permissionRequestCode = -1;
	private int permissionItemIndex = -1;
	
	private Playlist playlist;
	private AudioCacheApi cacheApi;
	/**
	 * Overwritten in onStart from PodcastPreferences, so STREAM only holds until the activity
	 * first starts.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private AudioService audioService;
	private Toast toast = null;
	/**
	 * Placeholder colors; applyThemeColors, called at the end of onCreate, replaces activeColor
	 * when the toolbar theme resolves, and inactiveColor is always rederived from activeColor.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	private int controlsColor;
	
	/**
	 * serviceConnected is set by playerConnection, and bindingPending marks a bindService call
	 * that is under way, so onStart and playTrack do not bind twice.
	 */
	private boolean serviceConnected = false;
	private boolean bindingPending = false;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	private boolean canShare = false;
	private boolean showShareAction = false;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Flipped on each run of blinkerRunner to alternate the current-time view between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private int rotation = -1;
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra, or -1 for none; it is consumed,
	 * and reset to -1, either when the player service connects or in refreshList, whichever first
	 * finds both a playlist and a service.
	 */
	private int pendingAutoPlayTrack = -1;
	
	private MenuItem refreshItem;
	/**
	 * Set when a refresh spinner is requested before the options menu exists; onCreateOptionsMenu
	 * checks it and applies the spinner once refreshItem is found. It is also saved in the
	 * instance state.
	 */
	private boolean refreshPending;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * When true, track 0 plays as soon as the service and the playlist are both ready; onCreate
	 * clears it, and each consumer sets it back to false.
	 */
	private boolean startPlayback;
	private boolean retaining;
	/**
	 * needRefreshAction decides whether the options menu keeps its refresh item;
	 * playlistIsExpandable means the playlist comes from the playlist manager rather than straight
	 * from resources. Both survive recreation through the instance state.
	 */
	private boolean needRefreshAction;
	private boolean playlistIsExpandable;

    /**
     * The track-info dialog's contents and its open flag; they are written to and read from the
     * saved instance state so the dialog can be refilled after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	private String statusText;
	private View trackInfoDialogView;
	int trackInfoScrollY;

	/**
	 * The lookup currently running for the info dialog; it is cancelled on destroy or when the
	 * progress dialog is cancelled, and cleared once a result is shown.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Track whose information is being fetched; it is stored as a Parcelable in the saved state,
	 * and onCreate treats a restored value as a pending lookup.
	 */
	AudioItem pendingItem;
	/**
	 * Last live-stream URL whose status lookup failed with code -3 or -1; isNewUrl skips the
	 * network lookup for it. Being volatile, a write from any thread is seen by the next read.
	 */
	volatile String lastBadStatusUrl;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        // Setup order matters: the control views are inflated and wired first, saved state is
        // restored, the auto-play extra is read, and only then is the playlist built or requested,
        // because refreshList and the playlist callbacks rely on recyclerView, layoutManager and
        // pendingAutoPlayTrack.
        super.onCreate(savedInstanceState);
        
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setActivityTitle(R.string.Audio578257_activity_title);

        // With NO_ID the inflated root keeps whatever id its own layout gives it rather than
        // taking the stub's id.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controls = controlsStub.inflate();
            if (controls == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // playButton and pauseButton may already have been looked up, because updatePlayButtons
        // caches them too, so each is fetched only when still null.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
                playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton b = (ImageButton)findViewById(R.id.prev);
        if (b != null)
            b.setOnClickListener(this);
        b = (ImageButton)findViewById(R.id.next);
        if (b != null)
            b.setOnClickListener(this);
        b = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (b != null)
            b.setOnClickListener(this);
        b = (ImageButton)findViewById(R.id.indicator_repeat);
        if (b != null)
            b.setOnClickListener(this);

		// recyclerView is used without a null check here and in many handlers, so the audio_main
		// layout must contain R.id.recycler.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (themeId == -1)
			themeId = AppInfo.getThemeId(this);
		
		// trackInfoPending becomes true when the info dialog was open or a lookup was under way;
		// it forces the playlist load below to use a max age of 0 instead of one day.
		boolean trackInfoPending = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoPending = showingTrackInfo;
			// The key must match the one written in onSaveInstanceState; the same holds for every
			// key read in this block.
			lastBadStatusUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				trackInfoPending = true;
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
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		Intent startIntent = getIntent();
		if (startIntent != null) {
			pendingAutoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}
		
		startPlayback = false;
		
		// When the manager is idle, an expandable playlist is loaded from storage with a max age
		// of 24 * 60 * 60 * 1000 = 86,400,000 ms unless track info is involved, while a fixed
		// playlist is built at once from the four resource arrays and shown by refreshList.
		if (!Audio578257_PlaylistManager.isLoading(this)) {
			playlistIsExpandable = Playlist.isExpandable(this,
											  R.array.Audio578257_track_types,
											  R.array.Audio578257_track_files);
			if (playlistIsExpandable) {
				needRefreshAction = true;
				// Attempt to load the playlist from local storage
				loadPlaylist((!showingTrackInfo && !trackInfoPending) ? 24 * 60 * 60 * 1000 : 0);
			} else {
				// The name and id set here match the ones expandPlaylist uses, and the shuffle and
				// repeat modes come from the stored preferences.
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.name = "Audio578257/playlist_1018601_612866_578257";
				builder = builder.fromResources(this,
						   R.array.Audio578257_track_files,
						   R.array.Audio578257_track_titles,
						   R.array.Audio578257_track_descriptions,
						   R.array.Audio578257_track_types);
				builder.creationMode = Playlist.CreationMode.AUTOMATIC;
				builder.playlistMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.id = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				// With the manager still loading and no saved state, the expandable flags are
				// recomputed from the resource arrays.
				needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
								                  R.array.Audio578257_track_types,
								                  R.array.Audio578257_track_files);
			}
			
			// An expand still running in the manager shows the refresh indicator.
			if (Audio578257_PlaylistManager.isExpanding(this)) {
				startRefresh();
			}
		} 
		
		// Routes the hardware volume keys to the music stream while this activity is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdHelper.setupAds(Audio578257.this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		// The default display's rotation is recorded once, at creation.
		Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();
		
		// Passing -1 tells applyThemeColors to take the color from the toolbar theme rather than
		// from an explicit value.
		applyThemeColors(-1);
    }

	@Override
    protected void onDestroy()
    {
		// Cancels any running info lookup and drops the pending track so that no result arrives
		// after destruction; audioService is cleared as well.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;

		audioService = null;
		super.onDestroy();
    }

	@Override
	protected final void onColorsChanged(int backgroundColor, int foregroundColor) {
		// A background of -1 leaves the controls bar untouched; the foreground color, including -1
		// for the theme color, is passed on to applyThemeColors.
		if (backgroundColor != -1) {
			controlsColor = backgroundColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(controlsColor);
		}
		applyThemeColors(foregroundColor);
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
		return getString(R.string.Audio578257_activity_title);
	}

	@Override
	protected final boolean shouldApplyTheme() {
		return themeChecker.check(this, "none");
	}

	@Override
	protected final void setLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void updateAds() {
		super.updateAds();
		AdHelper.setupAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Runs when the user comes back from the system write-settings screen. If writing is now
		// allowed and a sound request is still remembered, the flow goes on into requestSetSound
		// with the same code and index; otherwise the request is dropped. resultCode is not
		// consulted, only canWriteSettings.
		if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && permissionItemIndex != -1)
					requestSetSound(permissionRequestCode, permissionItemIndex);
			} else {
				permissionRequestCode = -1;
				permissionItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the context-menu code passed to requestPermissions; the position
		// comes from permissionItemIndex, saved before the request. The sound is set only when the
		// first result is a grant, and both pending fields are cleared for every request code,
		// including those handed to super.
		switch (requestCode) {
			case CONTEXT_MENU_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setSoundFromItem(this.permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case CONTEXT_MENU_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setSoundFromItem(this.permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case CONTEXT_MENU_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setSoundFromItem(this.permissionItemIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequestCode = -1;
		this.permissionItemIndex = -1;
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// When showShareAction is false the share item is removed; when it is true it always shows
		// as an action with the share icon.
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
			menu.removeItem(R.id.share);

		// Keeping refreshItem lets startRefresh and stopRefresh swap its action view for a
		// progress spinner; if a refresh was requested before the menu existed, the spinner is
		// applied here.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshPending)
				startRefresh();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
    }
    
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		// Ticks the submenu entries that match the stored modes: SEQUENTIAL ticks "off" and any
		// other shuffle mode ticks "on", while for repeat ONE_TRACK and ALL_TRACKS tick their own
		// entries and everything else ticks "off".
		MenuItem m = menu.findItem(R.id.shuffle_mode);
		if (m != null) {
			SubMenu s = m.getSubMenu();
			if (s != null) {
				Playlist.PlaylistMode mode = this.getShuffleMode();
				int item = (mode == Playlist.PlaylistMode.SEQUENTIAL) ?
							R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				m = s.findItem(item);
				if (m != null)
					m.setChecked(true);
			}
		}
		
		m = menu.findItem(R.id.repeat_mode);
		if (m != null) {
			SubMenu s = m.getSubMenu();
			if (s != null) {
				Playlist.RepeatMode mode = this.getRepeatMode();
				int item = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						item = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						item = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				m = s.findItem(item);
				if (m != null)
					m.setChecked(true);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // needSuper marks items this method does not fully consume; the shuffle entries set the
        // mode and still pass to super, while the repeat entries go to super only when there is no
        // playlist. Handled items return true.
        boolean needSuper = false;
        switch (item.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
            case R.id.refresh:
				// The scroll position is saved first because expanding replaces the playlist and
				// refreshList later restores the position from preferences; expandPlaylist also
				// starts the spinner.
				saveListIndex();
				expandPlaylist();
				getEventName();
				getString(R.string.Audio578257_activity_title);
				break;
			case R.id.repeat_mode_all: {
				if (playlist != null)
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else
					needSuper = true;
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null)
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
				else
					needSuper = true;
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null)
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else
					needSuper = true;
				break;
			}
			case R.id.share: {
				// The share text prefers the service's now-playing text, wrapped in listening_to,
				// followed by a space and the current item's URI when it is shareable. Without a
				// prepared service it falls back to the local current item, and then to the app
				// name. For example, now-playing "Song" with shareable URI U gives
				// listening_to("Song") + " " + U.
				String shareText = "";
				if (audioService != null && audioService.isPrepared()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 &&
							!nowPlaying.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri()) {
						if (shareText.length() > 0)
							shareText += " ";
						shareText += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = getNowPlayingText(playlist.getCurrentItem());
				}
				if (shareText.length() == 0)
					shareText = getString(R.string.listening_to, AppInfo.getName(this, themeId));

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(sendIntent);
				break;
			}
			case R.id.shuffle_mode_off: {
				this.setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
				needSuper = true;
				break;
			}
			case R.id.shuffle_mode_on: {
				this.setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
				needSuper = true;
				break;
			}
			case R.id.stop: {
				// Stop goes to the service as an intent using its own stop action and class; with
				// no bound service it does nothing.
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			default:
				needSuper = true;
				break;
		}

        if (needSuper) {
			if (super.onOptionsItemSelected(item))
				return true;
			return false;
		}
		return true;
    }
    
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean needSuper = false;
		int index = item.getItemId();
		if (index != -1) {
			switch (item.getGroupId()) {
				// Only pendingItem is set here; the lookup itself starts in onPrepareDialog when
				// the progress dialog is shown.
				case CONTEXT_MENU_TRACK_INFO: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							audioItem.trackType.isLiveStream();
							// Remember the item whose track info is being fetched
							pendingItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				}
				case CONTEXT_MENU_RINGTONE: {
					// On API 23 and above the app must first be allowed to change system settings;
					// after that, requestSetSound handles the storage permission. True is returned
					// once the flow starts, not when the sound is set.
					if (canSetRingtone) {
						if (canWriteSettings())
							requestSetSound(CONTEXT_MENU_RINGTONE, index);
						else
							requestWriteSettings(CONTEXT_MENU_RINGTONE, index);
						return true;
					}
					break;
				}
				case CONTEXT_MENU_NOTIFICATION: {
					if (canSetNotification) {
						if (canWriteSettings())
							requestSetSound(CONTEXT_MENU_NOTIFICATION, index);
						else
							requestWriteSettings(CONTEXT_MENU_NOTIFICATION, index);
						return true;
					}
					break;
				}
				case CONTEXT_MENU_ALARM: {
					if (canSetAlarm) {
						if (canWriteSettings())
							requestSetSound(CONTEXT_MENU_ALARM, index);
						else
							requestWriteSettings(CONTEXT_MENU_ALARM, index);
						return true;
					}
					break;
				}
				case CONTEXT_MENU_SHARE: {
					Intent sendIntent = null;
					// getNowPlayingText always wraps its text in listening_to, so the empty-text
					// fallback to the app name applies only when that string resource yields an
					// empty result.
					if (canShare) {
						if (playlist == null) {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						} else {
                            AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								String shareText = getNowPlayingText(audioItem);
								if (shareText.length() == 0)
									shareText = getString(R.string.listening_to, AppInfo.getName(this, themeId));

								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
						return true;
					}
					break;
				}
				case CONTEXT_MENU_DOWNLOAD: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
							// A fresh request code from IdGenerator keeps this PendingIntent from
							// matching an earlier one, since PendingIntent.getService treats
							// requests with the same code and an equal intent as the same
							// PendingIntent.
							int requestCode = IdGenerator.next();

							// Set up a pending intent to fire after the download finishes
							String itemTitle = audioItem.title;
							// The PLAY intent fired after the download names the track position,
							// player type 0, this playlist's id and the manager's action prefix,
							// plus the title when it is non-empty, and it carries a second
							// PendingIntent that loads the saved playlist file in case that
							// playlist is not loaded when the download ends.
							Intent autoPlayIntent = new Intent(
									"com.ixtato.naywamitegovuanguosept.audio.action.PLAY", null,
									this, AudioService.class);
							autoPlayIntent.putExtra("com.ixtato.naywamitegovuanguosept.extra.TRACK_INDEX", index);
							autoPlayIntent.putExtra("com.ixtato.naywamitegovuanguosept.extra.PLAYER_TYPE", 0);
							if (playlist != null)
								autoPlayIntent.putExtra("com.ixtato.naywamitegovuanguosept.extra.PLAYLIST_ID",
										playlist.id);
							autoPlayIntent.putExtra("com.ixtato.naywamitegovuanguosept.extra.PLAYLIST_MANAGER_PREFIX",
									Audio578257_PlaylistManager.getActionPrefix());
							if (itemTitle != null && !itemTitle.isEmpty())
							    autoPlayIntent.putExtra("com.ixtato.naywamitegovuanguosept.extra.TITLE", itemTitle);
							// Provide an intent to load the playlist if it is not currently loaded
							Intent loadPlaylistIntent = Audio578257_PlaylistManager.createLoadIntent(this, "Audio578257_playlist.json");
							PendingIntent loadPlaylistPendingIntent =
									PendingIntent.getService(this, IdGenerator.next(), 
										loadPlaylistIntent, 0);
							autoPlayIntent.putExtra("com.ixtato.naywamitegovuanguosept.extra.PLAYLIST_LOAD_INTENT",
											loadPlaylistPendingIntent);

							// Use the autoPlayIntent as an intent to fire after download completes
							PendingIntent autoPlayPendingIntent =
									PendingIntent.getService(this, requestCode,
											autoPlayIntent, 0);
							if (autoPlayPendingIntent != null) {
								// With the cache service bound, downloadWithOptions is called on
								// it directly; otherwise the same request goes out as a DOWNLOAD
								// intent, so the download does not depend on the binding.
								if (audioCacheService != null) {
									String fromUri = audioItem.uri;
									audioCacheService.downloadWithOptions(fromUri, false, true, autoPlayPendingIntent);
								} else {
									Intent cacheIntent = new Intent(
											"com.ixtato.naywamitegovuanguosept.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
											AudioCacheService.class);
									cacheIntent.putExtra("com.ixtato.naywamitegovuanguosept.extra.FROM_URI", audioItem.uri);
									cacheIntent.putExtra("com.ixtato.naywamitegovuanguosept.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.ixtato.naywamitegovuanguosept.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
									this.startService(cacheIntent);
								}
								getEventName();
								getString(R.string.Audio578257_activity_title);
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
							return true;
						}
					}
					break;
				}
				case CONTEXT_MENU_DOWNLOAD_ONLY:{
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
							// Like the download-and-play case, but with AUTOPLAY false and no
							// PendingIntent; live streams and items that are not downloadable are
							// refused, and the item then falls through unhandled.
							if (audioCacheService != null) {
								String fromUri = audioItem.uri;
								audioCacheService.download(fromUri);
							} else {
								// Tell the AudioCacheService to download the item
								Intent cacheIntent = new Intent(
										"com.ixtato.naywamitegovuanguosept.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
										AudioCacheService.class);
								cacheIntent.putExtra("com.ixtato.naywamitegovuanguosept.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.ixtato.naywamitegovuanguosept.extra.AUTOPLAY", false);
								this.startService(cacheIntent);
							}
							return true;
						}
					}
					break;
				}
				case CONTEXT_MENU_CANCEL_DOWNLOAD:{
					// Cancelling needs the bound cache service; without it the case breaks with
					// needSuper still false, so the item counts as handled while nothing happens.
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
							return true;
						}
					}
					break;
				}
				case CONTEXT_MENU_PLAY:
				case CONTEXT_MENU_PLAY_STREAM:
					playTrack(index);
					getEventName();
					getString(R.string.Audio578257_activity_title);
					return true;
				case CONTEXT_MENU_PAUSE:
					// Pause and stop act only when the service is playing this activity's playlist
					// and the chosen row is its current track; they zero retryCount and turn
					// resume off before sending the action.
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.retryCount = 0;
							audioService.setResume(false);
							Intent intent = new Intent(audioService.getPauseAction(),
									null, this, audioService.getClass());
							startService(intent);
							return true;
						}
					}
					break;
				case CONTEXT_MENU_STOP: {
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.retryCount = 0;
							audioService.setResume(false);
							Intent intent = new Intent(audioService.getStopAction(),
									null, this, audioService.getClass());
							startService(intent);
							return true;
						}
					}
					break;
				}
				case CONTEXT_MENU_RESET_POSITION: {
					// For the track being played, the service seeks to 0 and the cached progress
					// is cleared; for any other track only the cached progress is cleared, which
					// needs the cache service. The adapter is refreshed so the rows show the
					// reset.
					if (audioService != null && playlist != null) {
						boolean reset = false;
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.retryCount = 0;
							audioService.setResume(false);
							audioService.seekTo(0);
							if (audioCacheService != null)
								audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
							reset = true;
						} else if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
							reset = true;
						}
						if (reset) {
							RecyclerView.Adapter a = recyclerView.getAdapter();
							if (a != null) {
								a.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;
				}
				case CONTEXT_MENU_DELETE: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							// Deletion uses the bound cache service when present, and otherwise
							// sends a DELETE intent to AudioCacheService with the item's URI.
							if (audioCacheService != null) {
								String fromUri = audioItem.uri;
								audioCacheService.deleteCacheItem(fromUri);
							} else {
								// Tell the AudioCacheService to remove the item
								Intent cacheIntent = new Intent(
										"com.ixtato.naywamitegovuanguosept.AudioCache.action.DELETE", null, getApplicationContext(),
										AudioCacheService.class);
								cacheIntent.putExtra("com.ixtato.naywamitegovuanguosept.extra.FROM_URI", audioItem.uri);
								this.startService(cacheIntent);
							}
							return true;
						}
					}
					break;
				}
				default:
					needSuper = true;
					break;
			}
		} else
			needSuper = true;
		
		if (needSuper)
	        return super.onContextItemSelected(item);
		return true;
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Menu entries are added only for valid positions, and each optional entry depends on its
		// can* flag; the ringtone entry also needs hasPhoneOrUnknown. Every entry uses the row
		// position as its item id.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (canSetRingtone && hasPhoneOrUnknown())
				menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			if (canSetNotification)
				menu.add(CONTEXT_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			if (canSetAlarm)
				menu.add(CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			if (canShare)
				menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as a row that is no longer bound, are ignored.
		if (position < 0)
			return;
		playTrack(position);
		getEventName();
		getString(R.string.Audio578257_activity_title);
	}

	@Override
	public void onBackPressed() {
        super.onBackPressed();
	}

	private static String getEventName() {
		// Returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private SharedPreferences getPrefs() {
		// A named preferences file holding the shuffle and repeat modes, separate from the
		// activity-private preferences that hold the scroll position in saveListIndex and
		// refreshList.
		return getSharedPreferences("com.ixtato.naywamitegovuanguosept.AudioActivity", Context.MODE_PRIVATE);
	}
	
	private Playlist.RepeatMode getRepeatMode() {
		// The stored string, or OFF when none is stored, is turned back into the enum with
		// valueOf, which throws IllegalArgumentException for a name the enum lacks. The playlist
		// and service fallbacks are reached only when getPrefs returns null.
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String str = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(str);
		}
		if (mode == null) {
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	private Playlist.PlaylistMode getShuffleMode() {
		// Same lookup as getRepeatMode, for the PLAYLIST_MODE key with SEQUENTIAL as the default.
		Playlist.PlaylistMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String str = prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name());
			mode = Playlist.PlaylistMode.valueOf(str);
		}
		if (mode == null) {
			if (playlist != null)
				mode = playlist.playlistMode;
			else if (audioService != null)
				mode = audioService.getPlaylistMode();
			else
				mode = Playlist.PlaylistMode.SEQUENTIAL;
		}
		return mode;
	}
	
	private void saveListIndex() {
		// Stores the first fully visible row, or 0 when none is (NO_POSITION), together with the
		// playlist state and current index; commit writes synchronously, so the value is on disk
		// before the activity goes on.
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
				index = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	private boolean hasPhoneOrUnknown() {
		// True when there is no TelephonyManager, since the device type is then unknown, or when
		// the phone type is not PHONE_TYPE_NONE; a device with no radio yields false.
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	private boolean canWriteSettings() {
		// Settings.System.canWrite exists only from API 23 (M); on earlier versions the permission
		// is granted at install time, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		return true;
	}

	private void loadPlaylist(long maxAge) {
		// Asks the playlist manager service to load the JSON file; maxAge is in milliseconds and
		// the result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
		Intent intent = new Intent("com.ixtato.naywamitegovuanguosept.Audio578257.PlaylistManager.action.LOAD", null,
				Audio578257.this, Audio578257_PlaylistManager.class);
		intent.putExtra("com.ixtato.naywamitegovuanguosept.PlaylistManager.extra.FILENAME", "Audio578257_playlist.json");
		intent.putExtra("com.ixtato.naywamitegovuanguosept.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		// Try to load from local storage...
        startService(intent);
	}

	private String getNowPlayingText(AudioItem audioItem) {
		// With no title the URI is used; otherwise the title is followed by whichever of artists,
		// album and year are non-empty, comma-separated in parentheses, plus the URI when it is
		// shareable. For example, title "T", artists "A", no album and year "Y" give "T (A, Y)".
		// The result is always wrapped in listening_to.
		String text = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title == null || title.length() == 0) {
				if (audioItem.uri != null && audioItem.uri.length() > 0)
					text = audioItem.uri;
			} else {
				String artists = audioItem.artists;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtists = (artists != null && artists.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtists || hasAlbum || hasYear) {
					title += " (";
					if (hasArtists) {
						title += artists;
						if (hasAlbum)
							title += ", " + album;
						if (hasYear)
							title += ", " + year;
					} else if (hasAlbum) {
						title += album;
						if (hasYear)
							title += ", " + year;
					} else if (hasYear)
						title += year;
					title += ")";
				}
				if (audioItem.hasShareableUri())
					text = ((title.length() > 0) ? title + " " : title) + audioItem.uri;
				else
					text = title;
			}
		}
		return getString(R.string.listening_to, text);
	}

	private void startRefresh() {
		// refreshPending stays true until a refresh menu item exists to show the spinner on, so a
		// request made before onCreateOptionsMenu is applied there.
		refreshPending = true;
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			refreshPending = false;
		}
	}
	
	private void stopRefresh() {
		// Clears the spinner if the item exists and always clears refreshPending, so a later menu
		// creation does not start the spinner again.
		if (refreshItem != null)
			MenuItemCompat.setActionView(refreshItem, (View) null);
		refreshPending = false;
	}
	
	private void expandPlaylist() {
		// Before the EXPAND request, the manager is handed an empty playlist shell carrying this
		// activity's name, modes and id. The intent then passes the four resource array ids and
		// the file name, and SAVE_AFTER_EXPANDING makes the manager write the result;
		// PlaylistManagerReceiver takes it from the PLAYLIST_EXPANDED broadcast.
		Intent intent = new Intent("com.ixtato.naywamitegovuanguosept.Audio578257.PlaylistManager.action.EXPAND", null,
				Audio578257.this.getApplicationContext(), Audio578257_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.name = "Audio578257/playlist_1018601_612866_578257";
		builder.creationMode = Playlist.CreationMode.AUTOMATIC;
		builder.playlistMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio578257_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.ixtato.naywamitegovuanguosept.PlaylistManager.extra.FILES_RES_ID", R.array.Audio578257_track_files);
        intent.putExtra("com.ixtato.naywamitegovuanguosept.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio578257_track_titles);
        intent.putExtra("com.ixtato.naywamitegovuanguosept.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio578257_track_descriptions);
		intent.putExtra("com.ixtato.naywamitegovuanguosept.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio578257_track_types);
		intent.putExtra("com.ixtato.naywamitegovuanguosept.PlaylistManager.extra.FILENAME", "Audio578257_playlist.json");
		intent.putExtra("com.ixtato.naywamitegovuanguosept.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefresh();
	}

	private void savePlaylistToDisk() {
		// The playlist is handed over through the manager's static setter before the SAVE intent
		// is started, since the intent itself carries only the file name.
		Intent intent = new Intent("com.ixtato.naywamitegovuanguosept.Audio578257.PlaylistManager.action.SAVE", null,
				Audio578257.this, Audio578257_PlaylistManager.class);
		intent.putExtra("com.ixtato.naywamitegovuanguosept.PlaylistManager.extra.FILENAME", "Audio578257_playlist.json");
		Audio578257_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
	}

	/**
	 * Selects the track in the playlist and asks the audio service to play it.
	 */
	private void playTrack(int index) {
		// The playlist index is set before anything else, but the item is taken from the adapter;
		// with no adapter or no item at that position nothing is sent to the service.
		if (playlist != null)
			playlist.setCurrentIndex(index);

		PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = (a != null) ? a.getItem(index) : null;
		if (audioItem == null)
			return;

		// The service is given this playlist, its retry count is zeroed and resume is turned off
		// before PLAY is sent with the index. titleView is cleared so the next setTrackTitle looks
		// the view up again. If the service is not connected, it is bound with the same intent,
		// and otherwise the controls are refreshed at once.
		if (audioService != null) {					
			audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
			audioService.setResume(false);
			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("com.ixtato.naywamitegovuanguosept.extra.TRACK_INDEX", index);
			startService(intent);
			// Update now that we've changed playlists
            titleView = null;
			if (!serviceConnected) {
				bindingPending = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else
				updateControls();
		}
	}

	private Runnable progressUpdater = new Runnable() {
		// While the service reports playing, this reposts itself on the seek bar every 1000 ms,
		// moving the bar and the current-time text; a position of -1 shows "0:00". It stops
		// rescheduling once playback stops.
		public void run() {
	  		if (audioService != null && seekBar != null) {
                int pos = audioService.getCurrentPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
	};
	
	/**
	 * These views are looked up lazily and cached; onStop clears titleView and seekBar so they are
	 * looked up afresh after a restart.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
    private TextView titleView;
	
	private void updatePlayButtons(boolean isPlaying) {
		// The pause button shows only while playing and while the service's playlist is this one;
		// in every other case the play button shows instead.
		boolean controlsActive = (isPlaying && isPlayingCurrentPlaylist());
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (controlsActive)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (controlsActive)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * A listener for data from the audio service which is started by this activity.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String audioAction = intent.getAction();
			// Every broadcast is ignored unless the service is playing this activity's playlist,
			// so another playlist's events do not touch these controls.
			if (!isPlayingCurrentPlaylist())
				return;

			// After any handled state change the adapter is notified so the rows can show the new
			// playing state.
			if ("com.ixtato.naywamitegovuanguosept.broadcast.STATE_CHANGED".equals(audioAction)) {
				String state = intent.getStringExtra("com.ixtato.naywamitegovuanguosept.extra.STATE");
				intent.getIntExtra("com.ixtato.naywamitegovuanguosept.extra.PLAYER_TYPE", 0);
				switch (AudioService.State.valueOf(state)) {
					case Preparing: {
						// Update the now-playing text
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayButtons(true);
						stopTitleBlink();
						// Update the seek bar
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					}
					// On stop the title is blanked, unless it already reads the "no track" text,
					// which is kept.
					case Stopped: {
						resetSeekBar();
						updatePlayButtons(false);
						stopTitleBlink();
						// Only set it to blank if it isn't already set to "no track"
						if (statusText != null && 
								!statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					}
					case Playing: {
						updateControls();
						updatePlayButtons(true);
						stopTitleBlink();
						break;
					}
					// Pause swaps back to the play button and starts the current time blinking;
					// Preparing, Stopped and Playing stop the blinking.
					case Paused: {
						updatePlayButtons(false);
						startBlinking();
						break;
					}
					default:
						break;
				}
				RecyclerView.Adapter a = recyclerView.getAdapter();
				if (a != null)
					a.notifyDataSetChanged();
			} else if ("com.ixtato.naywamitegovuanguosept.broadcast.POSITION_CHANGED".equals(audioAction)) {
				// Update the seek bar
				if (seekBar != null) {
					int position = intent.getIntExtra("com.ixtato.naywamitegovuanguosept.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.ixtato.naywamitegovuanguosept.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(audioAction)) {
                // An empty text becomes the "no track" string; a non-empty text is replaced by an
                // empty one while the service is stopped and the title is not already "no track".
                String text = intent.getStringExtra("com.ixtato.naywamitegovuanguosept.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else {
                    if (audioService != null) {
						AudioService.State state = audioService.getState();
                        if (state == AudioService.State.Stopped) {
							if (statusText != null && 
									!statusText.equals(getString(R.string.no_track)))
								text = "";
						}
                    }
                }
                setTrackTitle(text);
			} else if ("com.ixtato.naywamitegovuanguosept.broadcast.TRACK_CHANGED".equals(audioAction)) {
			} else if ("com.ixtato.naywamitegovuanguosept.broadcast.ERROR".equals(audioAction)) {
				// Error messages take the place of the track title; a broadcast without a message
				// changes nothing.
				String message = intent.getStringExtra("com.ixtato.naywamitegovuanguosept.extra.ERROR_MESSAGE");
				if (message != null)
					setTrackTitle(message);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	private void resetSeekBar() {
		// The seek bar is looked up again if onStop cleared it.
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}
	
	private void setTotalTime(String time) {
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}

    private void setTrackTitle(String title) {
        // statusText keeps the title for the instance state and for the "no track" comparisons
        // elsewhere, even when the title view cannot be found.
        statusText = title;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder is the app's LocalBinder, whose serviceReference holds the service;
			// audioService can come out null if that reference yields null, and the checks below
			// allow for that.
			audioService = (AudioService) ((LocalBinder)service).serviceReference.get();
			serviceConnected = true;
			updateControls();
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.State.Paused)
				startBlinking();

			// If the service already holds a non-empty playlist that isSameAs ours, its instance
			// replaces ours so that its index and state are kept; if it holds none or an empty
			// one, ours is handed to it. A pending auto-play track takes priority over
			// startPlayback.
			if (playlist != null && audioService != null) {
				Playlist pl = audioService.getPlaylist();
				if (pl != null && pl.size() != 0) {
					if (playlist.isSameAs(pl)) {
						playlist = pl;
                        audioService.retryCount = 0;
						audioService.setResume(false);
						PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
						if (a != null)
							a.setPlaylist(pl);
					}
				} else {
					audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
					audioService.setResume(false);
				}

				if (pendingAutoPlayTrack >= 0) {
					playTrack(pendingAutoPlayTrack);
					pendingAutoPlayTrack = -1;
					startPlayback = false;
				} else if (startPlayback) {
					playTrack(0);
					startPlayback = false;
				}
			}
			updateModeIcons();
		}
	
		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			serviceConnected = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The cache service is pointed at the shared cache file and then merges this
			// activity's own cache file into it.
			audioCacheService = (AudioCacheService) ((LocalBinder)service).serviceReference.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeFile("Audio578257_cache.dat");
			// With the playlist and the cache service both here, the cache entries are synced.
			if (playlist != null) {
				// A running sync is cancelled and replaced, and activity is set before execute
				// because doInBackground reads its fields without a null check.
				if (cacheSyncTask != null)
					cacheSyncTask.cancel(true);
				cacheSyncTask = new CacheSyncTask();
				cacheSyncTask.activity = Audio578257.this;
				cacheSyncTask.execute();
			}
		}
	
		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			cacheBound = false;
			cacheApi = null;
		}
	};

	private boolean isPlayingCurrentPlaylist() {
		// True only when both sides exist and the service's playlist isSameAs the local one.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean isCachedFileAvailable(String fileName) {
		// A file counts as cached only when the cache service is bound, the name is non-empty and
		// the path it returns exists on disk.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachePath(fileName)).exists();
	}
	
	private void updateControls() {
		// The seek bar is looked up on every call. When the service is not playing this playlist,
		// all controls are reset to an idle "no track" display and the method returns early.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();
				RecyclerView.Adapter a;
				a = recyclerView.getAdapter();
				if (a != null)
					a.notifyDataSetChanged();
				return;
			}
			seekBar.setEnabled(true);
			// The seek bar's range comes from the duration, and the title is filled only when it
			// is missing or reads "no track". Position and duration of -1 both show "0:00"; the
			// periodic updater is started only while playing.
			if (audioService.isPrepared()) {
				seekBar.setMax(audioService.getDuration());
				if (this.titleView == null || this.statusText == null ||
						this.statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int pos = audioService.getCurrentPosition();
				String timeString = "0:00";
				if (pos != -1) {
					seekBar.setProgress(pos);
					timeString = TimeFormatter.format(pos);
				} else
					seekBar.setProgress(0);
				setCurrentTime(timeString);
				timeString = "0:00";
				pos = audioService.getDuration();
				if (pos != -1)
					timeString = TimeFormatter.format(pos);
				setTotalTime(timeString);
                if (audioService.isPlaying())
				    seekBar.postDelayed(progressUpdater, 1000L);
			} else {
			   	seekBar.setProgress(0);
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags are acted on, and only seek the service while it is playing
					// this playlist; the time label follows the drag either way.
					if (fromUser && audioService != null) {
						// If we are playing this playlist, update the audioService
						if (isPlayingCurrentPlaylist())
	                		audioService.seekTo(progress);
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
			updatePlayButtons(audioService.isPlaying());
		}
	}

	private void applyThemeColors(int color) {
		// A color of -1 means take the control color from the toolbar theme; if that attribute
		// does not resolve (0), activeColor keeps its previous value. The inactive color is then
		// derived from the active one through the same theme.
		if (color == -1) {
			int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				color = ThemeUtils.getControlColor(ThemeUtils.wrap(this, themeRes));
				activeColor = color;
			}
		} else
			activeColor = color;
		inactiveColor = activeColor;
		int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeRes != 0)
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.wrap(this, themeRes), activeColor);

		ImageView image = (ImageView)findViewById(R.id.play);
		if (image != null)
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		image = (ImageView)findViewById(R.id.pause);
		if (image != null)
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		TextView text = (TextView)findViewById(R.id.track_title);
		if (text != null)
			text.setTextColor(activeColor);
		text = (TextView)findViewById(R.id.time_current);
		if (text != null)
			text.setTextColor(activeColor);
		image = (ImageView)findViewById(R.id.prev);
		if (image != null)
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		image = (ImageView)findViewById(R.id.next);
		if (image != null)
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		// The shuffle and repeat indicators are given the inactive color here; updateShuffleIcon
		// and updateRepeatIcon later recolor them by mode.
		image = (ImageView)findViewById(R.id.indicator_shuffle);
		if (image != null)
			image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		image = (ImageView)findViewById(R.id.indicator_repeat);
		if (image != null)
			image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		text = (TextView)findViewById(R.id.time_total);
		if (text != null)
			text.setTextColor(activeColor);
	}

    @Override
	public void onClick(View view) {
		if (view != null) {
            Intent audioIntent;
			int id = view.getId();
			// Play sends PLAY with the playlist's current index, or 0 with no playlist, and player
			// type 0; the service must be bound, since nothing is sent otherwise.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
					audioIntent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
					audioIntent.putExtra("com.ixtato.naywamitegovuanguosept.extra.TRACK_INDEX", trackIndex);
					audioIntent.putExtra("com.ixtato.naywamitegovuanguosept.extra.PLAYER_TYPE", 0);
					startService(audioIntent);
					getEventName();
					getString(R.string.Audio578257_activity_title);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					audioIntent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(audioIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					audioIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(audioIntent);
				}
			} else if (id == R.id.prev) {
				// Previous and next go to the service when it plays this playlist; otherwise only
				// the local selection moves and the adapter is refreshed, and with no playlist a
				// toast is shown.
				if (isPlayingCurrentPlaylist()) {
					audioIntent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(audioIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter a = recyclerView.getAdapter();
					if (a!= null)
						a.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					audioIntent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(audioIntent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceType.MANUAL);
					RecyclerView.Adapter a = recyclerView.getAdapter();
					if (a != null)
						a.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF to ONE_TRACK
				// to ALL_TRACKS and back to OFF, each with its own toast.
				Playlist.PlaylistMode mode = this.getShuffleMode();
				if (mode == Playlist.PlaylistMode.SEQUENTIAL)
					this.setShuffleMode(Playlist.PlaylistMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				else
					this.setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = this.getRepeatMode();
				switch (mode) {
					case OFF:
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						this.setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}
	
	// For the getTrackInfo task, since it adds the dialog asynchronously
	// by way of a UI thread handler, we need to ensure at any time we
	// create the dialogs that we don't accidentally create more than one.
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Both ids are used with the managed-dialog methods; removeDialog discards a cached instance,
	 * so the next showDialog builds a new one.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

    @Override
    protected Dialog onCreateDialog(int id) {
    	// The info dialog inflates a fresh view each time and keeps it in trackInfoDialogView for
    	// onPrepareDialog and onSaveInstanceState; OK and cancel both clear showingTrackInfo.
    	ProgressDialog progressDialog = null;
    	switch (id) {
	    	case DIALOG_TRACK_INFO:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoDialogView = factory.inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).
						setTitle(R.string.audio_context_menu_track_info).
						setView(trackInfoDialogView).
						setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							    public void onClick(DialogInterface dialog, int which) {
									showingTrackInfo = false;
								}
			        		}).
			        	setOnCancelListener(new DialogInterface.OnCancelListener() {
			        			public void onCancel(DialogInterface dialog) {
									showingTrackInfo = false;
			        			}
			    			}).
	        			create();
	    	case DIALOG_GETTING_TRACK_INFO:
	        	progressDialog = new ProgressDialog(this);
	        	progressDialog.setMessage(getString(R.string.getting_track_info));
	        	progressDialog.setIndeterminate(true);
	        	// Cancelling the progress dialog cancels the lookup and removes the dialog only
	        	// when a lookup task exists; otherwise pendingItem is left as it is.
	        	progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	        		public void onCancel(DialogInterface dialog) {
	        			if (trackInfoTask != null) {
	        				trackInfoTask.cancel(true);
	        				trackInfoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
	        		}
	        	});
	        	return progressDialog;
		 	}

        return super.onCreateDialog(id);
    }
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs every time a managed dialog is shown, so the info dialog is refilled from the
		// trackInfo fields and the lookup is started afresh for each showing of the progress
		// dialog.
		super.onPrepareDialog(id, dialog);
		switch (id) {
	    	case DIALOG_TRACK_INFO: {
				TextView textView;
				if (showingTrackInfo && trackInfoDialogView != null) {
					textView = (TextView)trackInfoDialogView.findViewById(R.id.title_text);
					if (textView != null) {
						String message;
						if (trackInfoTitle == null || trackInfoTitle.length() == 0)
							message = getString(R.string.track_has_no_title);
						else
							message = trackInfoTitle;
						textView.setText(message);
					}
					// For each optional section (artist, album, year, stream status, description)
					// the heading, divider and text are shown or hidden together, depending only
					// on whether the text is non-empty.
					View artistHeading = trackInfoDialogView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoDialogView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoDialogView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if (artistLine != null)
							artistLine.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					View albumHeading = trackInfoDialogView.findViewById(R.id.album_heading);
					View albumLine = trackInfoDialogView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoDialogView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if (albumLine != null)
							albumLine.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					View yearHeading = trackInfoDialogView.findViewById(R.id.year_heading);
					View yearLine = trackInfoDialogView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoDialogView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if (yearLine != null)
							yearLine.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					View shoutcastHeading = trackInfoDialogView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoDialogView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoDialogView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					View descHeading = trackInfoDialogView.findViewById(R.id.description_heading);
					View descLine = trackInfoDialogView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoDialogView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descHeading != null)
							descHeading.setVisibility(View.VISIBLE);
						if (descLine != null)
							descLine.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// The scroll position is restored through post, so it is applied after
							// the dialog's layout rather than before the content has been
							// measured.
							ScrollView scroll = (ScrollView) trackInfoDialogView.findViewById(R.id.scrollview);
							if (scroll != null) {
								scroll.post(new Runnable() {
									public void run() {
										scroll.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descHeading != null)
							descHeading.setVisibility(View.GONE);
						if (descLine != null)
							descLine.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
				}
	    	    break;
	    	}
	    	case DIALOG_GETTING_TRACK_INFO: {
	    		final AudioItem track = pendingItem;
	    		if (track != null) {
	    			// Live streams go to the stream-status lookup; asset tracks go to a tag reader
	    			// over an asset file descriptor; all other tracks go to a URI-based tag
	    			// reader. Each task is stored in trackInfoTask so it can be cancelled.
	    			if (track.trackType.isLiveStream()) {
		                // A network metadata lookup runs only when the URI differs from
		                // lastBadStatusUrl. A null URI counts as not new, and so does a URI equal to
		                // it; both show an empty info dialog straight away.
		                if (isNewUrl(track.uri)) {
		                	this.pendingItem = track;
		                	ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new ShoutcastResolveListener(track));
		                	trackInfoTask = shoutcastTask;
		                	shoutcastTask.execute(new String[]{track.uri});
		                	return;
		                }
						showTrackInfo(track, StreamMetadata.empty());
						return;
	    			}
	                // Save pending item for use with returned result from asset/URI task
	                this.pendingItem = track;
	                TrackInfoListener listener = new TrackInfoResultListener(track);
	                if (track.isAsset()) {
	                	AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
	                	trackInfoTask = assetTask;
	                    try {
                            // The asset path is joined with the playlist's folder. For example,
                            // folder "f" and file "a.mp3" give "f/a.mp3", while a null or empty
                            // folder gives "a.mp3".
                            String fileName = track.uri;
                            String srcFolder = playlist.folder;
                            String path = (srcFolder != null && !"".equals(srcFolder))
                            		? srcFolder + "/" + fileName : fileName;
	                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
	                        return;
						} catch (IOException e) {
							// When the asset cannot be opened, the lookup state is cleared and the
							// info dialog is still shown from the track's own fields, posted
							// through handler.
							e.printStackTrace();

							trackInfoTask = null;
		    				pendingItem = null;
		        			if (handler != null)
		        				handler.post(new AssetUnreadableRunnable(track));
	        				return;
						}
	                }
	                UriTrackInfoTask uriTask = new UriTrackInfoTask(listener);
	                trackInfoTask = uriTask;
	                uriTask.execute(new String[]{track.uri});
	                return;
	        	} else {
			    	// Couldn't get selected item, error out
		            if (handler!= null)
		            	handler.post(new NoPendingItemRunnable());
	    		}
	        	break;
	    	}
		   	}
	}

	private boolean isNewUrl(String url) {
		// A null URL counts as not new, so no lookup is made for it.
		if (url != null) {
			return !url.equals(lastBadStatusUrl);
		}
		return false;
	}

	private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
		String text;
		// Metadata that is neither null nor the shared empty instance gives a title of the item
		// title, two line separators and the stream title (when present), plus a five-line status
		// text; for example, item "Radio" with stream title "Song" gives "Radio", an empty line,
		// then "Song". A status of 0 reads as offline, and artist, album and year are always
		// cleared.
		if (metadata != null && metadata != StreamMetadata.empty()) {
			String eol = System.getProperty("line.separator");
			trackInfoTitle = (metadata.getStreamTitle().length() > 0)
					? (item.title + eol + eol + metadata.getStreamTitle())
					: item.title;
			text = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
					eol +
					getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) +
					eol +
					getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) +
					eol +
					getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) +
					eol +
					getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
		} else {
			trackInfoTitle = item.title;
			text = "";
		}
		trackInfoShoutcast = text;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
    
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		// The task and pending item are cleared at once, and the dialog work is posted through
		// handler, which was created on the main thread with the activity.
		trackInfoTask = null;
		pendingItem = null;
    	if (handler != null) {
    		handler.post(new Runnable() {
    			public void run() {
    				removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewUrl(item.uri);
    			}
    		});
    	}
    }

	/**
	 * The live-stream lookup's listener. Only error codes -3 and -1 keep the URL, so that
	 * URL is not asked again; the empty metadata that follows still opens the dialog.
	 */
	final class ShoutcastResolveListener implements LoadListener.ResolveListener {
		final AudioItem item;

		ShoutcastResolveListener(AudioItem item) {
			this.item = item;
		}

		@Override
		public void onResolved(StreamMetadata metadata) {
			showTrackInfo(item, metadata);
		}

		@Override
		public void onError(String url, int errorCode) {
			switch (errorCode) {
				case -3:
				case -1:
					lastBadStatusUrl = url;
					break;
			}
		}
	}

	/**
	 * The tag lookup's listener for asset and URI tracks. A null info still opens the dialog, with
	 * artist, album and year empty.
	 */
	final class TrackInfoResultListener implements TrackInfoListener {
		final AudioItem item;

		TrackInfoResultListener(AudioItem item) {
			this.item = item;
		}

		@Override
		public void onTrackInfo(TrackInfo info) {
			// State is cleared before the progress dialog is removed. Unlike showTrackInfo, this
			// updates the dialogs directly, without posting to handler. A null or empty tag title
			// falls back to the playlist title.
			trackInfoTask = null;
			pendingItem = null;
			removeDialog(DIALOG_GETTING_TRACK_INFO);
			String title = (info != null) ? info.title : null;
			trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
			if (info != null) {
				trackInfoArtist = info.artist;
				trackInfoAlbum = info.album;
				trackInfoYear = info.year;
			} else {
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
			}
			trackInfoShoutcast = "";
			trackInfoDescription = item.description;
			trackInfoScrollY = 0;
			showingTrackInfo = true;
			showDialog(DIALOG_TRACK_INFO);
		}
	}

	/**
	 * Posted when an asset track cannot be opened: the dialog shows the track's own title and
	 * description.
	 */
	final class AssetUnreadableRunnable implements Runnable {
		final AudioItem item;

		AssetUnreadableRunnable(AudioItem item) {
			this.item = item;
		}

		@Override
		public void run() {
			// fillTrackInfo with null metadata sets the title and description from the item and
			// leaves the other sections empty.
			removeDialog(DIALOG_GETTING_TRACK_INFO);
			fillTrackInfo(item, null);
			trackInfoScrollY = 0;
			showingTrackInfo = true;
			showDialog(DIALOG_TRACK_INFO);
		}
	}

	/**
	 * Posted when there is no pending item to look up.
	 */
	final class NoPendingItemRunnable implements Runnable {
		@Override
		public void run() {
			// Closes the progress dialog before the toast.
			removeDialog(DIALOG_GETTING_TRACK_INFO);
			Toast.makeText(Audio578257.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}

	private void requestSetSound(int requestCode, int itemIndex) {
		// Make sure we have permission...
		this.permissionRequestCode = requestCode;
		this.permissionItemIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
	
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
	
				// The rationale dialog either requests the permission with the saved code or
				// clears the pending fields; the same listener serves both buttons, and `which`
				// tells them apart.
				showConfirmDialog(getString(R.string.file_save_permission_request),
								  new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											switch (which) {
												case DialogInterface.BUTTON_NEGATIVE: {
														// Just unset variables and return
														permissionRequestCode = -1;
														permissionItemIndex = -1;
														return;
													}
												case DialogInterface.BUTTON_POSITIVE: {
														// Request the permission
														ActivityCompat.requestPermissions(Audio578257.this,
															new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
															permissionRequestCode);
														return;
													}
												default:
													// Just unset variables and return
													permissionRequestCode = -1;
													permissionItemIndex = -1;
													return;
										}
									}},
								  new DialogInterface.OnCancelListener() {
										public void onCancel(DialogInterface dialog) {
											// Just unset variables and return
											permissionRequestCode = -1;
											permissionItemIndex = -1;
											return;
									}
								  });
	
			} else {
	
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Permission granted, just set the sound
			switch (requestCode) {
				// When permission is already held, the sound is set straight away from the code,
				// and the pending fields are then cleared.
				case CONTEXT_MENU_RINGTONE:
					setSoundFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case CONTEXT_MENU_NOTIFICATION:
					setSoundFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case CONTEXT_MENU_ALARM:
					setSoundFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			this.permissionRequestCode = -1;
			this.permissionItemIndex = -1;
		}
	}
	
	private void requestWriteSettings(int requestCode, int itemIndex) {
		// Like requestSetSound, the code and index are remembered so that onActivityResult can
		// carry on once the user comes back from the settings screen.
		this.permissionRequestCode = requestCode;
		this.permissionItemIndex = itemIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
						  new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									switch (which) {
										case DialogInterface.BUTTON_NEGATIVE: {
												// Just unset variables and return
												permissionRequestCode = -1;
												permissionItemIndex = -1;
												return;
											}
										// OK opens the system write-settings page for this app's
										// package; its result comes back under
										// WRITE_SETTINGS_REQUEST_CODE.
										case DialogInterface.BUTTON_POSITIVE: {
												// Ask the user to allow modifying system settings
												Intent intent = new Intent(
													Settings.ACTION_MANAGE_WRITE_SETTINGS);
												intent.setData(Uri.parse(
													"package:com.ixtato.naywamitegovuanguosept"));
												startActivityForResult(intent,
														WRITE_SETTINGS_REQUEST_CODE);
												return;
											}
										default:
											// Just unset variables and return
											permissionRequestCode = -1;
											permissionItemIndex = -1;
											return;
								}
							}},
						  new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									// Just unset variables and return
									permissionRequestCode = -1;
									permissionItemIndex = -1;
									return;
							}
						  });
	}

	private void setSoundFromItem(int index, int type) {
		// Checked in order: external storage mounted, a playlist, a valid index, not a live
		// stream, and for ringtones a phone-capable device. Each failure shows its own toast, and
		// only a pass starts SetRingtoneService with the item, the playlist folder and the type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (audioItem != null) {
					if (audioItem.trackType.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasPhoneOrUnknown() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.ixtato.naywamitegovuanguosept.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.ixtato.naywamitegovuanguosept.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.ixtato.naywamitegovuanguosept.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
				Toast.LENGTH_LONG).show();
	}

	private String getSoundTypeName(int type) {
		// Maps a RingtoneManager type to its display name for the toasts; any other value throws
		// IllegalArgumentException.
		int resId;
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        // The same click listener serves both buttons, so it must switch on `which`; cancelling
        // the dialog goes to the separate cancel listener.
        new AlertDialog.Builder(this).setMessage(message).
                        setPositiveButton(android.R.string.ok, onClickListener).
                        setNegativeButton(android.R.string.cancel, onClickListener).
                        setOnCancelListener(onCancelListener).
                        create().show();
    }

	private void showToast(String message) {
		// One Toast is reused, so successive mode changes update and show the same toast object;
		// empty or null messages are ignored.
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * A receiver for a set ringtone service
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String audioAction = intent.getAction();
			if ("com.ixtato.naywamitegovuanguosept.SetRingtoneService.RINGTONE_SET".equals(audioAction)) {
			} else if ("com.ixtato.naywamitegovuanguosept.SetRingtoneService.ERROR".equals(audioAction)) {
			}
		}
	}
	
	/**
	 * Runnable that blinks the current time text.
	 */
	private Runnable blinkerRunner = new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
            }
		}
	};

	/**
	 * Blinks the current time text while playback is paused.
	 */
	private TitleBlinker blinker = new TitleBlinker(blinkerRunner);

	private void startBlinking() {
		if (blinker != null)
			blinker.start();
	}
	
	private void stopTitleBlink() {
		// Blinking is stopped only once currentTimeView exists, and the view is then forced
		// visible so a pause does not leave it hidden.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	private void setShuffleMode(Playlist.PlaylistMode mode, String message) {
		// The local playlist is reshuffled when switching to SHUFFLE. The service's playlist is
		// reshuffled only when there is no local playlist or its order differs from ours, so a
		// shared order is not shuffled twice. The mode is then stored under PLAYLIST_MODE.
		if (playlist != null) {
			playlist.playlistMode = mode;
			if (mode == Playlist.PlaylistMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.playlistMode = mode;
			// Reshuffle the service's playlist unless it already has the same order as ours
			if (mode == Playlist.PlaylistMode.SHUFFLE)
				if ((playlist == null) ? true :
					!servicePlaylist.hasSameOrder(playlist))
					servicePlaylist.shuffle();
		}

		// Update the button icon
		updateShuffleIcon(mode);
		
		// Save it for next time
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		// Display a toast message
		if (message != null && message.length() > 0)
			this.showToast(message);
	}
	
	private void updateShuffleIcon(Playlist.PlaylistMode mode) {
		// SEQUENTIAL restores the shuffle drawable and uses the inactive color, while SHUFFLE
		// keeps the current drawable and uses the active color.
		ImageButton b = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (b != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL: {
					b.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = this.inactiveColor;
					break;
				}
				case SHUFFLE: {
					color = this.activeColor;
					break;
				}
				default:
					b.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_shuffle_black_24dp));
					b.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			b.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// Turn on/off repeat
		if (this.audioService != null)
			this.audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		
		// Update the button icon
		updateRepeatIcon(mode);

		// Save it for next time
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		// Display a toast message
		if (message != null && message.length() > 0)
			this.showToast(message);
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		// ONE_TRACK uses the repeat-one drawable; OFF and ALL_TRACKS share the repeat drawable and
		// differ by color, inactive for OFF and active for ALL_TRACKS.
		ImageView b = (ImageView)findViewById(R.id.indicator_repeat);
		if (b != null) {
			int color;
			switch (mode) {
				case OFF:
					b.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_black_24dp));
					color = this.inactiveColor;
					break;
				case ONE_TRACK:
					b.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = this.activeColor;
					break;
				case ALL_TRACKS:
					b.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_black_24dp));
					b.setColorFilter(ThemeUtils.resolveColor(this,
							R.attr.colorPrimary));
					color = this.activeColor;
					break;
				default:
					b.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_black_24dp));
					b.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			b.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Hands the newly loaded playlist to the audio service, keeping the
	 * currently playing track selected when the service already plays it.
	 */
	private void updateServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			// With a playlist already in the service, its state is copied to the new playlist. The
			// current track is carried over only when the service's playlist does not match the
			// old local one but isSameAs the new one, and if the service holds some other playlist
			// the method returns without changing it.
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.ensureInitialized();
				if (!current.matches(playlist)) {
					if (!current.isSameAs(newPlaylist))
						return;
					// The service's own index is kept when that slot still holds the playing item;
					// otherwise the item is searched for in the new playlist, first as an item and
					// then by URI. For example, with the playing item moved from position 3 to
					// position 5 in the reloaded list, the new playlist is set to 5, while -1
					// leaves its index unchanged.
					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.same(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						} else
							index = -1;
					}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * A receiver for a playlist manager service
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String audioAction = intent.getAction();
			if ("com.ixtato.naywamitegovuanguosept.Audio578257.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(audioAction)) {
				// Set or update the playlist
				boolean replacingCurrentPlaylist =
					(audioService != null &&
						(audioService.getPlaylist() == null || 
						  audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio578257_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded playlist takes on the stored modes, is synced with the service
                    // and shown, and is then saved back to the same file.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshList();
					updateModeIcons();

					// Save the playlist back to the same place
					savePlaylistToDisk();

                    // If audioService's playlist changed, update it
                    if (replacingCurrentPlaylist) {
						audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
					}
					updateControls();

					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.State.Paused)
						startBlinking();
				}
			} else if ("com.ixtato.naywamitegovuanguosept.Audio578257.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(audioAction)) {
				// Try to re-expand the playlist
				expandPlaylist();
			} else if ("com.ixtato.naywamitegovuanguosept.Audio578257.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(audioAction)) {
				// Set or update the playlist
				boolean replacingCurrentPlaylist =
						(audioService != null &&
							(audioService.getPlaylist() == null ||
							  audioService.getPlaylist().isSameAs(playlist)));
                // Handled like a load, but not saved here, since expandPlaylist asked the manager
                // to save after expanding; the spinner always stops, even when no playlist came
                // back.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio578257_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshList();
					updateModeIcons();
					
                    if (replacingCurrentPlaylist) {
						audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
					}
				}
				stopRefresh();
			} else if ("com.ixtato.naywamitegovuanguosept.Audio578257.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(audioAction)) {
			} else if ("com.ixtato.naywamitegovuanguosept.Audio578257.PlaylistManager.broadcast.ERROR".equals(audioAction)) {
				// Only an expansion error changes anything: it stops the spinner. valueOf turns
				// the STATUS extra back into PlaylistStatus.
				String data = intent.getStringExtra("com.ixtato.naywamitegovuanguosept.PlaylistManager.extra.STATUS");
				if (data != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(data);
					switch (status) {
						case ERROR_EXPANDING: {
							stopRefresh();
							break;
						}
						case ERROR_SAVING:
						case ERROR_LOADING: {
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The player type is read from preferences on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// The player service is bound with a START intent unless it is already connected or a bind
		// is under way; the cache service is bound unless cacheBound is set.
		if (!serviceConnected && !bindingPending) {
			bindingPending = true;
			Intent intent = new Intent("com.ixtato.naywamitegovuanguosept.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.ixtato.naywamitegovuanguosept.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		
		// All three receivers are registered with LocalBroadcastManager, so only broadcasts sent
		// inside this app's process reach them; onStop unregisters them and nulls the fields, so
		// each start registers them once.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixtato.naywamitegovuanguosept.broadcast.STATE_CHANGED");
			filter.addAction("com.ixtato.naywamitegovuanguosept.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixtato.naywamitegovuanguosept.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixtato.naywamitegovuanguosept.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixtato.naywamitegovuanguosept.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
        
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixtato.naywamitegovuanguosept.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ixtato.naywamitegovuanguosept.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixtato.naywamitegovuanguosept.Audio578257.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ixtato.naywamitegovuanguosept.Audio578257.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ixtato.naywamitegovuanguosept.Audio578257.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ixtato.naywamitegovuanguosept.Audio578257.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixtato.naywamitegovuanguosept.Audio578257.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
		
		// Controls are brought up to date right away, before the service connection (which calls
		// updateControls again) completes.
		updateControls();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();

		// Saving the scroll position here lets refreshList restore it after the playlist is
		// reloaded or expanded.
		saveListIndex();
		retaining = false;
	}

	/**
	 * Reconciles cache entries for this playlist with the files on disk and the player's state.
	 * activity must be set before execute, because doInBackground reads it without a null check.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio578257 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			// With a player service, every tracked item has its downloaded flag and status checked
			// against the disk, queued items are resent for download when downloading is possible,
			// PLAYING or STREAMING entries of items no longer current become STOPPED, and the
			// current item gets STREAMING, PLAYING or PAUSED. Without a service only the flag and
			// status are checked. The loop stops early once cancelled.
			boolean playlistChanged = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean isOnline = ConnectivityChecker.isOnline();
				boolean canDownload = ConnectivityChecker.canDownload();
				if (activity.audioService != null) {
					// If we are playing this playlist, then sync the current item's status
					boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = (isCurrentPlaylist) ? activity.audioService.getCurrentItem()
																: AudioItem.empty();
					int size = activity.playlist.size();
					for (int ii = 0; ii < size && !this.isCancelled(); ++ii) {
						AudioItem item = activity.playlist.getItem(ii);
						if (item != null) {
							String fromUri = item.uri;
							boolean isCurrent = item.isSameItem(currentItem);
							if (activity.audioCacheService.isTracked(fromUri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
								// A downloaded flag is kept only when online and the cached file
								// exists; a DOWNLOADED status without the flag gets the flag set
								// under the same test, and is reset to NONE otherwise.
								if (cacheItem.downloaded) {
									// If the cached file is not available, clear the flag
									if (!(isOnline && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.audioCacheService.setItemFlag(fromUri, false);
										playlistChanged = true;
									}
								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									// If we've downloaded it, see if it's on disk
									if (isOnline && activity.isCachedFileAvailable(cacheItem.fileName))
										activity.audioCacheService.setItemFlag(fromUri, true);
									else {
										// If the download entry is invalid, reset it
										activity.audioCacheService.setItemStatus(fromUri,
												CacheItem.Status.NONE);
									}
									playlistChanged = true;
								}
								CacheItem.Status status = cacheItem.status;
								if (canDownload && status == CacheItem.Status.QUEUED) {
									// If downloading is possible, then queue the track for download
									if (item.isDownloadable() && !item.trackType.isLiveStream())
										activity.audioCacheService.download(item.uri);
								} else if ((status == CacheItem.Status.PLAYING ||
											status == CacheItem.Status.STREAMING) &&
											(!isCurrentPlaylist || !isCurrent)) {
									// The item is not playing, so mark it as stopped
									activity.audioCacheService.setItemStatus(fromUri, CacheItem.Status.STOPPED);
									playlistChanged = true;
								}
							}
							// Set the status of the item the audio service is playing
							if (isCurrentPlaylist && isCurrent) {
								CacheItem.Status status;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming())
										status = CacheItem.Status.STREAMING;
									else
										status = CacheItem.Status.PLAYING;
								} else {
									// A current item that is neither playing nor paused keeps its
									// status; continue skips setting it and marking a change.
									if (!activity.audioService.isPaused())
										continue;
									status = CacheItem.Status.PAUSED;
								}
								activity.audioCacheService.setItemStatus(fromUri, status);
								playlistChanged = true;
							}
						}
					}
				} else {
					int size = activity.playlist.size();
					for (int ii = 0; ii < size && !this.isCancelled(); ++ii) {
						AudioItem item = activity.playlist.getItem(ii);
						if (item != null) {
							String fromUri = item.uri;
							if (activity.audioCacheService.isTracked(fromUri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
								if (cacheItem.downloaded) {
									if (isOnline && activity.isCachedFileAvailable(cacheItem.fileName))
										continue;
									activity.audioCacheService.setItemFlag(fromUri, false);
								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									// If we've downloaded it, see if it's on disk
									if (isOnline && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(fromUri, true);
									} else {
										activity.audioCacheService.setItemStatus(fromUri,
												CacheItem.Status.NONE);
									}
								} else
									continue;
								playlistChanged = true;
							}
						}
					}
				}
			}
			// Do we need to refresh the list?
			return new Boolean(playlistChanged);
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			// The adapter is notified only for an uncancelled run that changed something, on the
			// main thread.
			if (!this.isCancelled() && ((Boolean)result).booleanValue()
					&& this.activity.recyclerView != null) {
				RecyclerView.Adapter a;
				a = activity.recyclerView.getAdapter();
				if (a != null) {
					a.notifyDataSetChanged();
				}
	    	}
		}
	
		@Override
		protected final void onCancelled() {
		}
	}
	
	/**
	 * Replaced each time the cache service connects, and cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	@Override
	protected void onStop() {
		// Cleanup order: save the playlist, cancel the sync task, unbind both services, unregister
		// the receivers, drop the cached views and stop the spinner, so that onStart can set
		// everything up again.
		super.onStop();

		// An expandable playlist is written to disk on stop unless the manager reports a save (or
		// an expand, which ends in one) under way.
		if (this.playlistIsExpandable &&
				!Audio578257_PlaylistManager.isSaving(this))
			savePlaylistToDisk();
			
		// Cancel the cache sync task
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		// bindingPending is cleared together with serviceConnected so that the next onStart binds
		// again.
		if (this.serviceConnected == true) {
			unbindService(playerConnection);
			this.serviceConnected = false;
			this.bindingPending = false;
		}
		if (this.cacheBound) {
			unbindService(cacheConnection);
			this.cacheBound = false;
			this.audioCacheService = null;
		}
		
		if (this.audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
        
		if (this.setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		
		if (this.playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		
		// Clearing the cached views forces fresh lookups after a restart.
		this.titleView = null;
			
		this.seekBar = null;
		
		stopRefresh();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change in progress; onPause sets it back to false.
		this.retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For an expandable playlist, the ads are refreshed and the manager's last status decides
		// what to do: EXPANDED expands again, and SAVED reloads with a max age of
		// DateUtils.DAY_IN_MILLIS, that is 86,400,000 ms.
		if (this.playlistIsExpandable) {
			AdHelper.refresh();

	        // Update the audio playlist 
			PlaylistStatus currentStatus = Audio578257_PlaylistManager.readStatus(this);

			if (currentStatus == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (currentStatus == PlaylistStatus.SAVED) {
				// Just reload it in this case
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        
		// The keys must match those read in onCreate. The dialog's scroll position is taken from
		// the live view only while the info dialog is showing; otherwise no position is written
		// and onCreate reads 0.
		if (pendingItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		savedInstanceState.putString("LastBad7Html", lastBadStatusUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoDialogView != null) {
			View scrollView = trackInfoDialogView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

	private void refreshList() {
		if (this.recyclerView == null)
			return;

		// The adapter is created on the first call, with this activity as its context and
		// listeners, and afterwards only given the new playlist.
		if (this.recyclerView.getAdapter() == null) {
			// Set the adapter
			this.recyclerView.setAdapter(new PlaylistAdapter(
											this, this, this, this.playlist,
											R.layout.audio_list_row_audio578257));
		} else {
			// Set the list to the new playlist
			PlaylistAdapter a = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (a != null)
				a.setPlaylist(this.playlist);
		}
		
		// Restore the saved list position
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// The scroll position comes from the activity-private "listIndex" that saveListIndex
			// wrote, defaulting to 0.
			int index = prefs.getInt("listIndex", 0);
			if (this.layoutManager!= null) 
				this.layoutManager.scrollToPosition(index);
		}

		// If this is a new list, and we should be playing, start playing it 
		if (playlist != null && audioService != null) {
			// A pending auto-play track plays only when the service is stopped, or paused on
			// another playlist; it is used up either way. Without one, track 0 plays under the
			// same condition, but only if startPlayback is set.
			if (pendingAutoPlayTrack >= 0) {
				boolean isCurrentPlaylist =
					playlist.isSameAs(this.audioService.getPlaylist());

				if (audioService.isStopped() ||
						(audioService.isPaused() && !isCurrentPlaylist))
					playTrack(pendingAutoPlayTrack);

				pendingAutoPlayTrack = -1;
			} else {
				if (!startPlayback)
					return;
				boolean isCurrentPlaylist =
					playlist.isSameAs(this.audioService.getPlaylist());

				if (audioService.isStopped() ||
						(audioService.isPaused() && !isCurrentPlaylist))
					playTrack(0);
			}
			startPlayback = false;
		}
	}
}
