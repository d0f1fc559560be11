/*
 * Owns a single MediaPlayer and drives it through prepare, play, pause, completion and error,
 * moving along the playlist it is given and restoring saved positions when resume is on. Commands
 * arrive as start intents handled on the main thread, while bound screens read state directly.
 * Every change of state, text, track or seek position is announced by local broadcast, and the
 * playlist's own state field is kept equal to the service's. A play request for a playlist it does
 * not hold parks the track index until notifyPlaylistLoaded delivers that playlist.
 */
package com.ixtato.naywamitegovuanguosept;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays a Playlist with MediaPlayer. Screens bind to it (LocalBinder) to read its state and hand it
 * their playlist, and start it with the audio actions to control playback. Every state, track,
 * text and position change is sent as a local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
	MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	public enum State { Preparing, Stopped, Playing, Paused }

	private static final String TAG = "AudioService";
	private static final String PREFIX = "com.ixtato.naywamitegovuanguosept.";
	private static final String ACTION_START = PREFIX + "audio.action.START";
	private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	private static final String EXTRA_STATE = PREFIX + "extra.STATE";
	private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
	private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";

	/** A failed prepare is tried again while retryCount is below this. */
	private static final int MAX_RETRIES = 3;

	/** The live instance, for the playlist managers' static notifications. */
	private static volatile AudioService instance;

	/** Retries of a failed prepare; each started track, and the screens before each command, reset it. */
	public int retryCount;

	private LocalBroadcastManager broadcastManager;
	private PlayerType playerType = PlayerType.STREAM;
	private MediaPlayer player;
	private boolean prepared;
	private State state = State.Stopped;
	private Playlist playlist;
	private AudioItem currentItem;
	private String nowPlayingText = "";
	/**
	 * Set by screens through setResume; when true, onPrepared seeks to the position saved for the
	 * uri.
	 */
	private boolean resume;
	/** The last position held for each uri, for setResume(true). */
	private final Map<String, Integer> positions = new HashMap<String, Integer>();
	/** A download's auto-play waiting for its playlist to be loaded. */
	private String pendingPlaylistId;
	private int pendingTrackIndex = -1;

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new binder wrapping this instance, so a bound screen calls the
		// service's methods directly.
		return new LocalBinder<AudioService>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Read once per service lifetime; every state broadcast carries this value's ordinal.
		playerType = PodcastPreferences.getPlayerType(this);
		instance = this;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		if (instance == this)
			instance = null;
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or an unknown action falls through and does nothing.
		String action = (intent != null) ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			handlePlay(intent);
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			// stop() runs first, so the position is saved and a Stopped broadcast goes out before
			// the service ends.
			stop();
			stopSelf();
		} else if (ACTION_NEXT.equals(action)) {
			// A track plays only when next() reports that the playlist moved; when it returns
			// false nothing changes.
			if (playlist != null && playlist.next(Playlist.AdvanceType.MANUAL))
				play(playlist.getCurrentIndex());
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null && playlist.previous())
				play(playlist.getCurrentIndex());
		}
		// START only creates the service; it has nothing more to do.
		return START_NOT_STICKY;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist p) {
		playlist = p;
		// The new playlist takes the service's state at once, so it reports Playing or Paused
		// without waiting for the next change.
		if (p != null)
			p.state = state;
	}

	public State getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == State.Playing;
	}

	public boolean isPaused() {
		return state == State.Paused;
	}

	public boolean isStopped() {
		return state == State.Stopped;
	}

	public boolean isPrepared() {
		return prepared && player != null;
	}

	public boolean isStreaming() {
		return isPlaying() && currentItem != null && currentItem.trackType == AudioItem.TrackType.STREAM;
	}

	public int getDuration() {
		// -1 means there is no prepared player, for instance while Preparing or Stopped.
		return isPrepared() ? player.getDuration() : -1;
	}

	public int getCurrentPosition() {
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	public void seekTo(int ms) {
		if (currentItem == null)
			return;
		if (isPrepared())
			player.seekTo(ms);
		// The position is stored even without a prepared player, so a later resumed start can use
		// it, and the broadcast goes out either way.
		if (currentItem.uri != null)
			positions.put(currentItem.uri, Integer.valueOf(ms));
		Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
		intent.putExtra(EXTRA_SEEK_POSITION, ms);
		broadcastManager.sendBroadcast(intent);
	}

	public void setResume(boolean resume) {
		this.resume = resume;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null)
			playlist.repeatMode = mode;
	}

	public Playlist.PlaylistMode getPlaylistMode() {
		return (playlist != null) ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
	}

	/**
	 * Hands a loaded playlist to the service. It plays when a download's auto-play waits for it.
	 * May be called from a worker thread.
	 */
	public static void notifyPlaylistLoaded(final Playlist p) {
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				if (service != null)
					service.onPlaylistLoaded(p);
			}
		});
	}

	/**
	 * Tells the service a playlist was expanded. The screen hands the expanded one over itself;
	 * here the playlist only takes the service's state when the service plays it.
	 */
	public static void notifyPlaylistExpanded(final Playlist p) {
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				if (service != null && p != null && p.isSameAs(service.playlist))
					p.state = service.state;
			}
		});
	}

	private static void runOnMainThread(Runnable r) {
		// Runs at once when already on the main thread, so the call keeps its place in order with
		// the caller's own work.
		if (Looper.myLooper() == Looper.getMainLooper())
			r.run();
		else
			new Handler(Looper.getMainLooper()).post(r);
	}

	private void onPlaylistLoaded(Playlist p) {
		// Only the playlist the pending auto-play asked for is accepted; any other loaded playlist
		// is ignored and the request keeps waiting.
		if (p == null || pendingPlaylistId == null || !pendingPlaylistId.equals(p.id))
			return;
		int index = pendingTrackIndex;
		pendingPlaylistId = null;
		pendingTrackIndex = -1;
		setPlaylist(p);
		play(index);
	}

	private void handlePlay(Intent intent) {
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		// A null id refers to the playlist already held, and a matching id also plays directly.
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			// A download's auto-play for a playlist the service does not hold: have it loaded,
			// and play once notifyPlaylistLoaded brings it.
			savePosition();
			releasePlayer();
			setState(State.Stopped);
			pendingPlaylistId = playlistId;
			// The index is kept as given, possibly -1, and play() resolves it once the playlist
			// arrives.
			pendingTrackIndex = index;
			String title = intent.getStringExtra(EXTRA_TITLE);
			setNowPlayingText((title != null) ? title : "");
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			// Without a load intent the service simply waits until a playlist with this id is
			// reported.
			if (loadIntent != null) {
				try {
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					Log.w(TAG, "Playlist load intent cancelled", e);
				}
			}
			return;
		}
		pendingPlaylistId = null;
		pendingTrackIndex = -1;
		play(index);
	}

	/**
	 * Plays the playlist's track at index (the current one, else the first, when invalid).
	 * Resumes instead when paused on that very track, and leaves a track already starting or
	 * playing alone.
	 */
	private void play(int index) {
		if (playlist == null || playlist.size() == 0)
			return;
		// Example: index -1 with current index 2 plays track 2; if the current index is invalid
		// too, track 0 plays.
		if (!playlist.isValidIndex(index))
			index = playlist.getCurrentIndex();
		if (!playlist.isValidIndex(index))
			index = 0;
		playlist.setCurrentIndex(index);
		AudioItem item = playlist.getItem(index);
		if (item == null)
			return;
		if (currentItem != null && AudioItem.same(item, currentItem)) {
			// Pausing keeps the prepared player, so the same track resumes where it halted without
			// preparing again.
			if (state == State.Paused && isPrepared()) {
				player.start();
				setState(State.Playing);
				return;
			}
			// A repeated play for a track already starting or playing only refreshes the
			// playlist's state.
			if (state == State.Playing || state == State.Preparing) {
				playlist.state = state;
				return;
			}
		}
		// Anything else, including Stopped or a paused track whose player was released, is
		// prepared from scratch.
		startTrack(item);
	}

	private void startTrack(AudioItem item) {
		// The old track's position must be saved before its player is released, since it is read
		// from that player.
		savePosition();
		releasePlayer();
		currentItem = item;
		retryCount = 0;
		// TRACK_CHANGED goes out before the text and the Preparing state, so listeners learn of
		// the new track first.
		broadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
		setNowPlayingText((item.title != null) ? item.title : "");
		setState(State.Preparing);
		preparePlayer();
	}

	private void preparePlayer() {
		AudioItem item = currentItem;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				String folder = (playlist != null) ? playlist.folder : null;
				// Example: folder "music" and uri "a.mp3" open "music/a.mp3"; without a folder the
				// uri itself is the asset path.
				String path = (folder == null || folder.length() == 0) ? item.uri : folder + "/" + item.uri;
				AssetFileDescriptor afd = getAssets().openFd(path);
				try {
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				} finally {
					// MediaPlayer lets the caller close the descriptor once setDataSource returns.
					afd.close();
				}
			} else {
				player.setDataSource(item.uri);
			}
			// Returns at once; the outcome arrives later through onPrepared or onError.
			player.prepareAsync();
		} catch (Exception e) {
			Log.w(TAG, "Unable to prepare " + item.uri, e);
			// A synchronous failure takes the same retry path as an error reported while
			// preparing.
			prepareFailed(e.getMessage());
		}
	}

	/** Tries the current track again while retries remain, else reports an error and stops. */
	private void prepareFailed(String reason) {
		releasePlayer();
		// Example: with MAX_RETRIES 3, failures raise retryCount to 1, 2 and 3, and the fourth
		// failure reports the error, so a track is prepared at most four times.
		if (currentItem != null && retryCount < MAX_RETRIES) {
			++retryCount;
			preparePlayer();
			return;
		}
		String message = "Unable to play " + ((currentItem != null && currentItem.title != null)
				? currentItem.title : "track");
		if (reason != null && reason.length() > 0)
			message += ": " + reason;
		// Stopped first: the screens blank their title on Stopped, and then show the error.
		setState(State.Stopped);
		sendError(message);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// A callback from a player that has already been replaced or released is ignored.
		if (mp != player)
			return;
		prepared = true;
		retryCount = 0;
		// Live streams never seek, and a saved 0 from a finished track starts from the beginning.
		if (resume && currentItem != null && !currentItem.trackType.isLiveStream()) {
			Integer position = positions.get(currentItem.uri);
			if (position != null && position.intValue() > 0)
				mp.seekTo(position.intValue());
		}
		mp.start();
		setState(State.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mp != player)
			return;
		// A finished track starts from the beginning next time.
		if (currentItem != null && currentItem.uri != null)
			positions.put(currentItem.uri, Integer.valueOf(0));
		releasePlayer();
		// The playlist decides whether an automatic advance happens; when it does not, playback
		// stops and the service ends.
		if (playlist != null && playlist.next(Playlist.AdvanceType.AUTOMATIC)) {
			AudioItem item = playlist.getCurrentItem();
			if (item != null) {
				startTrack(item);
				return;
			}
		}
		setState(State.Stopped);
		stopSelf();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning true tells MediaPlayer the error is handled, so it does not also call
		// onCompletion.
		if (mp != player)
			return true;
		// Errors while preparing count as failed prepares and may be retried, while errors during
		// playback stop at once.
		if (state == State.Preparing) {
			prepareFailed("error " + what + ", " + extra);
		} else {
			savePosition();
			releasePlayer();
			setState(State.Stopped);
			sendError("Playback error " + what + ", " + extra);
		}
		return true;
	}

	private void pause() {
		if (state == State.Playing && isPrepared()) {
			player.pause();
			// Saved after pausing, so the stored position is where playback halted.
			savePosition();
			setState(State.Paused);
		}
	}

	private void stop() {
		// A waiting auto-play is dropped too, so a playlist loaded later does not start playing.
		pendingPlaylistId = null;
		pendingTrackIndex = -1;
		savePosition();
		releasePlayer();
		setState(State.Stopped);
		// No track now: the screens show their "no track" text for an empty one.
		setNowPlayingText("");
	}

	private void savePosition() {
		if (isPrepared() && currentItem != null && currentItem.uri != null)
			positions.put(currentItem.uri, Integer.valueOf(player.getCurrentPosition()));
	}

	private void releasePlayer() {
		// Marked unprepared first so the getters return -1 instead of touching a released player.
		prepared = false;
		if (player != null) {
			MediaPlayer mp = player;
			// The field is cleared and the listeners detached before release, so late callbacks
			// from the old player find nothing to act on.
			player = null;
			mp.setOnPreparedListener(null);
			mp.setOnCompletionListener(null);
			mp.setOnErrorListener(null);
			mp.release();
		}
	}

	private void setState(State newState) {
		// The playlist's state is written even when unchanged, keeping a newly set playlist in
		// step; the broadcast goes out only on an actual change.
		if (playlist != null)
			playlist.state = newState;
		if (state == newState)
			return;
		state = newState;
		Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType.ordinal());
		broadcastManager.sendBroadcast(intent);
	}

	private void setNowPlayingText(String text) {
		// Broadcast on every call, even when the text is the same.
		nowPlayingText = text;
		Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
		broadcastManager.sendBroadcast(intent);
	}

	private void sendError(String message) {
		Intent intent = newBroadcast(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcastManager.sendBroadcast(intent);
	}

	private static Intent newBroadcast(String action) {
		Intent intent = new Intent(action);
		// Every broadcast carries CATEGORY_DEFAULT, so a receiver's IntentFilter must list that
		// category to match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}
}
