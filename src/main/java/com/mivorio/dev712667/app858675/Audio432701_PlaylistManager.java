/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome with local broadcasts. Each step writes its progress to a "STATUS" shared-preferences
 * entry, which static helpers read from other components. Load reads a named file, rejecting it
 * when it is older than a positive max age, and stores the result in the static lastPlaylist.
 * Expand builds a new playlist from lastPlaylist and four string-array resources, and can save it
 * afterwards; save writes lastPlaylist to a file. Cancel intents are intercepted in onStartCommand
 * on the main thread, and the volatile fields carry that cancellation to the running worker.
 */
package com.mivorio.dev712667.app858675;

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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio432701_PlaylistManager
	extends IntentService
{

	/**
	 * Mirrors the last value passed to setStatus; error and not-loaded broadcasts send its name,
	 * so status must be set before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Assigned in onCreate; every broadcast goes through it, so results stay inside the app
	 * process.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Replaced on each load or save so that onStartCommand and onDestroy can mark the running
	 * loader CANCELLED.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Set while an expansion builds, so that a cancel or onDestroy can stop it.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Only ever set to true, so once a cancel arrives, later intents handled by this instance also
	 * report as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives service instances; load and expand replace it, and expand and save
	 * read it as their input.
	 */
	private static Playlist lastPlaylist;
	
	/**
	 * Also serves as the shared-preferences file name for the persisted status.
	 */
	private static final String BASE_ACTION = "com.mivorio.dev712667.app858675.Audio432701.PlaylistManager";
	private static final String EXTRA_BASE = "com.mivorio.dev712667.app858675.PlaylistManager";
	
	/**
	 * Used only when a load intent lacks the max-age extra; createLoadIntent always supplies 0,
	 * which turns the age check off.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;	// one day
	
	private static final String ACTION_LOAD = BASE_ACTION + ".action.LOAD";
	private static final String ACTION_CANCEL = BASE_ACTION + ".action.CANCEL";
	private static final String ACTION_EXPAND = BASE_ACTION + ".action.EXPAND";
	private static final String ACTION_SAVE = BASE_ACTION + ".action.SAVE";
	
	private static final String ACTION_BASE = BASE_ACTION + ".broadcast";
	private static final String ACTION_ERROR = ACTION_BASE + ".ERROR";
	private static final String ACTION_PLAYLIST_LOADED = ACTION_BASE + ".PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BASE + ".PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_BASE + ".PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_BASE + ".PLAYLIST_SAVED";
	
	private static final String EXTRA_FILENAME = EXTRA_BASE + ".extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + ".extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_BASE + ".extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + ".extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + ".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + ".extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + ".extra.SAVE_AFTER_EXPANDING";	

	
	
	public Audio432701_PlaylistManager()
	{
		super("Audio432701_PlaylistManager");

	}
	
	/**
	 * A max age of 0 makes loadPlaylist skip the staleness test, so a file of any age is read.
	 */
	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio432701_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	
	/**
	 * Returns a playlist only when the file opens without cancellation or failure and is young
	 * enough. Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or still
	 * LOADING if the loader was cancelled, which the caller then detects.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis)
	{
		Playlist playlist = null;
		PlaylistStatus stat = null;
		// Stored in the field before open so a cancel on the main thread can reach it while the
		// file is read.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				long startTime = System.currentTimeMillis();
				loader.open(this, fileName);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long lastModified = loader.timestamp;
					long modifTimespan = startTime - lastModified;
					// For example, with max age 86,400,000 and a file modified two days before the
					// start, the span is 172,800,000, so the file is STALE. A negative span,
					// meaning a timestamp after the start, is also treated as stale.
					if (maxAgeMillis > 0L && (modifTimespan < 0L || modifTimespan > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.hasFailed())
				{
					stat = PlaylistStatus.ERROR_LOADING;
				}
			}
			catch (FileNotFoundException fnfe)
			{
				stat = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				stat = PlaylistStatus.ERROR_LOADING;
			}

			// Failure paths only record a status here, so there is a single setStatus call for all
			// of them.
			if (stat != null)
			{
				setStatus(stat);
			}
		}
		return playlist;
	}
	
	/**
	 * This and the next two helpers read the persisted status, so they report the last recorded
	 * step, not whether the service is alive.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	
	/**
	 * Returns UNKNOWN when nothing has been stored; valueOf throws if the stored text is not a
	 * PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = 
				contextWrapper.getSharedPreferences(BASE_ACTION,
						Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
			{
				String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusString);
			}
		}
		return status;
	}


	/**
	 * Every action and broadcast constant begins with this prefix, so receivers can match on it.
	 */
	public static String getActionPrefix()
	{
		return BASE_ACTION + ".";
	}
	
	static void setLastPlaylist(Playlist playlist)
	{
		lastPlaylist = playlist;
	}
	
	static Playlist getLastPlaylist()
	{
		return lastPlaylist;
	}
	
	/**
	 * A null playlist, a null or empty name, or an IOException all fall through to ERROR_SAVING
	 * and an error broadcast; only success returns early with SAVED and a PLAYLIST_SAVED
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String name)
	{
		if (playlist != null && name != null && (!"".equals(name)))
		{
			setStatus(PlaylistStatus.SAVING);
			// Status is already SAVING when this loader is installed, so onDestroy leaves it
			// running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.save(this, name);
				setStatus(PlaylistStatus.SAVED);
				Intent saveIntent = new Intent();
				saveIntent.setAction(ACTION_PLAYLIST_SAVED);
				saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
				saveIntent.putExtra(EXTRA_FILENAME, name);
				broadcastManager.sendBroadcast(saveIntent);
				return;
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(name, null);
	}
	
	/**
	 * Uses commit rather than apply, so the value is written before this returns and readStatus
	 * elsewhere sees it at once.
	 */
	private void setStatus(PlaylistStatus stat)
	{
		status = stat;
		SharedPreferences prefs = 
				getSharedPreferences(BASE_ACTION,
						Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", stat.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status field, so callers call setStatus first to make the broadcast carry
	 * the reason.
	 */
	private void broadcastError(String playlistFileName, String playlistId)
	{
		Intent errIntent = new Intent();
		errIntent.setAction(ACTION_ERROR);
		errIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errIntent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFileName != null)
		{
			errIntent.putExtra(EXTRA_FILENAME, playlistFileName);
		}
		if (playlistId != null)
		{
			errIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errIntent);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING)	// a save can't be aborted
		{
			if (loader != null)
			{
				if (loader.isPending() || loader.isRunning())
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
			
		// Unlike the loader, an expander is cancelled regardless of status.
		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				
				// The one-day default applies only when the extra is absent.
				long maxAgeMillis = 
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
								DEFAULT_MAX_AGE_MILLISECS);
				
				if (fileName == null || (fileName.equals("")))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
				
				// A cancel that lands after loading has finished still throws away the result and
				// reports CANCELLED_LOADING.
				if (cancelled || (loader != null && loader.isCancelled()) || 
					(expander != null && expander.isCancelled()))
				{
					// We've been asked to cancel loading the file
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				if (playlist != null)
				{
					// Broadcast a message notifying if a playlist was loaded
					// successfully or not
					if (playlist != null)
					{
						Intent finIntent = new Intent();
						finIntent.setAction(ACTION_PLAYLIST_LOADED);
						finIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast so receivers can fetch the playlist through
						// getLastPlaylist.
						lastPlaylist = playlist;
						finIntent.putExtra(EXTRA_FILENAME, fileName);
						finIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(finIntent);
					}
				}
				else
				{
					Intent finIntent = new Intent();
					finIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					finIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the reason left by loadPlaylist, such as STALE or NOT_FOUND.
					finIntent.putExtra(EXTRA_STATUS, status.name());
					finIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(finIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion works on whatever load or setLastPlaylist stored last; with none,
				// ERROR_EXPANDING is broadcast without an id.
				Playlist unexpandedPlaylist = lastPlaylist;
				Playlist expandedPlaylist = null;
				if (unexpandedPlaylist != null)
				{
					// A missing resource extra reads as 0; all four ids are passed to
					// getStringArray, so callers must supply each one.
					int filesRes = 
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesRes =
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descrsRes =
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesRes =
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					String fileName =
							intent.getStringExtra(EXTRA_FILENAME);
					
					// An empty name disables saving, but a missing name gives null, which passes
					// this test ("".equals(null) is false), so savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfter =
							(!"".equals(fileName) && intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false));
					
					Resources resources;
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						return;
					}
					else if (!(unexpandedPlaylist == null || 
						(resources = getResources()) == null))
					{
						// Kept in the field so a cancel during the build can call
						// expander.cancel().
						expander = new Playlist.PlaylistBuilder(unexpandedPlaylist.id, 
								unexpandedPlaylist.title);
						if (expander != null)
						{				

							String[] playlistFiles =
									resources.getStringArray(filesRes);
							String[] titles =
									resources.getStringArray(titlesRes);
							String[] descriptions =
									resources.getStringArray(descrsRes);
							String[] trackTypes = 
									resources.getStringArray(trackTypesRes);
							expander.title = unexpandedPlaylist.title;
							expander.author = unexpandedPlaylist.author;
							expander.description = unexpandedPlaylist.description;
							expander.imageUrl = unexpandedPlaylist.imageUrl;
							expandedPlaylist = 
								expander.addTracks(playlistFiles, titles, descriptions, trackTypes).build();
						}
					}

					// A cancel seen after building discards the expanded playlist as well.
					if (expander != null && (expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						return;		
					}
					
					if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(unexpandedPlaylist);
						if (expandedPlaylist != null)
						{
							Intent finIntent = new Intent();
							finIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							finIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing lastPlaylist means a later SAVE writes the expanded
							// playlist.
							lastPlaylist = expandedPlaylist;
							finIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(finIntent);
						}
						// Status then moves from EXPANDED to SAVING and on to SAVED or
						// ERROR_SAVING.
						if (saveAfter)
						{
							savePlaylist(expandedPlaylist, fileName);
							return;
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Saves lastPlaylist, so a load or expand must come first or the save reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = lastPlaylist;
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, fileName);
				return;
			}
			else if (ACTION_CANCEL.equals(action))
			{
				/*
				 * Cancellation is handled in onStartCommand.
				 */
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel can reach work already
	 * running in onHandleIntent. The cancel intent is still passed to super and queued, and
	 * onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent,
                          int flags,
                          int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// Stop any ongoing load or expansion.
				cancelled = true;
				
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null)
				{
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
