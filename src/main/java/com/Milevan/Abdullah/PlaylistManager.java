/*
 * Loads, expands and saves the app's playlist on an IntentService worker thread and reports each
 * outcome by local broadcast. A load reads a PlaylistFile and checks its age; an expand rebuilds
 * the current playlist's tracks from four string-array resources through a PlaylistExpander and
 * may then save; a save writes the current playlist to a private file. The current playlist lives
 * in a static field that is set just before the LOADED or EXPANDED broadcast. Cancel intents act
 * in onStartCommand on the main thread, setting flags and states that the worker checks after its
 * long steps.
 */
package com.Milevan.Abdullah;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.Milevan.Abdullah.Playlist.PlaylistExpander;
import com.Milevan.Abdullah.Playlist.PlaylistExpander.PlaylistExpanderState;
import com.Milevan.Abdullah.Playlist.PlaylistFile;
import com.Milevan.Abdullah.Playlist.PlaylistFile.PlaylistFileState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs each load, expand or save intent one at a time on a worker thread. Status is also written
 * to shared preferences so the static is* helpers can read it without a bound instance.
 */
public class PlaylistManager extends IntentService {
    /**
     * All action and broadcast names begin with the string that getPrefix returns, so the two must
     * change together.
     */
    public static final String ACTION_LOAD_PLAYLIST= "com.exampletones.player.Audioplayer_1592405569_e1a08fe279.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND_PLAYLIST= "com.exampletones.player.Audioplayer_1592405569_e1a08fe279.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE_PLAYLIST= "com.exampletones.player.Audioplayer_1592405569_e1a08fe279.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL_LOAD = "com.exampletones.player.Audioplayer_1592405569_e1a08fe279.PlaylistManager.action.CANCEL";

    public static final String PLAYLIST_LOADED= "com.exampletones.player.Audioplayer_1592405569_e1a08fe279.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED= "com.exampletones.player.Audioplayer_1592405569_e1a08fe279.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED= "com.exampletones.player.Audioplayer_1592405569_e1a08fe279.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED= "com.exampletones.player.Audioplayer_1592405569_e1a08fe279.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ERROR= "com.exampletones.player.Audioplayer_1592405569_e1a08fe279.PlaylistManager.broadcast.ERROR";

    /**
     * Extras use a shorter prefix than the actions, so getPrefix does not cover them.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.exampletones.player.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME = "com.exampletones.player.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.exampletones.player.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.exampletones.player.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.exampletones.player.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.exampletones.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.exampletones.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.exampletones.player.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.exampletones.player.PlaylistManager.extra.STATUS";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms. This is the max age used when a load intent carries no
     * EXTRA_MAX_AGE_MILLISECS.
     */
    static final long ONE_DAY = 1000 * 60 * 60 * 24;

    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile PlaylistFile playlistFile;
    private volatile PlaylistExpander expander;
    /**
     * A cancel sets this, and nothing in this class clears it, so every later intent handled by
     * the same instance also counts as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Starts UNKNOWN and mirrors the last setStatus; onDestroy reads it to keep a running save
     * from being cancelled.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives the service instance and is shared by every caller of
     * getCurrentPlaylist in the process.
     */
    private static Playlist currentPlaylist;

