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
 * Background service that loads, expands and saves the playlist one intent at a time, reporting
 * results by local broadcast and keeping its status in shared preferences.
 */
public class Audio432697_PlaylistManager extends IntentService
{
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   private LocalBroadcastManager broadcastManager;
   private volatile Playlist.PlaylistLoader playlistLoader;
   private volatile Playlist.PlaylistBuilder playlistExpander;
   private volatile boolean cancelled;
   /**
    * Static, so the playlist outlives this service instance and is shared with its callers.
    */
   private static Playlist currentPlaylist;

   public Audio432697_PlaylistManager()
   {
      super("Audio432697_PlaylistManager");
   }

   static Intent createLoadIntent(Context paramContext, String paramString)
   {
      Intent localIntent = new Intent("com.mivorio.dev712667.app858675.Audio432697.PlaylistManager.action.LOAD", null, paramContext, Audio432697_PlaylistManager.class);
      localIntent.putExtra("com.mivorio.dev712667.app858675.PlaylistManager.extra.FILENAME", paramString);
      // Zero max age disables the staleness check in loadPlaylist; an intent without this extra
      // uses one day instead.
      localIntent.putExtra("com.mivorio.dev712667.app858675.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return localIntent;
   }

   /**
    * Returns null when cancelled, failed, stale, missing or unreadable; the status records which.
    */
   private Playlist loadPlaylist(String paramString, long paramLong)
   {
      this.playlistLoader = new Playlist.PlaylistLoader();
      Playlist.PlaylistLoader localPlaylistLoader = this.playlistLoader;
      Playlist localPlaylist = null;
      if (localPlaylistLoader != null)
      {
         PlaylistStatus localPlaylistStatus;
         try
         {
            long l = System.currentTimeMillis();
            this.playlistLoader.open(this, paramString);
            if ((!this.playlistLoader.isCancelled()) && (!this.playlistLoader.hasFailed()))
            {
               // A positive maximum age rejects playlists saved too long ago or in the future
               long l1 = l - this.playlistLoader.timestamp;
               // The difference is negative when the saved time is in the future, which also
               // counts as stale.
               if ((paramLong > 0L) && ((l1 < 0L) || (l1 > paramLong)))
               {
                  setStatus(PlaylistStatus.STALE);
                  return null;
               }
               localPlaylist = this.playlistLoader.readPlaylist(this);
               setStatus(PlaylistStatus.FRESH);
               // The audio service is told before the loaded broadcast goes out.
               AudioService.onPlaylistLoaded(localPlaylist);
               return localPlaylist;
            }
            if (this.playlistLoader.hasFailed())
               setStatus(PlaylistStatus.ERROR_LOADING);
            return localPlaylist;
         }
         catch (FileNotFoundException localFileNotFoundException)
         {
            localPlaylistStatus = PlaylistStatus.NOT_FOUND;
         }
         catch (IOException localIOException)
         {
            localIOException.printStackTrace();
            localPlaylistStatus = PlaylistStatus.ERROR_LOADING;
         }
         setStatus(localPlaylistStatus);
      }
      return localPlaylist;
   }

   /**
    * Reads the status other components see; a missing key gives UNKNOWN. A stored name that is not
    * a PlaylistStatus makes valueOf throw.
    */
   static PlaylistStatus getStatus(ContextWrapper paramContextWrapper)
   {
      PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
      SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.mivorio.dev712667.app858675.Audio432697.PlaylistManager", 0);
      if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
         localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      return localPlaylistStatus;
   }

   public static String getActionPrefix()
   {
      return "com.mivorio.dev712667.app858675.Audio432697.PlaylistManager.";
   }

   static void setCurrentPlaylist(Playlist paramPlaylist)
   {
      currentPlaylist = paramPlaylist;
   }

   private void savePlaylist(Playlist paramPlaylist, String paramString)
   {
      // A null playlist or a null or empty file name goes straight to ERROR_SAVING with an error
      // broadcast.
      if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
      {
         setStatus(PlaylistStatus.SAVING);
         this.playlistLoader = new Playlist.PlaylistLoader(paramPlaylist);
         if (this.playlistLoader == null)
            return;
         try
         {
            this.playlistLoader.save(this, paramString);
            setStatus(PlaylistStatus.SAVED);
            Intent localIntent2 = new Intent();
            localIntent2.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
            localIntent2.addCategory("android.intent.category.DEFAULT");
            localIntent2.putExtra("com.mivorio.dev712667.app858675.PlaylistManager.extra.FILENAME", paramString);
            this.broadcastManager.sendBroadcast(localIntent2);
            return;
         }
         catch (IOException localIOException)
         {
            localIOException.printStackTrace();
         }
      }
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(paramString, null);
   }

   /**
    * The status goes both to the field and to shared preferences so other components can read it
    * through getStatus; commit writes synchronously on this worker thread.
    */
   private void setStatus(PlaylistStatus paramPlaylistStatus)
   {
      this.status = paramPlaylistStatus;
      SharedPreferences localSharedPreferences = getSharedPreferences("com.mivorio.dev712667.app858675.Audio432697.PlaylistManager", 0);
      if (localSharedPreferences != null)
      {
         SharedPreferences.Editor localEditor = localSharedPreferences.edit();
         if (localEditor != null)
         {
            localEditor.putString("STATUS", paramPlaylistStatus.name());
            localEditor.commit();
         }
      }
   }

   private void broadcastError(String paramString1, String paramString2)
   {
      Intent localIntent = new Intent();
      localIntent.setAction(getActionPrefix() + "broadcast.ERROR");
      localIntent.addCategory("android.intent.category.DEFAULT");
      localIntent.putExtra("com.mivorio.dev712667.app858675.PlaylistManager.extra.STATUS", this.status.name());
      if (paramString1 != null)
         localIntent.putExtra("com.mivorio.dev712667.app858675.PlaylistManager.extra.FILENAME", paramString1);
      if (paramString2 != null)
         localIntent.putExtra("com.mivorio.dev712667.app858675.PlaylistManager.extra.PLAYLIST_ID", paramString2);
      this.broadcastManager.sendBroadcast(localIntent);
   }

   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }

