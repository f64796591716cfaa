package com.Torravel.DjLaguDayakHaning;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service for managing playlists (loading, expanding, saving), 
 * using methods from the Playlist class to do the actual work.
 * 
 * This service may receive the actions:
 * 
 *      LOAD    - to load a playlist
 *      EXPAND  - to expand a playlist 
 *      SAVE    - to save a playlist
 *      CANCEL  - to cancel any begun, but not accomplished actions
 *      
 * The loaded playlist is stored in the static loadedPlaylist field, to make it accessible for
 * other parts of the application.
 * 
 * Audio575856_PlaylistManager extends IntentService, and as such will queue the processing of any 
 * received Intent objects, except those representing a CANCEL action, which are handled
 * as soon as they are received.
 */
public class Audio575856_PlaylistManager extends IntentService {

    /**
     * Prefix of the actions and broadcasts of this service.
     */
    static private final String PACKAGE = "com.Torravel.DjLaguDayakHaning.Audio575856";

    /**
     * Actions the service may receive.
     */
    static public final String ACTION_LOAD = 
                    PACKAGE + ".PlaylistManager.action.LOAD";
    static public final String ACTION_EXPAND = 
        PACKAGE + ".PlaylistManager.action.EXPAND";
    static public final String ACTION_SAVE = 
        PACKAGE + ".PlaylistManager.action.SAVE";
    static public final String ACTION_CANCEL = 
        PACKAGE + ".PlaylistManager.action.CANCEL";

    /**
     * Name of the playlist file to load, save to, or save to after expanding.
     */
    static private final String EXTRA_FILENAME = 
        "com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.FILENAME";

    /**
     * Maximum age of a playlist file for it to be loaded, a day by default.
     * A value of 0 or less accepts a file of any age.
     */
    static private final String EXTRA_MAX_AGE_MILLISECS = 
        "com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Carries the PlaylistStatus name in error and not-loaded broadcasts.
     */
    static private final String EXTRA_STATUS = 
        "com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.STATUS";
    static private final String EXTRA_PLAYLIST_ID = 
        "com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.PLAYLIST_ID";
    static private final String EXTRA_FILES_RES_ID = 
        "com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.FILES_RES_ID";
    static private final String EXTRA_TITLES_RES_ID = 
        "com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.TITLES_RES_ID";
    static private final String EXTRA_DESCRIPTIONS_RES_ID = 
        "com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static private final String EXTRA_TRACK_TYPES_RES_ID = 
        "com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static private final String EXTRA_SAVE_AFTER_EXPANDING = 
        "com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    
    /**
     * Used to broadcast the results of the actions locally.
     */
    private LocalBroadcastManager broadcastManager;

    // A day in milliseconds.
    static private final long MILLISECONDS_IN_A_DAY = 1000 * 60 * 60 * 24;
    
    /**
     * Constants for storing the status in SharedPreferences
     */
    static final String PREFERENCE_FILE_NAME = 
                                        PACKAGE + ".PlaylistManager";
    /**
     * Key under which setStatus stores the status name; readStatus turns it back into the enum.
     */
    static private final String STATUS = "STATUS";

    
    /**
     * The most recently loaded or expanded playlist, shared application-wide.
     */
    static private Playlist loadedPlaylist;

    // Running tasks, kept so that they can be cancelled
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel these tasks
     * while onHandleIntent runs them on the worker thread.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * Set on the main thread by a CANCEL intent. The worker thread checks it between the steps of
     * LOAD and EXPAND.
     */
    private volatile boolean cancelled;