    /**
     * Set in onCreate, which Android runs before any intent reaches onStartCommand or
     * onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager;

    public PlaylistManager() {
        super("PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 turns off the staleness check in loadPlaylist, so any readable file is
        // accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the file was read, not cancelled and fresh enough; every
     * other outcome returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String url, long maxAgeMillis) {
        Playlist returnVal = null;

        // The file goes into the field before loading, so onStartCommand and onDestroy can mark it
        // CANCELLING while load runs.
        playlistFile = new PlaylistFile();
        if (null != playlistFile) {
            try {
                // The time is taken before loading, so the age is measured from when the request
                // started.
                final long now = System.currentTimeMillis();
                playlistFile.load(this, url);
                // A cancel that arrives after load has finished reading still counts here, since
                // isCancelled includes CANCELLING.
                boolean wasCancelled = playlistFile.isCancelled() || PlaylistFileState.CANCELLED == playlistFile.state;

                if (!wasCancelled) {
                    // A file with no timestamp loads with 0, so its age is the whole current time
                    // and it is stale whenever a max age is set.
                    long age = now - playlistFile.timestamp;

                    // A negative age means a timestamp in the future and is treated as stale.
                    // Example: max age ONE_DAY with a file 25 hours old gives 90,000,000 >
                    // 86,400,000, so the status is STALE and the result is null.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        returnVal = new Playlist(playlistFile, this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent broadcasts PLAYLIST_LOADED.
                        AudioService.playlistLoaded(returnVal);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must stay above IOException, because FileNotFoundException is a
                // subclass and would otherwise be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return returnVal;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is the answer when no status has ever been written.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
            context.getSharedPreferences("com.exampletones.player.Audioplayer_1592405569_e1a08fe279.PlaylistManager", MODE_PRIVATE);

        // Enum.valueOf throws IllegalArgumentException if the stored string is not a
        // PlaylistStatus name.
        if (null != prefs && prefs.contains("STATUS")) {
            status =
                PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }
    /**
     * The static is* helpers report only the last status written, which may come from an instance
     * that has already finished.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    /**
     * EXPANDING counts as loading here and also as saving in isSaving, since an expand may end in
     * a save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    public static String getPrefix() {
        return "com.exampletones.player.Audioplayer_1592405569_e1a08fe279.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    /**
     * Lets other code make a playlist current without any broadcast.
     */
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // While SAVING, the file is not marked CANCELLING, so a save in progress is not cut off by
        // destruction.
        if (status != PlaylistStatus.SAVING) {
            if (null != playlistFile) {
                if (PlaylistFileState.PENDING == playlistFile.state ||
                    PlaylistFileState.RUNNING == playlistFile.state) {

                    // Only a pending or running file is marked, so a finished load is not turned
                    // into a cancelled one afterwards.
                    playlistFile.state = PlaylistFileState.CANCELLING;
                }
            }
        }

