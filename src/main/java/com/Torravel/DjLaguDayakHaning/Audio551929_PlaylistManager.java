/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step is also written to shared preferences
 * as a PlaylistStatus, so other components can poll it through readStatus, isLoading, isSaving and
 * isExpanding. The static currentPlaylist links the actions: LOAD sets it, EXPAND needs it and
 * replaces it with the built result, and SAVE writes it to a file. CANCEL is handled in
 * onStartCommand on the main thread, and the worker checks the flags it sets after each step.
 */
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

public class Audio551929_PlaylistManager extends IntentService {

	/**
	 * Request actions. LOAD, EXPAND and SAVE are handled in onHandleIntent; CANCEL acts in
	 * onStartCommand and matches no branch once queued.
	 */
	private static final String ACTION_LOAD      = "com.Torravel.DjLaguDayakHaning.Audio551929.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND    = "com.Torravel.DjLaguDayakHaning.Audio551929.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL    = "com.Torravel.DjLaguDayakHaning.Audio551929.PlaylistManager.action.CANCEL";
	private static final String ACTION_SAVE      = "com.Torravel.DjLaguDayakHaning.Audio551929.PlaylistManager.action.SAVE";

	/**
	 * Result actions sent through broadcastManager; ERROR and PLAYLIST_NOT_LOADED carry the status
	 * name so receivers can tell the cause.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED     = "com.Torravel.DjLaguDayakHaning.Audio551929.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED   = "com.Torravel.DjLaguDayakHaning.Audio551929.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED      = "com.Torravel.DjLaguDayakHaning.Audio551929.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR               = "com.Torravel.DjLaguDayakHaning.Audio551929.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.Torravel.DjLaguDayakHaning.Audio551929.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Extra keys used both in request intents and in result broadcasts.
	 */
	private static final String EXTRA_FILENAME              = "com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID          = "com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID         = "com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID   = "com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID    = "com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS                = "com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID           = "com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING  = "com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS     = "com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static so it outlives this service instance, which stops once its queue drains; setPlaylist
	 * and getPlaylist share it with other classes.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy write these on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile PlaylistStatus status         = PlaylistStatus.UNKNOWN;
	private volatile boolean        cancelled      = false;
	private volatile Playlist.PlaylistLoader loader         = null;
	private volatile Playlist.PlaylistBuilder builder        = null;
	