    /**
     * Read by onDestroy and broadcastError. The static query methods see only the copy persisted
     * in SharedPreferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
	/**
	 * Creates an Intent that makes the service load the playlist from the
	 * given file, accepting a file of any age.
	 * @param context
	 * @param filename
	 * @return an Intent object for this service.
	 */
    static Intent createLoadIntent(
                Context context, String filename){
        // Explicit intent naming this class, so it is delivered to this service only.
        final Intent intent = 
            new Intent(
                Audio575856_PlaylistManager.ACTION_LOAD, 
                null, 
                context, 
                Audio575856_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Must be a long, because getLongExtra returns its default for an int extra. Without this
        // extra the LOAD handler allows only a day, 1000 * 60 * 60 * 24 = 86,400,000 ms.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
	 * Loads a playlist from a file and returns it.
	 * @param filename
	 * @param maxAgeMilliseconds if 0 or less, the playlist is always considered valid.
	 * @return the loaded playlist, or null if none was loaded
	 */
    private Playlist loadPlaylist(
                String filename, 
                long maxAgeMilliseconds){
        Playlist playlist = null; 
        // Kept in the field so that onStartCommand and onDestroy can cancel the read.
        playlistLoader = new Playlist.PlaylistLoader(); 
        if (playlistLoader != null){ 
            try {
                // Taken before reading, so the time spent reading does not add to the file's age.
                final long timeNow = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() 
                    && !playlistLoader.isFailed()){
                    final long resultAge = 
                        timeNow - 
                        playlistLoader.timestamp;
                    // For example, with a one-day limit of 86,400,000 ms, a file stamped
                    // 90,000,000 ms ago is STALE. A negative age, meaning a timestamp later than
                    // now, is also STALE.
                    if (
                        maxAgeMilliseconds <= 0
                        || (
                            resultAge >= 0
                            && resultAge <= maxAgeMilliseconds)){
                        // Status and AudioService are updated only for an accepted playlist. A
                        // cancelled read returns null and leaves the status as the caller set it.
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else{
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (playlistLoader.isFailed()){
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (
                FileNotFoundException e){
                // FileNotFoundException is a subclass of IOException and is caught first, so a
                // missing file gets its own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (
                IOException e1){
                e1.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
	/**
	 * @return returns the status of the PlaylistManager service as read from the 
	 * SharedPreferences object accessed using PREFERENCE_FILE_NAME.
	 */
    static PlaylistStatus readStatus(
                ContextWrapper contextWrapper){
        // UNKNOWN is returned when nothing has been stored yet.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = 
            contextWrapper.getSharedPreferences(
                    PREFERENCE_FILE_NAME,
                    Context.MODE_PRIVATE);
        if (sharedPreferences != null
            && sharedPreferences.contains(STATUS)){
            // valueOf throws IllegalArgumentException for a name no longer in PlaylistStatus, so
            // renaming a constant breaks reading values stored earlier.
            result = 
                PlaylistStatus.valueOf(
                    sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }
    
	/**
	 * Prefix of the keys of the playlist service
	 */
	public static String getKeyPrefix(){return "com.Torravel.DjLaguDayakHaning.Audio575856.PlaylistManager.";}

    /**
     * Makes a playlist available to other modules as the loaded playlist.
     * @param playlist
     */
    static void setLoadedPlaylist (Playlist playlist){
        // Other modules read it through getLoadedPlaylist; the LOAD and EXPAND handlers also
        // replace it.
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist(){
        return loadedPlaylist;
    }

    /**
     * These checks read SharedPreferences, not the field, so they work without a running instance
     * of the service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper){
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    // Expanding counts as loading
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper){
        // Read once, so both comparisons test the same value.
        final PlaylistStatus currentStatus = readStatus(contextWrapper);
        return currentStatus == PlaylistStatus.LOADING 
            || currentStatus == PlaylistStatus.EXPANDING;
    }

    // Expanding counts as saving
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper){
        final PlaylistStatus currentStatus = readStatus(contextWrapper);
        return currentStatus == PlaylistStatus.SAVING 
            || currentStatus == PlaylistStatus.EXPANDING;
    }

	/**
	 * Saves a playlist to the file with the supplied filename and 
	 * broadcasts the result.
	 * 
	 * @param playlist
	 * @param filename
	 */
    private void savePlaylist(
                Playlist playlist, 
                String filename){
        // A null or empty filename is rejected before any file task is created.
        if (
            playlist == null
            || filename == null
            || "".equals(filename)){
            setStatus(PlaylistStatus.ERROR_SAVING);
            // broadcastError leaves out the filename extra when it is null.
            broadcastError(filename, null);
        }
        else{
            // SAVING keeps onDestroy from cancelling the write.
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null){ 
                try {
                    playlistLoader.save(this, filename);
                    // Status is set before the broadcast, so receivers reading it get SAVED.
                    setStatus(PlaylistStatus.SAVED);

                    // Letting any listeners know about the newly saved playlist.
                    final Intent intent = new Intent();
                    intent.setAction(
                        PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException e){
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Keeps the status in the field and in SharedPreferences.
     * @param newStatus
     */
    private void setStatus(PlaylistStatus newStatus){
        // Kept in both places: the field for this instance, SharedPreferences for the static
        // readers.
        status = newStatus;
        final SharedPreferences sharedPreferences = 
            getSharedPreferences(
                    PREFERENCE_FILE_NAME,
                    Context.MODE_PRIVATE);
        if (sharedPreferences != null){
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null){
                editor.putString(STATUS, newStatus.name());
                // commit writes synchronously, which is acceptable here because setStatus runs on
                // the worker thread of the IntentService.
                editor.commit();
            }
        }
    }
    
    private void broadcastError(
                String filename,
                String playlistId){
        // The intent carries the current status field, so callers must call setStatus before this.
        final Intent intent = new Intent();
        intent.setAction(
            PACKAGE + ".PlaylistManager.broadcast.ERROR"); 
        intent.addCategory(Intent.CATEGORY_DEFAULT); 
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null){
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);    
    }
    
    public Audio575856_PlaylistManager() {
        // The name is given to the worker thread the IntentService creates.
        super("Audio575856_PlaylistManager");
    }

    @Override
    public void onCreate(){
        super.onCreate();
        
        // Set here, before any intent reaches onHandleIntent, which uses it for every broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy(){
        // Do not cancel the file task while saving.
        if (
            status != PlaylistStatus.SAVING
            && playlistLoader != null 
            && (playlistLoader.isRunning() 
                    || playlistLoader.isPending())){
            // The file task is cancelled by setting its state; the expander is cancelled through
            // its cancel method.
            playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (
            playlistExpander != null
            && (playlistExpander.isRunning()
                    || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(
                Intent intent){
        
        if (intent != null){
            // Intents without an action, or with an unknown one, are ignored.
            final String action = intent.getAction();
            if (action != null){
                
                //
                // Load
                //                

                if (
                    ACTION_LOAD.equals(action)) {
                        
                    //
                    // Prepare instructions and return early for errors
                    //

                    setStatus(PlaylistStatus.LOADING);
                    
                    final String filename = 
                        intent.getStringExtra(EXTRA_FILENAME);
                    
                    // Check how old a playlist to load is tolerated: 
                    final long maxAgeMilliseconds =
                        intent.getLongExtra(
                            EXTRA_MAX_AGE_MILLISECS, 
                            MILLISECONDS_IN_A_DAY);
                    
                    // A null or empty filename ends with ERROR_LOADING, and no file task is
                    // started.
                    if (
                        filename == null 
                        || "".equals(filename)){
                        setStatus(PlaylistStatus.ERROR_LOADING);
                        broadcastError(filename, null);              
                    }
                    else {
                        //
                        // Load a playlist
                        //

                        final Playlist playlist = 
                            loadPlaylist(
                                filename, 
                                maxAgeMilliseconds);
                        
                        //
                        // Post instructions
                        //

                        if (
                            cancelled
                            || (
                                playlistLoader != null
                                && playlistLoader.isCancelled())
                                || (
                                playlistExpander != null 
                                && playlistExpander.isCancelled())){
                            // This is checked before the result, so a cancelled load is reported
                            // as cancelled even if a playlist came back.
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(filename, null);
                        }
                        else if (playlist == null){
                            // The status carried here is STALE, NOT_FOUND or ERROR_LOADING.
                            final Intent serviceDataIntent = 
                                new Intent();
                            // Inform the activity that a playlist was not loaded.
                            serviceDataIntent.setAction(
                                PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"); 
                            serviceDataIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            serviceDataIntent.putExtra(
                                EXTRA_STATUS,
                                status.name());
                            serviceDataIntent.putExtra(
                                EXTRA_FILENAME, 
                                filename);
                            broadcastManager.sendBroadcast(
                                                        serviceDataIntent);    
                        }
                        else {
                            if (playlist != null){
                                final Intent serviceDataIntent = 
                                    new Intent();
                                serviceDataIntent.setAction(
                                    PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_LOADED"); 
                                serviceDataIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                
                                // Stored before broadcasting, so a receiver calling
                                // getLoadedPlaylist gets this playlist.
                                loadedPlaylist = playlist;
                                serviceDataIntent.putExtra(
                                    EXTRA_FILENAME, 
                                    filename);
                                // Only the id is broadcast; receivers get the playlist itself from
                                // getLoadedPlaylist.
                                serviceDataIntent.putExtra(
                                    EXTRA_PLAYLIST_ID, 
                                    playlist.id);
                                broadcastManager.sendBroadcast(
                                        serviceDataIntent);    
                            }
                        }
                    }
                }

                else if (
                    ACTION_EXPAND.equals(action)) {

                    setStatus(PlaylistStatus.EXPANDING);
                    
                    // Read once, so later changes to the shared field do not affect this
                    // expansion.
                    final Playlist playlist = loadedPlaylist;

                    Playlist expandedPlaylist = null;
                    // Expanding needs a loaded playlist; without one it ends with ERROR_EXPANDING.
                    if (playlist == null){
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                    }
                    else {
                        //
                        // Prepare instructions
                        //
                        
                        // Resource ids of the string arrays describing the tracks.
                        final int filesResourceId = 
                            intent.getIntExtra(
                                EXTRA_FILES_RES_ID, 
                                0);
                        final int titlesResourceId = 
                            intent.getIntExtra(
                                EXTRA_TITLES_RES_ID, 
                                0);
                        final int descriptionsResourceId = 
                            intent.getIntExtra(
                                EXTRA_DESCRIPTIONS_RES_ID, 
                                0);
                        final int typesResourceId = 
                            intent.getIntExtra(
                                EXTRA_TRACK_TYPES_RES_ID, 
                                0);
                        // This is also the target file when saving after expanding.
                        final String saveFilename =
                            intent.getStringExtra(EXTRA_FILENAME);
                        boolean saveAfterwards = 
                            false;
                        // An empty filename turns off saving after expanding, whatever the boolean
                        // extra says.
                        if (
                            !"".equals(saveFilename)){
                            saveAfterwards = 
                                intent.getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING,
                                    false);
                        }
        
        
                        // A CANCEL received before this point skips the expansion.
                        if (cancelled){
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlist.id);
                        }
                        else {
                            //
                            // Expand the playlist 
                            //

                            if (
                                playlist != null){
                                final Resources resources = 
                                    getResources();
                                if (resources != null){
                                    playlistExpander = 
                                        new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                                    if (playlistExpander != null){
                                        // A missing resource id extra defaults to 0, and
                                        // getStringArray(0) throws Resources.NotFoundException, so
                                        // all four ids must be supplied.
                                        final String[] files = 
                                            resources.getStringArray(filesResourceId);
                                        final String[] titles = 
                                            resources.getStringArray(titlesResourceId);
                                        final String[] descriptions = 
                                            resources.getStringArray(descriptionsResourceId);
                                        final String[] types = 
                                            resources.getStringArray(typesResourceId);
                                        
                                        // Metadata of the loaded playlist is copied to the
                                        // expander before build, so the expanded playlist keeps
                                        // it.
                                        playlistExpander.creator = playlist.creator;
                                        playlistExpander.info = playlist.info;
                                        playlistExpander.annotation = playlist.annotation;
                                        playlistExpander.image = playlist.image;
                                        
                                        
                                        expandedPlaylist = 
                                            playlistExpander.addTracks(files, titles, descriptions, types).build();
                                    }
                                }
                            }
                        }
                            
                        // The expander may be cancelled from the main thread while tracks are
                        // added, so cancellation is checked again after build.
                        if (
                            playlistExpander != null
                            && playlistExpander.isCancelled()){
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlist.id);
                        }
                        else {
                            //
                            // Update application state, notify listeners and save the
                            // created playlist to a local file
                            //
                            
                            if (expandedPlaylist != null){
                                setStatus(PlaylistStatus.EXPANDED);
                                AudioService.onPlaylistExpanded(playlist);
                                if (expandedPlaylist != null) {
                                    /* The expanded playlist replaces the loaded one, so that
                                     * it is available also to receivers not listening for the
                                     * broadcast indicating its completion.
                                     */
                                    final Intent serviceDataIntent = 
                                        new Intent();
                                    serviceDataIntent.setAction(
                                        PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED"); 
                                    serviceDataIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    loadedPlaylist = expandedPlaylist;
                                    serviceDataIntent.putExtra(
                                        EXTRA_PLAYLIST_ID, 
                                        expandedPlaylist.id);
                                    broadcastManager.sendBroadcast(
                                                            serviceDataIntent);    
                                }
                                if (saveAfterwards){
                                    // Save after the expanded playlist has been broadcast.
                                    savePlaylist(expandedPlaylist, saveFilename);
                                }
                                
                            }
                            else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                                // Reached when no expanded playlist was built and the expansion
                                // was not already reported as cancelled.
                                setStatus(PlaylistStatus.ERROR_EXPANDING);
                                broadcastError(null, playlist.id);
                            }
                        }
                    }
                }
                    
                else if (
                    ACTION_SAVE.equals(action)) {

                    // Saves whichever playlist is currently loaded; savePlaylist reports
                    // ERROR_SAVING if there is none.
                    setStatus(PlaylistStatus.SAVING);
                    final Playlist playlist = loadedPlaylist;
                    final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);

                    savePlaylist(playlist, filename);
                }

                else if (
                    ACTION_CANCEL.equals(action)){

                    // Cancelling is done in onStartCommand().
                }
            }
        }
    }

    /**
     * Handles a CANCEL action as soon as it is received, instead of
     * queueing it behind the actions being processed.
     * @param intent
     * @return
     */
    @Override
    public int onStartCommand(
                Intent intent, 
                int flags, 
                int startId){
        // This runs on the main thread as each intent arrives, so CANCEL takes effect while the
        // worker thread is still busy with an earlier intent.
        if (intent != null){
            final String action = intent.getAction();
            if (action != null){
                if (ACTION_CANCEL.equals(action)){
                    // Set first, so the worker thread sees the cancellation even when no task has
                    // been created yet.
                    cancelled = true;
                    if (playlistLoader != null){
                        playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
                    }
                    if (playlistExpander != null){
                        playlistExpander.cancel();
                    }
                    // Stopping the service leads to onDestroy, which cancels any task still
                    // running or pending.
                    stopSelf();
                }
            }
        }
        // CANCEL is still passed on and queued here, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
