/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * picked by action strings built from getActionPrefix(), and reports each result as a local
 * broadcast carrying the status name and the file name or playlist id. The playlist last loaded or
 * expanded is kept in a static field that EXPAND and SAVE read, so a successful LOAD or
 * setCurrentPlaylist() must come first. Each status change is stored in a volatile field and also
 * committed to shared preferences, where the static helpers read it. A CANCEL intent is caught on
 * the main thread and marks the running loader and expander as cancelled.
 */
package com.syrelix.app;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

// A service which asynchronously loads and expands playlists, and saves the expanded playlists to
//   file.
// Clients must register a BroadcastReceiver with a LocalBroadcastManager, which listens for the
//   intents sent here from onHandleIntent().
public class PlaylistManager extends IntentService
{
    // The currently loaded playlist:
    private static Playlist currentPlaylist = null;
    /**
     * The field is static, so every instance shares it; the broadcast helpers below also replace
     * it when a load or expand succeeds.
     */
    static void setCurrentPlaylist(final Playlist newCurrentPlaylist) { currentPlaylist = newCurrentPlaylist; }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    // The current status of the most recent playlist load/expand/save operation:
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * These are volatile because onStartCommand() and onDestroy() run on the main thread and
     * change their cancel state while the worker thread is using them.
     */
    private volatile Playlist.PlaylistFileLoader fileLoader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and never cleared here, so in this instance a LOAD handled after it
     * reports CANCELLED_LOADING and an EXPAND reports CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public PlaylistManager()
    {
        super("PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Obtained before any intent is handled, since every broadcast helper sends through it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Cancel running load or expand operations:
        if ((status != PlaylistStatus.SAVING) && (fileLoader != null)
         && ((fileLoader.state == Playlist.PlaylistFileLoader.LoadState.PENDING) || (fileLoader.state == Playlist.PlaylistFileLoader.LoadState.RUNNING)))
         {
             // The loader is cancelled only when no save is under way, because savePlaylist()
             // reuses the fileLoader field for writing.
             fileLoader.state = Playlist.PlaylistFileLoader.LoadState.CANCELLED;
         }
        if ((expander != null) && ((expander.state == Playlist.PlaylistExpander.LoadState.PENDING) || (expander.state == Playlist.PlaylistExpander.LoadState.RUNNING)))
         {
             expander.cancel();
         }
        super.onDestroy();
    }

    /**
     * Runs on the main thread as soon as the intent arrives, so a CANCEL reaches the running
     * operation at once instead of waiting behind it in the queue; the intent is still handed to
     * super afterwards.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // If event is cancel intent, cancel all threads:
        if ((intent != null) && (getActionPrefix() + "action.CANCEL").equals(intent.getAction()))
         {
            cancelled = true;
            if (fileLoader != null)
             {
                fileLoader.state = Playlist.PlaylistFileLoader.LoadState.CANCELLED;
             }
            if (expander != null)
             {
                expander.cancel();
             }
            // Stopping the service also leads to onDestroy(), which cancels the same operations if
            // they are still pending or running.
            stopSelf();
         }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null) return;
        String action = intent.getAction();
        if ((getActionPrefix() + "action.LOAD").equals(action))
         {
            setStatus(PlaylistStatus.LOADING);
            String backendFileName = intent.getStringExtra("com.syrelix.app.PlaylistManager.extra.FILENAME");
            // Defaults to one day when the extra is absent; createLoadIntent() passes 0, which
            // turns the age check off in loadPlaylist().
            long maxAgeMilliSecs = intent.getLongExtra("com.syrelix.app.PlaylistManager.extra.MAX_AGE_MILLISECS", android.text.format.DateUtils.DAY_IN_MILLIS);  // Max age in milliseconds.

            // If file name is null or empty string:
            if ((backendFileName == null) || ("".equals(backendFileName)))
             {
                // No file is read; the error broadcast carries ERROR_LOADING and, when the name is
                // empty rather than null, the empty FILENAME extra.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(backendFileName, null);
                return;
             }

            Playlist loadedPlaylist = loadPlaylist(backendFileName, maxAgeMilliSecs);

            // If load operation is cancelled:
            if (cancelled
             || ((fileLoader != null) && fileLoader.isCancelled())
             || ((expander != null) && expander.isCancelled())
               )
             {
                // Checked after loadPlaylist() returns, so a cancel during the read wins even over
                // a successful load, and currentPlaylist is left unchanged.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(backendFileName, null);
                return;
             }

            // If load successful:
            if (loadedPlaylist != null)
             {
                // Broadcast playlist-loaded intent:
                broadcastPlaylistLoaded(loadedPlaylist, backendFileName, loadedPlaylist.id);
             }
            // If load failed, broadcast a not-loaded message:
            else
             {
                // STATUS holds whatever loadPlaylist() left, such as STALE or NOT_FOUND, or still
                // LOADING when the loader marked itself FAILED without throwing.
                android.content.Intent broadcastIntent = new android.content.Intent();
                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.syrelix.app.PlaylistManager.extra.STATUS", status.name());
                broadcastIntent.putExtra("com.syrelix.app.PlaylistManager.extra.FILENAME", backendFileName);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
              }
         }
        else
        if ((getActionPrefix() + "action.EXPAND").equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);
            // EXPAND works on the playlist already held in currentPlaylist, not on a file.
            Playlist loadedPlaylist = getCurrentPlaylist();
            // If no playlist is loaded, report an error:
            if (loadedPlaylist == null)
             {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
             }
            // The id is taken before expanding so that the broadcasts below can name the playlist
            // even when expansion fails.
            String playlistId = loadedPlaylist.id;
            // Each extra is a string-array resource id, and a missing extra gives 0, which
            // getStringArray() cannot resolve, so the caller must supply all four.
            int fileNamesResId = intent.getIntExtra("com.syrelix.app.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.syrelix.app.PlaylistManager.extra.TITLES_RES_ID", 0);
            int musicalDescriptionsResId = intent.getIntExtra("com.syrelix.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.syrelix.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String backendFileName = intent.getStringExtra("com.syrelix.app.PlaylistManager.extra.FILENAME");
            // Only an empty name turns saving off here; a null name still reaches savePlaylist(),
            // which then broadcasts ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(backendFileName)
                                       && intent.getBooleanExtra("com.syrelix.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            Playlist expandedPlaylist = null;
            // If the expand operation is cancelled, report the cancelled expand operation:
            if (cancelled)
             {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, loadedPlaylist.id);
             }
            // Otherwise expand the loaded playlist:
            else
             {
                Resources resources = getResources();
                if (resources != null)
                 {
                    // Stored in the field so that a CANCEL handled on the main thread can reach it
                    // while inflate() runs on this thread.
                    expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
                    if (expander != null)
                     {
                        String[] playlistUrls = resources.getStringArray(fileNamesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] musicalDescriptions = resources.getStringArray(musicalDescriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                      expander.sourceLocation = loadedPlaylist.sourceLocation;
                      expander.mediaLocation = loadedPlaylist.mediaLocation;
                      expander.cacheLocation = loadedPlaylist.cacheLocation;
                      expander.storageLocation = loadedPlaylist.storageLocation;
                        // inflate() returns the expander, from which the result is read; a null
                        // result is treated below as a failed expansion.
                        expandedPlaylist = expander.inflate(playlistUrls, titles, musicalDescriptions, trackTypes).getExpandedPlaylist();
                     }
                  }
             }
            // If expand operation was cancelled, report cancelled expand operation:
            if ((expander != null) && expander.isCancelled())
             {
                // Cancellation is checked before the result, so a cancel during inflate() is
                // reported as cancelled even if a playlist came back.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
             }
            else
            // If the loaded playlist could be expanded:
            if (expandedPlaylist != null)
             {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService gets the playlist before the broadcast, and
                // broadcastPlaylistExpanded() then makes it the current playlist.
                AudioService.onPlaylistExpanded(expandedPlaylist);

                // Broadcast playlist-expanded intent:
                broadcastPlaylistExpanded(expandedPlaylist, expandedPlaylist.id);

                if (saveAfterExpanding)
                 {
                    // The save comes after the expanded broadcast, so listeners get
                    // PLAYLIST_EXPANDED first, followed by PLAYLIST_SAVED or ERROR.
                    savePlaylist(expandedPlaylist, backendFileName);
                 }
             }
            // If the playlist could not be expanded, report the unsuccessful expand operation:
            else
             {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
             }
         }
        else
        if ((getActionPrefix() + "action.SAVE").equals(action))
         {
            setStatus(PlaylistStatus.SAVING);
            Playlist createdPlaylist = getCurrentPlaylist();
            String backendFileName = intent.getStringExtra("com.syrelix.app.PlaylistManager.extra.FILENAME");   // If null or "", an error is broadcast.

            // Writes whatever currentPlaylist holds; savePlaylist() broadcasts ERROR_SAVING when
            // it is null.
            savePlaylist(createdPlaylist, backendFileName);
         }
        else
        if ((getActionPrefix() + "action.CANCEL").equals(action))
         {
            // Cancelling is handled in onStartCommand().
         }
    }

    // Loads the playlist from the specified backend file name, checking its maximum age; returns
    //   null if the playlist could not be loaded or is stale:
    private Playlist loadPlaylist(String backendFileName, long maxAgeMilliSecs)
    {
        // Stays null unless the file loads, the loader is neither cancelled nor failed, and the
        // age check passes.
        Playlist playlist = null;

        fileLoader = new Playlist.PlaylistFileLoader();
        if (fileLoader != null)
         {
            try
             {
                // The time is taken before the read, so a slow read does not make the file look
                // older than it was when the request began.
                long timeMilliSecs = System.currentTimeMillis();
                fileLoader.load(this, backendFileName);
                // If load operation is not cancelled and has not failed:
                if (!fileLoader.isCancelled() && (fileLoader.state != Playlist.PlaylistFileLoader.LoadState.FAILED))
                 {
                    // If stale:
                    long timeDiff = timeMilliSecs - fileLoader.timestampMillis;
                    // A max age of 0 or less skips the check; otherwise a timestamp in the future
                    // or older than the max age is stale, e.g. with the one-day default, a file
                    // written 25 hours earlier gives a timeDiff above 86400000 ms and is rejected.
                    if ((maxAgeMilliSecs > 0) && ((timeDiff < 0) || (timeDiff > maxAgeMilliSecs)))
                     {
                        setStatus(PlaylistStatus.STALE);
                     }
                    // If fresh (not stale):
                    else
                     {
                        // Only a fresh playlist is built and passed to AudioService;
                        // currentPlaylist itself is set later, by broadcastPlaylistLoaded().
                        playlist = new Playlist(fileLoader, this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                     }
                 }
             }
            catch (FileNotFoundException e)
             {
                // Playlist file not found.
                setStatus(PlaylistStatus.NOT_FOUND);
             }
            catch (IOException e)
             {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to get its own NOT_FOUND status; other read errors end as ERROR_LOADING.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
             }
         }

        return playlist;
    }

    /**
     * PLAYLIST_SAVED is sent only after save() returns; a null playlist, a null or empty name or
     * an IOException all fall through to ERROR_SAVING, sent with the file name.
     */
    private void savePlaylist(Playlist createdPlaylist, String backendFileName)
    {
        if ((createdPlaylist != null) && (backendFileName != null) && !"".equals(backendFileName))
         {
            setStatus(PlaylistStatus.SAVING);
            // A new loader wraps the playlist for writing and replaces the one the load path used.
            fileLoader = new Playlist.PlaylistFileLoader(createdPlaylist);
            if (fileLoader != null)
             {
                try
                 {
                    fileLoader.save(this, backendFileName);
                    setStatus(PlaylistStatus.SAVED);
                    // Broadcast playlist-saved intent:
                    broadcastSaved(backendFileName);
                    return;
                 }
                catch (IOException e)
                 {
                    e.printStackTrace();
                 }
             }
         }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(backendFileName, null);
    }

    private void setStatus(PlaylistStatus newStatus)
    {
        // The status is kept in memory for the broadcasts and in shared preferences, so other
        // components can read it through getStatus() without holding this service.
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences sharedPrefs = getSharedPreferences("com.syrelix.app.Audioplayer_1606960941_d3ec0efe59.PlaylistManager", MODE_PRIVATE);
        if (sharedPrefs != null)
         {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null)
             {
                editor.putString(key, status.name());
                // commit() writes synchronously, so the stored status is up to date before the
                // worker moves on; blocking is acceptable on this background thread.
                editor.commit();
             }
         }
    }

    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences("com.syrelix.app.Audioplayer_1606960941_d3ec0efe59.PlaylistManager", MODE_PRIVATE);
        // UNKNOWN is returned when nothing has been stored; valueOf() relies on the stored string
        // being an enum name written by saveStatus().
        status = (sharedPrefs != null) && sharedPrefs.contains("STATUS")
               ? PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()))
               : PlaylistStatus.UNKNOWN;
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        // The stored status lasts beyond the service and its process, so these checks report the
        // last status written rather than whether work is running now.
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static Intent createLoadIntent(Context context, String fileName)
    {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null,
                                                     context,
                                                     PlaylistManager.class);
        intent.putExtra("com.syrelix.app.PlaylistManager.extra.FILENAME", fileName);
        // The max age is set to 0 so that loads started through this intent skip the age check.
        intent.putExtra("com.syrelix.app.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);  // Passing 0 or negative number here means disabling the checking of the max file age.
        return intent;
    }

    private void broadcastSaved(String fileName)
    {
        android.content.Intent broadcastIntent = new android.content.Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.syrelix.app.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String fileName, String playlistId)
    {
        android.content.Intent broadcastIntent = new android.content.Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        // STATUS is the field's value at the moment of the call, so each caller sets its error
        // status first.
        broadcastIntent.putExtra("com.syrelix.app.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null)
         {
            broadcastIntent.putExtra("com.syrelix.app.PlaylistManager.extra.FILENAME", fileName);
         }
        if (playlistId != null)
         {
            broadcastIntent.putExtra("com.syrelix.app.PlaylistManager.extra.PLAYLIST_ID", playlistId);
         }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistLoaded(Playlist loadedPlaylist, String backendFileName, String playlistId)
    {
        if (loadedPlaylist != null)
         {
            // Broadcast playlist-loaded intent:
            android.content.Intent broadcastIntent = new android.content.Intent();
            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
            broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            // The playlist becomes current before the broadcast goes out, so receivers can fetch
            // it with getCurrentPlaylist().
            currentPlaylist = loadedPlaylist;
            broadcastIntent.putExtra("com.syrelix.app.PlaylistManager.extra.FILENAME", backendFileName);
            broadcastIntent.putExtra("com.syrelix.app.PlaylistManager.extra.PLAYLIST_ID", playlistId);
            broadcastManager.sendBroadcast(broadcastIntent);
         }
    }

    private void broadcastPlaylistExpanded(Playlist expandedPlaylist, String playlistId)
    {
        if (expandedPlaylist != null)
         {
            // Broadcast playlist-expanded intent:
            android.content.Intent broadcastIntent = new android.content.Intent();
            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
            broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            // As with loading, the expanded playlist replaces the current one before receivers are
            // told.
            currentPlaylist = expandedPlaylist;
            broadcastIntent.putExtra("com.syrelix.app.PlaylistManager.extra.PLAYLIST_ID", playlistId);
            broadcastManager.sendBroadcast(broadcastIntent);
         }
    }

    // Helper method ensures that the actions all have a unique name, by prefixing them with the
    // class name:
    public static String getActionPrefix()
    {
        // For example, the LOAD action becomes
        // "com.syrelix.app.Audioplayer_1606960941_d3ec0efe59.PlaylistManager.action.LOAD". Senders
        // and receivers must use the same prefix.
        return "com.syrelix.app" + ".Audioplayer_1606960941_d3ec0efe59" + "." + "PlaylistManager" + ".";
    }
}
