/*
 * Background service that loads, expands and saves playlists one request at a time and reports
 * each outcome through local broadcasts. onHandleIntent handles the LOAD, EXPAND and SAVE actions
 * on IntentService's worker thread. LOAD reads a saved file into the static currentPlaylist,
 * EXPAND rebuilds that playlist with tracks from four string-array resources and may then save it,
 * and SAVE writes currentPlaylist to a file. Each step records a PlaylistStatus in a volatile
 * field and in shared preferences, so the static status queries can read it from other components.
 * CANCEL is caught in onStartCommand, which marks the running loader or builder as cancelled from
 * the main thread.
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

public class Audio432697_PlaylistManager extends IntentService
{
   /**
    * Last status passed to setStatus; broadcastError reads it for the STATUS extra, and onDestroy
    * reads it on the main thread while the worker thread writes it.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   private LocalBroadcastManager broadcastManager;
   /**
    * Set on the worker thread by loadPlaylist and savePlaylist and cancelled from the main thread
    * by onStartCommand and onDestroy, so both threads touch it.
    */
   private volatile Playlist.PlaylistLoader playlistLoader;
   private volatile Playlist.PlaylistBuilder playlistExpander;
   /**
    * Set when a CANCEL arrives and not cleared here; LOAD and EXPAND check it and then end as
    * cancelled.
    */
   private volatile boolean cancelled;
   /**
    * Static, so it outlives a single service instance and is shared with setCurrentPlaylist and
    * getCurrentPlaylist.
    */
   private static Playlist currentPlaylist;

   public Audio432697_PlaylistManager()
   {
      super("Audio432697_PlaylistManager");
   }

   /**
    * A max age of 0 turns off the age check in loadPlaylist, so a playlist loaded through this
    * intent is never reported STALE.
    */
   static Intent createLoadIntent(Context context, String fileName)
   {
      Intent intent = new Intent("com.mivorio.dev712667.app858675.Audio432697.PlaylistManager.action.LOAD", null, context, Audio432697_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev712667.app858675.PlaylistManager.extra.FILENAME", fileName);
      intent.putExtra("com.mivorio.dev712667.app858675.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   /**
    * Opens the file, applies the age check, then reads the playlist. It returns null for a stale,
    * missing, failed or cancelled load, setting STALE, NOT_FOUND or ERROR_LOADING. After a cancel
    * without failure the status stays LOADING, and onHandleIntent turns it into CANCELLED_LOADING.
    */
   private Playlist loadPlaylist(String fileName, long maxAgeMillis)
   {
      this.playlistLoader = new Playlist.PlaylistLoader();
      Playlist.PlaylistLoader loader = this.playlistLoader;
      Playlist playlist = null;
      if (loader != null)
      {
         PlaylistStatus playlistStatus;
         try
         {
            long now = System.currentTimeMillis();
            this.playlistLoader.open(this, fileName);
            if ((!this.playlistLoader.isCancelled()) && (!this.playlistLoader.hasFailed()))
            {
               // A positive maximum age rejects playlists saved too long ago or in the future
               long age = now - this.playlistLoader.timestamp;
               // E.g. with a max age of 86400000 ms, a file stamped 25 hours ago is STALE and is
               // never read.
               if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
               {
                  setStatus(PlaylistStatus.STALE);
                  return null;
               }
               playlist = this.playlistLoader.readPlaylist(this);
               setStatus(PlaylistStatus.FRESH);
               // AudioService learns of the playlist here, before onHandleIntent sends the LOADED
               // broadcast.
               AudioService.onPlaylistLoaded(playlist);
               return playlist;
            }
            if (this.playlistLoader.hasFailed())
               setStatus(PlaylistStatus.ERROR_LOADING);
            return playlist;
         }
         catch (FileNotFoundException e)
         {
            // A missing file has its own status, so receivers of PLAYLIST_NOT_LOADED can tell it
            // from a read error.
            playlistStatus = PlaylistStatus.NOT_FOUND;
         }
         catch (IOException e)
         {
            e.printStackTrace();
            playlistStatus = PlaylistStatus.ERROR_LOADING;
         }
         setStatus(playlistStatus);
      }
      return playlist;
   }

   /**
    * Reads the persisted status, so it works from any component with a context, even while no
    * service instance exists; UNKNOWN when nothing has been stored yet.
    */
   static PlaylistStatus getStatus(ContextWrapper context)
   {
      PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
      SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev712667.app858675.Audio432697.PlaylistManager", Context.MODE_PRIVATE);
      if ((preferences != null) && (preferences.contains("STATUS")))
         playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      return playlistStatus;
   }

   public static String getActionPrefix()
   {
      return "com.mivorio.dev712667.app858675.Audio432697.PlaylistManager.";
   }

   static void setCurrentPlaylist(Playlist playlist)
   {
      currentPlaylist = playlist;
   }

   /**
    * Needs a playlist and a non-empty file name. Without them, or on an IOException, the status
    * becomes ERROR_SAVING and an ERROR broadcast carries the file name. Success sets SAVED and
    * sends PLAYLIST_SAVED.
    */
   private void savePlaylist(Playlist playlist, String fileName)
   {
      if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
      {
         setStatus(PlaylistStatus.SAVING);
         this.playlistLoader = new Playlist.PlaylistLoader(playlist);
         if (this.playlistLoader == null)
            return;
         try
         {
            this.playlistLoader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
            broadcast.addCategory("android.intent.category.DEFAULT");
            broadcast.putExtra("com.mivorio.dev712667.app858675.PlaylistManager.extra.FILENAME", fileName);
            this.broadcastManager.sendBroadcast(broadcast);
            return;
         }
         catch (IOException e)
         {
            e.printStackTrace();
         }
      }
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
   }

   /**
    * commit writes synchronously, so a status query made right after this call already sees the
    * new value.
    */
   private void setStatus(PlaylistStatus status)
   {
      this.status = status;
      SharedPreferences preferences = getSharedPreferences("com.mivorio.dev712667.app858675.Audio432697.PlaylistManager", Context.MODE_PRIVATE);
      if (preferences != null)
      {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null)
         {
            editor.putString("STATUS", status.name());
            editor.commit();
         }
      }
   }

   /**
    * Sends the current status name, so setStatus must run first for receivers to learn which
    * failure occurred; the file name and playlist id are added only when non-null.
    */
   private void broadcastError(String fileName, String playlistId)
   {
      Intent broadcast = new Intent();
      broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
      broadcast.addCategory("android.intent.category.DEFAULT");
      broadcast.putExtra("com.mivorio.dev712667.app858675.PlaylistManager.extra.STATUS", this.status.name());
      if (fileName != null)
         broadcast.putExtra("com.mivorio.dev712667.app858675.PlaylistManager.extra.FILENAME", fileName);
      if (playlistId != null)
         broadcast.putExtra("com.mivorio.dev712667.app858675.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      this.broadcastManager.sendBroadcast(broadcast);
   }

   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }

   static boolean isExpanding(ContextWrapper context)
   {
      return getStatus(context) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoading(ContextWrapper context)
   {
      PlaylistStatus playlistStatus = getStatus(context);
      // EXPANDING counts as loading here and as saving in isSaving as well.
      return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
   }

   static boolean isSaving(ContextWrapper context)
   {
      PlaylistStatus playlistStatus = getStatus(context);
      return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
   }

   public void onCreate()
   {
      super.onCreate();
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   /**
    * Cancels unfinished work as the service is destroyed. The loader is left alone while the
    * status is SAVING, so a save under way is not marked cancelled.
    */
   public void onDestroy()
   {
      if (this.status != PlaylistStatus.SAVING)
         if ((this.playlistLoader != null) && ((this.playlistLoader.isPending()) || (this.playlistLoader.isRunning())))
            this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if ((this.playlistExpander != null) && ((this.playlistExpander.isPending()) || (this.playlistExpander.isRunning())))
         this.playlistExpander.cancel();
      super.onDestroy();
   }

   /**
    * Runs on IntentService's single worker thread, one intent at a time, so at most one load,
    * expand or save runs per service instance.
    */
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         String action = intent.getAction();
         if ("com.mivorio.dev712667.app858675.Audio432697.PlaylistManager.action.LOAD".equals(action))
         {
            setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.mivorio.dev712667.app858675.PlaylistManager.extra.FILENAME");
            // Without the extra the max age is 86400000 ms, one day; createLoadIntent always sets
            // 0 instead.
            long maxAgeMillis = intent.getLongExtra("com.mivorio.dev712667.app858675.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            // An absent or empty file name fails at once with ERROR_LOADING.
            if ((fileName == null) || ("".equals(fileName)))
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(fileName, null);
               return;
            }
            Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
            // Cancellation is checked after loading and wins over any result, even a playlist that
            // loaded fully.
            if ((this.cancelled) || ((this.playlistLoader != null) && (this.playlistLoader.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))
            {
               setStatus(PlaylistStatus.CANCELLED_LOADING);
               broadcastError(fileName, null);
               return;
            }
            if (playlist != null)
            {
               Intent broadcast = new Intent();
               broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
               broadcast.addCategory("android.intent.category.DEFAULT");
               // The loaded playlist becomes the input for later EXPAND and SAVE requests.
               currentPlaylist = playlist;
               broadcast.putExtra("com.mivorio.dev712667.app858675.PlaylistManager.extra.FILENAME", fileName);
               broadcast.putExtra("com.mivorio.dev712667.app858675.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
               this.broadcastManager.sendBroadcast(broadcast);
               return;
            }
            // Reached for STALE, NOT_FOUND, ERROR_LOADING and a LOADING status after a cancelled
            // open; the STATUS extra tells which.
            Intent broadcast = new Intent();
            broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
            broadcast.addCategory("android.intent.category.DEFAULT");
            broadcast.putExtra("com.mivorio.dev712667.app858675.PlaylistManager.extra.STATUS", this.status.name());
            broadcast.putExtra("com.mivorio.dev712667.app858675.PlaylistManager.extra.FILENAME", fileName);
            this.broadcastManager.sendBroadcast(broadcast);
            return;
         }
         if ("com.mivorio.dev712667.app858675.Audio432697.PlaylistManager.action.EXPAND".equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);
            // EXPAND works on whatever currentPlaylist holds, whether it came from a LOAD or from
            // setCurrentPlaylist.
            Playlist playlist = currentPlaylist;
            if (playlist != null)
            {
               String playlistId = playlist.id;
               // All four array ids must be supplied: an absent extra gives 0, and getStringArray
               // throws Resources.NotFoundException for an id it cannot resolve.
               int filesResId = intent.getIntExtra("com.mivorio.dev712667.app858675.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("com.mivorio.dev712667.app858675.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra("com.mivorio.dev712667.app858675.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId = intent.getIntExtra("com.mivorio.dev712667.app858675.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String fileName = intent.getStringExtra("com.mivorio.dev712667.app858675.PlaylistManager.extra.FILENAME");
               // A null file name does not equal "", so the flag alone decides; savePlaylist then
               // rejects the null name with ERROR_SAVING and an ERROR broadcast.
               boolean saveAfterExpanding = (!"".equals(fileName)) && (intent.getBooleanExtra("com.mivorio.dev712667.app858675.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
               Playlist expanded = null;
               Resources resources;
               if (this.cancelled)
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlist.id);
                  return;
               }
               else if (playlist != null)
               {
                  resources = getResources();
                  if (resources != null)
                  {
                     this.playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                     if (this.playlistExpander != null)
                     {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        Playlist.PlaylistBuilder builder = this.playlistExpander;
                        builder.description = playlist.description;
                        builder.author = playlist.author;
                        builder.copyright = playlist.copyright;
                        builder.imageUrl = playlist.imageUrl;
                        expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
                     }
                  }
               }
               // A cancel that reached the builder while it ran throws away the result, even if
               // one was built.
               if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
                  return;
               }
               if (expanded != null)
               {
                  setStatus(PlaylistStatus.EXPANDED);
                  // AudioService receives the playlist read from currentPlaylist, while the
                  // broadcast and currentPlaylist below use the expanded one.
                  AudioService.onPlaylistExpanded(playlist);
                  if (expanded != null)
                  {
                     Intent broadcast = new Intent();
                     broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                     broadcast.addCategory("android.intent.category.DEFAULT");
                     // The expanded playlist replaces the loaded one, so a later SAVE writes the
                     // expanded tracks.
                     currentPlaylist = expanded;
                     broadcast.putExtra("com.mivorio.dev712667.app858675.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                     this.broadcastManager.sendBroadcast(broadcast);
                  }
                  // Saving runs within the same request, after the EXPANDED broadcast, and sends
                  // its own SAVED or ERROR broadcast.
                  if (saveAfterExpanding)
                     savePlaylist(expanded, fileName);
               }
               else
               {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, playlistId);
                  return;
               }
            }
            else
            {
               // With no current playlist the ERROR broadcast carries neither a file name nor a
               // playlist id.
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         }
         // This is not an else branch, but an EXPAND action cannot match SAVE, so only one branch
         // acts on each intent.
         if ("com.mivorio.dev712667.app858675.Audio432697.PlaylistManager.action.SAVE".equals(action))
         {
            // A null current playlist or a null or empty file name ends in ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev712667.app858675.PlaylistManager.extra.FILENAME"));
         }
         else if ("com.mivorio.dev712667.app858675.Audio432697.PlaylistManager.action.CANCEL".equals(action));
      }
   }

   /**
    * Runs on the main thread before the intent is queued, so a CANCEL reaches a long load or
    * expand while it runs instead of waiting behind it. The intent is still passed to super and
    * queued, and its onHandleIntent branch does nothing.
    */
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if ((intent != null) && ("com.mivorio.dev712667.app858675.Audio432697.PlaylistManager.action.CANCEL".equals(intent.getAction())))
      {
         this.cancelled = true;
         if (this.playlistLoader != null)
            this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         if (this.playlistExpander != null)
            this.playlistExpander.cancel();
         stopSelf();
      }
      return super.onStartCommand(intent, flags, startId);
   }
}