        if (null != expander) {
            if (PlaylistExpanderState.PENDING == expander.state ||
                PlaylistExpanderState.RUNNING == expander.state) {

                // The same rule applies to the expander: a finished build keeps its FINISHED
                // state.
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent does nothing and sends no broadcast.
        if (null != intent) {
            final String action = intent.getAction();

            Playlist playlist = null;

            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is written to preferences first, so isLoading is true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to ONE_DAY, whereas createLoadIntent always passes 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY);

                // A null or empty name still sends ERROR, and the file name is left out of the
                // broadcast when it is null.
                if (null == fileName || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    playlist = loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation is checked after loading because a cancel intent can arrive
                    // through onStartCommand mid-load. It takes precedence even if a playlist was
                    // built.
                    if (cancelled || (null != playlistFile && playlistFile.isCancelled()) || (null != expander && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (null != playlist) {
                        // broadcastLoaded also makes this the current playlist that later expand
                        // and save intents start from.
                        broadcastLoaded(playlist, fileName);
                    } else {
                        // The null result here covers STALE, NOT_FOUND and ERROR_LOADING.
                        // Receivers tell them apart with EXTRA_STATUS.
                        broadcastNotLoaded(fileName);
                    }
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                // EXPANDING makes both isLoading and isSaving true until a final status is set.
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the playlist made current by an earlier load or expand.
                playlist = getCurrentPlaylist();

                if (null == playlist) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // The id is kept from the source playlist, so error broadcasts can name it
                    // even when expansion fails.
                    String playlistId = playlist.id;
                    // All four ids are passed to getStringArray, and 0 is not a valid resource id.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving stays off unless the intent asks for it and its file name is not
                    // empty.
                    boolean save = false;

                    // A null file name passes this check. savePlaylist then rejects it with
                    // ERROR_SAVING.
                    if (!"".equals(fileName)) {
                        save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // A cancel that arrived before this point stops the expand before any resource
                    // is read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        playlist = null;
                    } else if (null != playlist) {
                        Resources res = getResources();

                        if (null != res) {
                            // The expander goes into the field before build, so a cancel from
                            // onStartCommand or onDestroy can stop the loop inside build.
                            expander = new PlaylistExpander(playlist.id, playlist.name);

                            if (null != expander) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The descriptive fields come from the current playlist, and only
                                // its tracks are replaced by those from the resources.
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                expander.author = playlist.author;
                                expander.category = playlist.category;
                                playlist = expander
                                    .setTracks(files, titles, descriptions, trackTypes)
                                    .build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }

                    // A cancel during build takes precedence: the partial playlist that build
                    // returned is not broadcast.
                    if (null != expander && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (null != playlist) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told of the expanded playlist before broadcastExpanded
                        // makes it the current one.
                        AudioService.playlistExpanded(playlist);
                        broadcastExpanded(playlist);

                        // The save comes after the expanded broadcast, so listeners learn of the
                        // expansion even if saving fails.
                        if (save) {
                            savePlaylist(playlist, fileName);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // SAVING is set here, before savePlaylist sets it again, so onDestroy leaves
                // playlistFile alone from the start.
                setStatus(PlaylistStatus.SAVING);
                playlist = getCurrentPlaylist();
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL_LOAD.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Success returns early. A null playlist, a null or empty name, or an IOException all end in
     * ERROR_SAVING plus an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (null != playlist && null != fileName && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces any loaded file in the field. A cancel may still mark it CANCELLING,
            // but save does not check the state and sets FINISHED on success.
            playlistFile = new PlaylistFile(playlist);

            if (null == playlistFile) {
                return;
            }
            try {
                playlistFile.save(this, fileName);
                // SAVED is set only after the writer has closed without error.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        // A null file name leaves EXTRA_FILENAME out of this error broadcast.
        broadcastError(fileName, null);
    }

    /**
     * The field feeds onDestroy and the broadcast extras, and the preference feeds readStatus.
     * Both must be kept in step.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is written first, so a broadcast sent right after setStatus carries the same
        // status that readers of the preference see.
        this.status = status;
        writeStatusPref("STATUS", status);
    }

    private void writeStatusPref(String key, PlaylistStatus status) {
        SharedPreferences prefs =
            getSharedPreferences("com.exampletones.player.Audioplayer_1592405569_e1a08fe279.PlaylistManager", MODE_PRIVATE);

        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();

            if (null != editor) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so readStatus in another component sees the new
                // status as soon as this returns.
                editor.commit();
            }
        }
    }

    private void broadcastLoaded(Playlist playlist, String fileName) {
        if (null != playlist) {
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is set before sending, so receivers calling getCurrentPlaylist
            // see this playlist.
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, fileName);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }
    private void broadcastNotLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }
    private void broadcastExpanded(Playlist playlist) {
        if (null != playlist) {
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the loaded one as current before receivers hear of
            // it; this broadcast carries no file name.
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }
    private void broadcastPlaylistSaved(String filename) {
        // Carries only the file name; the playlist saved is the one passed to savePlaylist.
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read at send time, so setStatus must come before each broadcastError, as
        // every caller here does.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (null != fileName) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (null != playlistId) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * This runs on the main thread before the intent is queued, so a cancel reaches work already
     * under way in onHandleIntent. The cancel intent is still queued and does nothing there.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            String action = intent.getAction();

            if (ACTION_CANCEL_LOAD.equals(action)) {
                // The flag covers work that has not yet created its playlistFile or expander; the
                // worker checks it after loading and before expanding.
                cancelled = true;
                if (null != playlistFile) {
                    playlistFile.state = PlaylistFileState.CANCELLING;
                }
                if (null != expander) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which cancels a pending or running expander.
                stopSelf();
            }
        }

        // The superclass queues the intent for onHandleIntent, which is why the cancel intent also
        // reaches it.
        return super.onStartCommand(intent, flags, startId);
    }
}
