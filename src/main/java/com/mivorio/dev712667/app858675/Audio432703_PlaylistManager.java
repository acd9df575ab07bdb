/*
 * Runs playlist jobs one at a time on the IntentService worker thread: LOAD reads a playlist file,
 * EXPAND rebuilds the current playlist with tracks taken from string-array resources, and SAVE
 * writes the current playlist to a file. Each step records a PlaylistStatus both in a field and in
 * private SharedPreferences, so the static isLoading, isSaving and isExpanding checks work from
 * any context. Results go out as local broadcasts carrying the filename, the playlist id or the
 * status name. The loaded or expanded playlist is kept in a static field, so EXPAND and SAVE act
 * on whatever an earlier LOAD or setCurrentPlaylist left there. CANCEL is caught in onStartCommand
 * on the main thread, because a queued intent would only reach onHandleIntent after the running
 * job ended.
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

public class Audio432703_PlaylistManager
  extends IntentService
{
  /**
   * Process-wide playlist shared by every instance and by static callers; replaced only after a
   * successful load or expansion, or through setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  /**
   * Set only by onStartCommand on the main thread and read on the worker thread, so it must be
   * volatile. It is never reset, so every later job in this instance is treated as cancelled.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcaster;
  /**
   * Held in fields rather than locals so that onStartCommand and onDestroy can reach the job that
   * is running and cancel it.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder expander;
  /**
   * Kept in step with the SharedPreferences copy by setStatus; broadcastError and the not-loaded
   * broadcast report this value.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio432703_PlaylistManager()
  {
    super("Audio432703_PlaylistManager");
  }
  
  /**
   * The intent targets this service explicitly; a caller passes it to startService, and
   * onHandleIntent then treats it as a LOAD job.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.mivorio.dev712667.app858675.Audio432703.PlaylistManager.action.LOAD", null, context, Audio432703_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev712667.app858675.PlaylistManager.extra.FILENAME", filename);
    // A maximum age of 0 turns the staleness check off
    intent.putExtra("com.mivorio.dev712667.app858675.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns null when the load is cancelled, fails, is stale, finds no file or hits an
   * IOException, and sets the matching status for each case except cancellation. The clock is read
   * before open, so age is measured from the start of the load. For example, with a limit of
   * 86400000 and a file timestamp 90000000 ms earlier, age exceeds the limit and the result is
   * STALE. A timestamp in the future gives a negative age, which is also treated as STALE.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    this.loader = new Playlist.PlaylistLoader();
    
    Playlist playlist = null;
    if (this.loader != null) {
      try
      {
        long now = System.currentTimeMillis();
        this.loader.open(this, filename);
        if ((this.loader.isCancelled()) || (this.loader.hasFailed()))
        {
          if (this.loader.hasFailed())
            setStatus(PlaylistStatus.ERROR_LOADING);
          // When the load is cancelled without failing, the status stays LOADING; onHandleIntent
          // then finds the cancelled loader and sets CANCELLED_LOADING.
          return playlist;
        }
        long age = now - this.loader.timestamp;
        if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
        {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        playlist = this.loader.readPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        
        // AudioService is told about the new playlist before onHandleIntent stores it in
        // currentPlaylist and broadcasts it.
        AudioService.onPlaylistLoaded(playlist);
      }
      catch (FileNotFoundException e)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  /**
   * Reads the persisted status, so it works even when no instance of the service exists. It
   * returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
   * the stored text is not a constant name.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev712667.app858675.Audio432703.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && 
      (prefs.contains("STATUS"))) {
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  public static String getActionPrefix()
  {
    return "com.mivorio.dev712667.app858675.Audio432703.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist newPlaylist)
  {
    currentPlaylist = newPlaylist;
  }
  
  /**
   * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING. An IOException
   * from save also falls through to that error path. Only a successful save returns early, after
   * SAVED and the PLAYLIST_SAVED broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev712667.app858675.Audio432703.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.mivorio.dev712667.app858675.PlaylistManager.extra.FILENAME", filename);
        this.broadcaster.sendBroadcast(broadcastIntent);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    
    broadcastError(filename, null);
  }
  
  /**
   * commit() writes synchronously, so a static status check made just after this call already sees
   * the new value.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev712667.app858675.Audio432703.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }
  
  /**
   * The broadcast carries the current status name, so callers must set the failure status before
   * calling this. The filename and playlist id extras are added only when they are non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.mivorio.dev712667.app858675.Audio432703.PlaylistManager.broadcast.ERROR");
    broadcastIntent.addCategory("android.intent.category.DEFAULT");
    broadcastIntent.putExtra("com.mivorio.dev712667.app858675.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      broadcastIntent.putExtra("com.mivorio.dev712667.app858675.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra("com.mivorio.dev712667.app858675.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcaster.sendBroadcast(broadcastIntent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  /**
   * Reads the persisted status, so it reports on jobs started from any context.
   */
  static boolean isExpanding(ContextWrapper context)
  {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoading(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    // EXPANDING counts as loading, so a caller waiting on a load also waits through an expansion.
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSaving(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    // EXPANDING also counts as saving, because an expansion may end with a save.
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    
    // Obtained before any intent is handled; every broadcast path in this class relies on it being
    // set.
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A pending or running loader is marked cancelled on teardown, except while a save is in
    // progress, which is left to finish.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning()))) {
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev712667.app858675.Audio432703.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        
        String filename = intent.getStringExtra("com.mivorio.dev712667.app858675.PlaylistManager.extra.FILENAME");
        // Defaults to one day when the extra is absent; createLoadIntent always supplies 0, which
        // turns the staleness check off.
        long maxAgeMillis = intent.getLongExtra("com.mivorio.dev712667.app858675.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        Playlist playlist;
        if ((filename != null) && (!"".equals(filename)))
        {
          playlist = loadPlaylist(filename, maxAgeMillis);
          // Cancellation wins over the result: a playlist read just before a cancel is dropped,
          // and CANCELLED_LOADING is broadcast instead.
          if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (playlist != null)
          {
            if (playlist != null)
            {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction("com.mivorio.dev712667.app858675.Audio432703.PlaylistManager.broadcast.PLAYLIST_LOADED");
              broadcastIntent.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = playlist;
              broadcastIntent.putExtra("com.mivorio.dev712667.app858675.PlaylistManager.extra.FILENAME", filename);
              broadcastIntent.putExtra("com.mivorio.dev712667.app858675.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              this.broadcaster.sendBroadcast(broadcastIntent);
            }
          }
          else
          {
            // The status left by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING) travels in the
            // extra so receivers can tell the cause apart.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev712667.app858675.Audio432703.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastIntent.addCategory("android.intent.category.DEFAULT");
            broadcastIntent.putExtra("com.mivorio.dev712667.app858675.PlaylistManager.extra.STATUS", this.status.name());
            broadcastIntent.putExtra("com.mivorio.dev712667.app858675.PlaylistManager.extra.FILENAME", filename);
            this.broadcaster.sendBroadcast(broadcastIntent);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else
      {
        if ("com.mivorio.dev712667.app858675.Audio432703.PlaylistManager.action.EXPAND".equals(action))
        {
          String[] titles = null;
          String[] descriptions = null;
          setStatus(PlaylistStatus.EXPANDING);
          
          // This local variable hides the static field of the same name; the static field is
          // assigned later through the class name.
          Playlist currentPlaylist = getCurrentPlaylist();
          if (currentPlaylist != null)
          {
            String playlistId = currentPlaylist.id;
            
            // Each resource id defaults to 0 when its extra is missing.
            int filesResourceId = intent.getIntExtra("com.mivorio.dev712667.app858675.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResourceId = intent.getIntExtra("com.mivorio.dev712667.app858675.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResourceId = intent.getIntExtra("com.mivorio.dev712667.app858675.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResourceId = intent.getIntExtra("com.mivorio.dev712667.app858675.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.mivorio.dev712667.app858675.PlaylistManager.extra.FILENAME");
            
            boolean save = false;
            // The save flag is read only when the filename is not an empty string.
            if (!"".equals(filename)) {
              save = intent.getBooleanExtra("com.mivorio.dev712667.app858675.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            }
            Playlist expandedPlaylist;
            if (this.cancelled)
            {
              expandedPlaylist = null;
              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError(null, currentPlaylist.id);
              return;
            }
            else if (currentPlaylist != null)
            {
              Resources resources = getResources();
              if (resources != null)
              {
                // The builder starts from the current playlist's id and title. The playlist
                // metadata is copied onto it, and addTracks combines the four parallel resource
                // arrays into tracks.
                this.expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                if (this.expander != null)
                {
                  String[] files = resources.getStringArray(filesResourceId);
                  titles = resources.getStringArray(titlesResourceId);
                  descriptions = resources.getStringArray(descriptionsResourceId);
                  String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                  
                  Playlist.PlaylistBuilder builder = this.expander;
                  builder.author = currentPlaylist.author;
                  builder.imageUrl = currentPlaylist.imageUrl;
                  builder.description = currentPlaylist.description;
                  builder.url = currentPlaylist.url;
                  expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                }
                else
                {
                  expandedPlaylist = null;
                }
              }
              else
              {
                expandedPlaylist = null;
              }
            }
            else
            {
              expandedPlaylist = null;
            }
            // Cancellation is checked again after building, so a cancel that arrives during
            // addTracks or build throws away the expanded result.
            if ((this.expander != null) && (this.expander.isCancelled()))
            {
              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError(null, playlistId);
            }
            else if (expandedPlaylist != null)
            {
              setStatus(PlaylistStatus.EXPANDED);
              
              // AudioService receives the playlist as it was before expansion; the static field is
              // switched to the expanded one only afterwards.
              AudioService.onPlaylistExpanded(currentPlaylist);
              if (expandedPlaylist != null)
              {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev712667.app858675.Audio432703.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                Audio432703_PlaylistManager.currentPlaylist = expandedPlaylist;
                broadcastIntent.putExtra("com.mivorio.dev712667.app858675.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                this.broadcaster.sendBroadcast(broadcastIntent);
              }
              // The save runs after the expanded broadcast, so the status moves from EXPANDED to
              // SAVING and then to SAVED or ERROR_SAVING.
              if (save) {
                savePlaylist(expandedPlaylist, filename);
              }
            }
            else
            {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistId);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
          }
        }
        else if ("com.mivorio.dev712667.app858675.Audio432703.PlaylistManager.action.SAVE".equals(action))
        {
          // Saves whatever the static current playlist holds; a null playlist ends in ERROR_SAVING
          // and an error broadcast.
          setStatus(PlaylistStatus.SAVING);
          
          String filename = intent.getStringExtra("com.mivorio.dev712667.app858675.PlaylistManager.extra.FILENAME");
          
          savePlaylist(getCurrentPlaylist(), filename);
        }
        else if ("com.mivorio.dev712667.app858675.Audio432703.PlaylistManager.action.CANCEL".equals(action)) {
          // Cancelling is handled in onStartCommand
        }
      }
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread before the intent is queued, so a cancel reaches the loader and
    // expander while they are still working. The CANCEL intent is still handed to super, which
    // queues it; onHandleIntent does nothing with it.
    if ((intent != null) && ("com.mivorio.dev712667.app858675.Audio432703.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