   static boolean isExpanding(ContextWrapper paramContextWrapper)
   {
      return getStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoading(ContextWrapper paramContextWrapper)
   {
      PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
      // EXPANDING counts as loading and also as saving, as an expand may be followed by a save.
      return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
   }

   static boolean isSaving(ContextWrapper paramContextWrapper)
   {
      PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
      return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
   }

   public void onCreate()
   {
      super.onCreate();
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   public void onDestroy()
   {
      // A save in progress is not cancelled on destroy, so a half-written file is not left behind.
      if (this.status != PlaylistStatus.SAVING)
         if ((this.playlistLoader != null) && ((this.playlistLoader.isPending()) || (this.playlistLoader.isRunning())))
            this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if ((this.playlistExpander != null) && ((this.playlistExpander.isPending()) || (this.playlistExpander.isRunning())))
         this.playlistExpander.cancel();
      super.onDestroy();
   }

   protected void onHandleIntent(Intent paramIntent)
   {
      if (paramIntent != null)
      {
         String str1 = paramIntent.getAction();
         if ("com.mivorio.dev712667.app858675.Audio432697.PlaylistManager.action.LOAD".equals(str1))
         {
            setStatus(PlaylistStatus.LOADING);
            String str2 = paramIntent.getStringExtra("com.mivorio.dev712667.app858675.PlaylistManager.extra.FILENAME");
            // The default of one day applies only to intents lacking the extra; createLoadIntent
            // always sets zero.
            long l = paramIntent.getLongExtra("com.mivorio.dev712667.app858675.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if ((str2 == null) || ("".equals(str2)))
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(str2, null);
               return;
            }
            Playlist localPlaylist2 = loadPlaylist(str2, l);
            // Cancellation is checked after loading, so a cancel request during the read reports
            // CANCELLED_LOADING even when a playlist was read.
            if ((this.cancelled) || ((this.playlistLoader != null) && (this.playlistLoader.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))
            {
               setStatus(PlaylistStatus.CANCELLED_LOADING);
               broadcastError(str2, null);
               return;
            }
            if (localPlaylist2 != null)
            {
               Intent localIntent3 = new Intent();
               localIntent3.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
               localIntent3.addCategory("android.intent.category.DEFAULT");
               // The current playlist is replaced only on a successful load.
               currentPlaylist = localPlaylist2;
               localIntent3.putExtra("com.mivorio.dev712667.app858675.PlaylistManager.extra.FILENAME", str2);
               localIntent3.putExtra("com.mivorio.dev712667.app858675.PlaylistManager.extra.PLAYLIST_ID", localPlaylist2.id);
               this.broadcastManager.sendBroadcast(localIntent3);
               return;
            }
            // A null result without cancellation sends PLAYLIST_NOT_LOADED with the status set by
            // loadPlaylist.
            Intent localIntent2 = new Intent();
            localIntent2.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
            localIntent2.addCategory("android.intent.category.DEFAULT");
            localIntent2.putExtra("com.mivorio.dev712667.app858675.PlaylistManager.extra.STATUS", this.status.name());
            localIntent2.putExtra("com.mivorio.dev712667.app858675.PlaylistManager.extra.FILENAME", str2);
            this.broadcastManager.sendBroadcast(localIntent2);
            return;
         }
         if ("com.mivorio.dev712667.app858675.Audio432697.PlaylistManager.action.EXPAND".equals(str1))
         {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist localPlaylist1 = currentPlaylist;
            if (localPlaylist1 != null)
            {
               String str3 = localPlaylist1.id;
               // Each extra names a string array resource; the four arrays are passed together to
               // addTracks.
               int i = paramIntent.getIntExtra("com.mivorio.dev712667.app858675.PlaylistManager.extra.FILES_RES_ID", 0);
               int j = paramIntent.getIntExtra("com.mivorio.dev712667.app858675.PlaylistManager.extra.TITLES_RES_ID", 0);
               int k = paramIntent.getIntExtra("com.mivorio.dev712667.app858675.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int m = paramIntent.getIntExtra("com.mivorio.dev712667.app858675.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String str4 = paramIntent.getStringExtra("com.mivorio.dev712667.app858675.PlaylistManager.extra.FILENAME");
               // Saving after expansion needs the flag and a file name that is not empty.
               int n = (!"".equals(str4)) && (paramIntent.getBooleanExtra("com.mivorio.dev712667.app858675.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) ? 1 : 0;
               Playlist localPlaylist3 = null;
               Resources localResources;
               if (this.cancelled)
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, localPlaylist1.id);
                  return;
               }
               else if (localPlaylist1 != null)
               {
                  localResources = getResources();
                  if (localResources != null)
                  {
                     this.playlistExpander = new Playlist.PlaylistBuilder(localPlaylist1.id, localPlaylist1.title);
                     if (this.playlistExpander != null)
                     {
                        String[] arrayOfString1 = localResources.getStringArray(i);
                        String[] arrayOfString2 = localResources.getStringArray(j);
                        String[] arrayOfString3 = localResources.getStringArray(k);
                        String[] arrayOfString4 = localResources.getStringArray(m);
                        Playlist.PlaylistBuilder localPlaylistBuilder = this.playlistExpander;
                        localPlaylistBuilder.description = localPlaylist1.description;
                        localPlaylistBuilder.author = localPlaylist1.author;
                        localPlaylistBuilder.copyright = localPlaylist1.copyright;
                        localPlaylistBuilder.imageUrl = localPlaylist1.imageUrl;
                        localPlaylist3 = localPlaylistBuilder.addTracks(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
                     }
                  }
               }
               // A cancel arriving while the builder runs wins over its result.
               if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, str3);
                  return;
               }
               if (localPlaylist3 != null)
               {
                  setStatus(PlaylistStatus.EXPANDED);
                  // The audio service gets the playlist from before expansion, while the broadcast
                  // and currentPlaylist use the expanded one.
                  AudioService.onPlaylistExpanded(localPlaylist1);
                  if (localPlaylist3 != null)
                  {
                     Intent localIntent1 = new Intent();
                     localIntent1.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                     localIntent1.addCategory("android.intent.category.DEFAULT");
                     currentPlaylist = localPlaylist3;
                     localIntent1.putExtra("com.mivorio.dev712667.app858675.PlaylistManager.extra.PLAYLIST_ID", localPlaylist3.id);
                     this.broadcastManager.sendBroadcast(localIntent1);
                  }
                  if (n != 0)
                     savePlaylist(localPlaylist3, str4);
               }
               else
               {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, str3);
                  return;
               }
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         }
         // Not reached after EXPAND because the action strings differ; the empty CANCEL branch
         // leaves cancelling to onStartCommand.
         if ("com.mivorio.dev712667.app858675.Audio432697.PlaylistManager.action.SAVE".equals(str1))
         {
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.mivorio.dev712667.app858675.PlaylistManager.extra.FILENAME"));
         }
         else if ("com.mivorio.dev712667.app858675.Audio432697.PlaylistManager.action.CANCEL".equals(str1));
      }
   }

   /**
    * Runs on the main thread while onHandleIntent may be busy, so CANCEL is acted on here at once
    * instead of waiting in the queue.
    */
   public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
   {
      if ((paramIntent != null) && ("com.mivorio.dev712667.app858675.Audio432697.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
      {
         // The volatile flag is also read by later intents in this service instance, which then
         // report cancelled expansion.
         this.cancelled = true;
         if (this.playlistLoader != null)
            this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         if (this.playlistExpander != null)
            this.playlistExpander.cancel();
         stopSelf();
      }
      return super.onStartCommand(paramIntent, paramInt1, paramInt2);
   }
}