	public Audio551929_PlaylistManager() {
		super("Audio551929_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the one-day default in
	 * onHandleIntent never applies to intents built here.
	 */
	static Intent createLoadIntent( Context context, String filename ) {
		Intent intent = new Intent( ACTION_LOAD, null, context, Audio551929_PlaylistManager.class );
		intent.putExtra( EXTRA_FILENAME, filename );
		intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
		return intent;
	}
	
	/**
	 * Returns the prefix shared by every action and broadcast name above.
	 */
	public static String getPrefix() {
		return "com.Torravel.DjLaguDayakHaning.Audio551929.PlaylistManager.";
	}

	/**
	 * Returns null when cancelled, failed, stale, missing or unreadable. Only the stale, missing
	 * and failure cases change the status; cancel leaves it at LOADING.
	 */
	private Playlist loadPlaylist( String filename, long max_age ) {
		
		// Kept in a field so a CANCEL arriving mid-load can mark this loader cancelled.
		loader = new Playlist.PlaylistLoader();
		if( loader == null) return null;
		
		Playlist playlist = null;
		
		try {
			// The time is taken before loading, so age is counted from the request's start. With
			// max_age 86,400,000 and a timestamp 90,000,000 ms old, the result is STALE. A
			// timestamp in the future gives a negative age, which also counts as stale.
			final long now = System.currentTimeMillis();
			loader.load( this, filename );
			if( loader.isFailed() ) setStatus( PlaylistStatus.ERROR_LOADING );
			if( loader.isCancelled() || loader.isFailed() ) return null;
			final long age = now - loader.timestamp;
			if ( max_age > 0 && ( age < 0 || age > max_age ) ) {
				setStatus( PlaylistStatus.STALE );
				return null;
			}
			playlist = loader.getPlaylist( this );
			setStatus( PlaylistStatus.FRESH );
			AudioService.onPlaylistLoaded( playlist );
			return playlist;
		}
		
		catch( FileNotFoundException e ) {
			
			setStatus( PlaylistStatus.NOT_FOUND );
			
		}
		catch( IOException e ) {
			
			e.printStackTrace();
			setStatus( PlaylistStatus.ERROR_LOADING );
			
		}

		return playlist;
		
	}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast.
	 * Otherwise the playlist is wrapped in a loader and written, and SAVED is broadcast with the
	 * filename.
	 */
	private void savePlaylist( Playlist playlist, String filename ) {
		
		if( playlist == null || filename == null || "".equals( filename ) ) {
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
			return;
		}
		
		setStatus( PlaylistStatus.SAVING );
		// This reuses the loader field, and onDestroy leaves it uncancelled while the status is
		// SAVING.
		loader = new Playlist.PlaylistLoader( playlist );
		if( loader == null ) return;
		
		try {

			loader.save( this, filename );
			setStatus( PlaylistStatus.SAVED  );

			Intent result = new Intent();
			result.setAction( BROADCAST_PLAYLIST_SAVED );
			result.addCategory( Intent.CATEGORY_DEFAULT );
			result.putExtra( EXTRA_FILENAME, filename );
			broadcastManager.sendBroadcast( result );

		}
		catch( IOException e ) {	
			e.printStackTrace();
			setStatus( PlaylistStatus.ERROR_SAVING  );
			broadcastError( filename, null );
		}

	}
		
	/**
	 * Reads the status field, so callers must call setStatus first for the broadcast to name the
	 * right cause.
	 */
	private void broadcastError( String filename, String playlistId ) {
		Intent result = new Intent();
		result.setAction( BROADCAST_ERROR );
		result.addCategory( Intent.CATEGORY_DEFAULT );
		result.putExtra( EXTRA_STATUS, status.name() );
		if( filename != null ) result.putExtra( EXTRA_FILENAME, filename );
		if( playlistId != null ) result.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		broadcastManager.sendBroadcast( result );		
	}

	/**
	 * commit writes synchronously, so a readStatus from another component right after sees the new
	 * value.
	 */
	private void setStatus( PlaylistStatus new_status ) {
		status = new_status;
		SharedPreferences settings = this.getSharedPreferences(
				"com.Torravel.DjLaguDayakHaning.Audio551929.PlaylistManager", MODE_PRIVATE );
		if( settings != null ) {
			SharedPreferences.Editor editor = settings.edit();
			if( editor != null ) {
				editor.putString( "STATUS", new_status.name() );
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN until a status has been written. valueOf throws IllegalArgumentException if
	 * the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus( ContextWrapper context ) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(
				"com.Torravel.DjLaguDayakHaning.Audio551929.PlaylistManager", MODE_PRIVATE );
		if( settings != null && settings.contains( "STATUS" ) )
			ret = PlaylistStatus.valueOf( settings.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
		return ret;
	}

	static void setPlaylist( Playlist playlist ) {
		currentPlaylist = playlist;
	}
	
	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * EXPANDING counts as loading here, and also as saving in isSaving.
	 */
	static boolean isLoading( ContextWrapper context ) {
		PlaylistStatus status = readStatus( context );
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving( ContextWrapper context ) {
		PlaylistStatus status = readStatus( context );
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding( ContextWrapper context ) {
		return readStatus( context ) == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
	    super.onCreate();
	    // Every broadcast goes through this manager, so nothing can be sent before onCreate.
	    broadcastManager = LocalBroadcastManager.getInstance( this );
	}
	  
	@Override
	public void onDestroy() {
		
		// A running or pending load is cancelled unless a save is under way, so a file write is
		// not cut off. A builder is cancelled in either case.
		if( status != PlaylistStatus.SAVING && loader != null &&
			( loader.isRunning() || loader.isPending() ) ) {
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		
		if( builder != null &&
			( builder.isRunning() || builder.isPending() ) ) {
			builder.cancel();
		}
		
		super.onDestroy();
		
	}

	@Override
	protected void onHandleIntent( Intent intent ) {
		
		int filesResId, titlesResId, descriptionsResId, trackTypesResId;
		long max_age_millis;
		boolean saveAfterExpanding;
		
		if( intent == null ) return;
		String action = intent.getAction();
		
		if( ACTION_LOAD.equals( action ) ) {
			
			// LOADING is written before the filename is checked, so even an invalid request leaves
			// a status trail.
			setStatus( PlaylistStatus.LOADING );
			
			String filename = intent.getStringExtra( EXTRA_FILENAME );
			// default to 1 day
			max_age_millis = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24 );

			if( filename == null || "".equals( filename ) ) {
				setStatus( PlaylistStatus.ERROR_LOADING );
				broadcastError( filename, null );
				return;
			}
			
			final Playlist playlist = loadPlaylist( filename, max_age_millis );
			// Cancellation is checked after the load by three routes: the flag, the loader's
			// state, or a builder still cancelled from an earlier EXPAND. It is reported as an
			// ERROR broadcast with CANCELLED_LOADING.
			if( cancelled || ( loader != null && loader.isCancelled() ) ||
				( builder != null && builder.isCancelled() ) ) {
				setStatus( PlaylistStatus.CANCELLED_LOADING );				
				broadcastError( filename, null );
			} else if( playlist != null ) {
				
				if( playlist != null ) {
					Intent result = new Intent();
					result.setAction( BROADCAST_PLAYLIST_LOADED );
					result.addCategory( Intent.CATEGORY_DEFAULT );
					// currentPlaylist changes only on a successful load.
					currentPlaylist = playlist;
					result.putExtra( EXTRA_FILENAME, filename );
					result.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
					broadcastManager.sendBroadcast( result );
				}

			} else {
				
				Intent result = new Intent();
				result.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
				result.addCategory( Intent.CATEGORY_DEFAULT );
				// The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
				result.putExtra( EXTRA_STATUS, status.name() );
				result.putExtra( EXTRA_FILENAME, filename );
				broadcastManager.sendBroadcast( result );				

			}
		
		} else if( ACTION_EXPAND.equals( action ) ) {
			
			// EXPANDING makes both isLoading and isSaving true for the whole expansion.
			setStatus( PlaylistStatus.EXPANDING );
			
			// Expanding needs a playlist left by an earlier LOAD or setPlaylist.
			final Playlist current = currentPlaylist;
			if( current == null ) {
				setStatus( PlaylistStatus.ERROR_EXPANDING );
				broadcastError( null, null );
				return;
			}
			
			// The id is captured before building, so error broadcasts name the playlist that was
			// being expanded.
			String expanded_id = current.id;

			// A missing extra gives 0, and Resources.getStringArray throws NotFoundException for
			// 0, so callers must supply all four array ids.
			filesResId            = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 ); 
			titlesResId           = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
			descriptionsResId     = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
			trackTypesResId       = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
			
			final String filename = intent.getStringExtra( EXTRA_FILENAME );
			// Saving needs the flag and a non-empty filename. A null filename passes this test,
			// and savePlaylist then reports ERROR_SAVING.
			saveAfterExpanding = !"".equals( filename )
				&& intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );
			
			final Playlist playlist;
			
			if( cancelled ) {
				
				setStatus( PlaylistStatus.CANCELLED_EXPANDING );				
				broadcastError( null, expanded_id );
				playlist = null;
				
			} else if( current != null ) {
				
				Resources resources = getResources();
				if( resources == null ) {
					playlist = null;
				} else {
					// The builder starts from the current playlist's id and name and then gets the
					// four arrays read from resources.
					builder = new Playlist.PlaylistBuilder( current.id, current.name );
					if( builder == null ) {
						playlist = null;
					} else {
						
						final String[] new_files, new_titles, new_descriptions, new_track_types;
						
						new_files          = resources.getStringArray( filesResId );
						new_titles         = resources.getStringArray( titlesResId );
						new_descriptions   = resources.getStringArray( descriptionsResId );
						new_track_types    = resources.getStringArray( trackTypesResId );
	
						playlist = builder
							.addTracks( new_files, new_titles, new_descriptions, new_track_types )
							.build();
						
					}
				}
			    
			} else {
				playlist = null;
			}

			// A builder cancelled during the build wins over any result it returned.
			if( builder != null && builder.isCancelled() ) {
				setStatus( PlaylistStatus.CANCELLED_EXPANDING );
				broadcastError( null, expanded_id );
			} else if( playlist != null ) {
				
				setStatus( PlaylistStatus.EXPANDED );
				
				// AudioService is told about the playlist as it was before expansion, because
				// currentPlaylist is replaced only below.
				AudioService.onPlaylistExpanded( current );
				
				if( playlist != null ) {
					
					Intent result = new Intent();
					result.setAction( BROADCAST_PLAYLIST_EXPANDED );
					result.addCategory( Intent.CATEGORY_DEFAULT );
					currentPlaylist = playlist;
					result.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
					broadcastManager.sendBroadcast( result );
					
				}
				
				// The save runs after the EXPANDED broadcast, so the status moves on to SAVING and
				// then SAVED or ERROR_SAVING.
				if( saveAfterExpanding ) {
					savePlaylist( playlist, filename );
				}
			    
			} else if( status != PlaylistStatus.CANCELLED_EXPANDING ) {
				
				setStatus( PlaylistStatus.ERROR_EXPANDING );				
				broadcastError( null, expanded_id );

			}
		
		} else if( ACTION_SAVE.equals( action ) ) {
			
			// If no playlist has been loaded or set, savePlaylist reports ERROR_SAVING.
			setStatus( PlaylistStatus.SAVING );
			final Playlist playlist = currentPlaylist;
			final String filename = intent.getStringExtra( EXTRA_FILENAME );
			savePlaylist( playlist, filename );
		
		}
	}

	/**
	 * When the PlaylistManager service receives {@link #ACTION_CANCEL} by startService
	 * the loading operation will be cancelled.
	 **/
	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {

		// This runs on the main thread, so a cancel takes effect while the worker is busy. The
		// cancelled flag is never reset, so later LOAD or EXPAND requests queued on this instance
		// report as cancelled.
		final String action = intent != null ? intent.getAction() : "";
		if( ACTION_CANCEL.equals( action ) ) {
			cancelled = true;
			if( loader != null ) loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			if( builder != null )	builder.cancel();
			stopSelf();
		}

		return super.onStartCommand( intent, flags, startId );
	    
	}

}
