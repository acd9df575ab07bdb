/*
 * Runs an Android service that keeps the current map of cached audio downloads keyed by URI and
 * stores it in named cache files through separate loader, saver and updater services. It works
 * asynchronously. It starts those services and the file downloader with intents, and four inner
 * receivers, registered on a LocalBroadcastManager in onCreate, handle their results. The
 * receivers update the current map, the pending-URI set and the active-download counter, and they
 * re-send the outcomes as AudioCache broadcasts. A static registry holds maps under file names
 * before the saver or loader is started, and the loader receiver looks them up again by name.
 * Status changes set lastChangeTime and confirmed saves set lastSaveTime, and comparing the two
 * decides whether a save is needed.
 */
package com.mivorio.dev712667.app858675;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.mivorio.dev712667.app858675.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheManager
{
	/**
	 * Static registry of maps by cache file name, so entries outlive any single service instance.
	 * It is created on the first registration and stays null until then.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * Turns an AudioCacheMap delete result into a DELETED or ERROR broadcast. It is attached to
	 * each map that becomes current.
	 */
	private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback()
	{
		@Override
		public void onDelete(String uri, String path, boolean result)
		{
			if (result)
			{
				broadcastDeleted(uri, path);
			}
			else
			{
				broadcastError(uri, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	/**
	 * Each receiver is null while unregistered. onCreate checks for null so it never registers one
	 * twice, and onDestroy sets each back to null.
	 */
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Must be set in onCreate before any broadcast is sent or any receiver is registered.
	 */
	android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Empty until a cache file is chosen. While it is empty, setCurrentFile keeps the entries
	 * gathered so far by merging them into the first file chosen.
	 */
	private String currentFileName = "";
	/**
	 * Name of the one save in flight. startSaver refuses the same name again until the saver
	 * receiver clears it on SAVED, CANCELLED or ERROR.
	 */
	private String savingFileName;
	/**
	 * A file to load once the running save ends. Both loadFile and the loader receiver clear it
	 * when that file is loaded.
	 */
	private String nextFileName = "";
	/**
	 * Name of the load in flight. It blocks a duplicate loader start, and the loader receiver
	 * reports CANCELLED, FILE_NOT_FOUND and ERROR only when they match this name.
	 */
	private String loadingFileName;
	/**
	 * Set on every status change and on each successful load.
	 */
	private long lastChangeTime;
	/**
	 * Set only when the saver confirms the file currently being saved.
	 */
	private long lastSaveTime;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * URIs queued or downloading. Each receiver resets it to null once it becomes empty.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Downloads that keep the service in the foreground. Receivers lower it, clamp it at zero, and
	 * at zero save the map if it changed and leave the foreground.
	 */
	private int activeDownloads;
	/**
	 * When set, it receives every status change after the local broadcast has gone out.
	 */
	private CacheStatusListener externalStatusListener;

	/**
	 * The current map. switchTo and the loader receiver replace it, and it is null after
	 * onDestroy.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);

	/**
	 * Attached to each map that becomes current, so every status change is broadcast and marks the
	 * cache as changed.
	 */
	private CacheStatusListener statusListener = new CacheStatusListener()
	{
		@Override
		public void onStatusChanged(String key, CacheState status)
		{
			// Stamping the time first lets hasChangedSinceSave report the change even if a later
			// step throws.
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev712667.app858675.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mivorio.dev712667.app858675.extra.STATUS", status.name());
			intent.putExtra("com.mivorio.dev712667.app858675.extra.FILE", key);
			broadcastManager.sendBroadcast(intent);
			if (null != externalStatusListener)
			{
				externalStatusListener.onStatusChanged(key, status);
			}
		}
	};

	/**
	 * Ignores a null or empty name. A null map removes the entry, so callers can unregister by
	 * passing null.
	 */
	public static void registerCacheMap(String fileName, AudioCacheMap cacheMap)
	{
		if (null != fileName && fileName.length() > 0)
		{
			if (null == cacheMaps)
			{
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (null != cacheMaps)
			{
				if (null != cacheMap)
				{
					cacheMaps.put(fileName, cacheMap);
				}
				else
				{
					cacheMaps.remove(fileName);
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty name, before any registration, or when nothing is stored
	 * under the name.
	 */
	public static AudioCacheMap getCacheMap(String fileName)
	{
		if (null != fileName && fileName.length() > 0 && null != cacheMaps)
		{
			return cacheMaps.get(fileName);
		}
		return null;
	}

	/**
	 * Saves under currentFileName. When that is empty or already being saved, startSaver does
	 * nothing.
	 */
	private void saveCacheIfChanged()
	{
		if (hasChangedSinceSave())
		{
			System.currentTimeMillis();
			startSaver(currentFileName, cacheMap);
		}
	}

	/**
	 * Stores a lasting flag under "notfound_" plus the name, so "a.cache" gives
	 * "notfound_a.cache". mergeAndDelete reads it to skip files that were already merged or were
	 * missing.
	 */
	private static void markNotFound(Context context, String fileName)
	{
		if (null != fileName && fileName.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (null != prefs)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (null != editor)
				{
					editor.putBoolean("notfound_" + fileName, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * The map is registered before the saver starts so that it can be found by name. A save
	 * already running for the same name makes this call do nothing.
	 */
	private void startSaver(String fileName, AudioCacheMap cacheMap)
	{
		if (null != fileName && fileName.length() > 0
				&& null != cacheMap && !fileName.equals(savingFileName))
		{
			Intent intent = new Intent(this, AudioCacheSaver.class);
			registerCacheMap(fileName, cacheMap);
			intent.putExtra("com.mivorio.dev712667.app858675.extra.FILENAME", fileName);
			savingFileName = fileName;
			// Started as a foreground service, which on Android 8 and later requires that service
			// to call startForeground soon after it starts.
			android.support.v4.content.ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * If no map is registered under fileName, the current map (with merge) or a fresh empty map
	 * becomes current and the file is loaded in the background. The loader's LOADED broadcast
	 * later calls this again and finds the registered map. With merge set, entries of the
	 * outgoing map are merged into the incoming one before it replaces it.
	 */
	private void switchTo(String fileName, boolean merge)
	{
		AudioCacheMap newCacheMap = getCacheMap(fileName);
		if (null == newCacheMap)
		{
			cacheMap = (merge && null != cacheMap) ? cacheMap : new AudioCacheMap(deleteCallback);
			cacheMap.statusListener = statusListener;
			registerCacheMap(fileName, cacheMap);
			loadFile(fileName);
		}
		else
		{
			// onDestroy clears the callbacks of the map that was current, and the static registry
			// keeps that map, so they are attached again here.
			newCacheMap.deleteCallback = deleteCallback;
			newCacheMap.statusListener = statusListener;
			// When the LOADED broadcast returns the very map that the first branch registered, the
			// two references are equal and no self-merge happens.
			if (merge && cacheMap != null && newCacheMap != cacheMap)
			{
				newCacheMap.mergeFrom(cacheMap);
			}
			cacheMap = newCacheMap;
		}
		currentFileName = fileName;
	}

	/**
	 * With lastChangeTime 1000 and lastSaveTime 900 it returns true; with equal values it returns
	 * false. Both start at 0, so a fresh service reports no change.
	 */
	private boolean hasChangedSinceSave()
	{
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Built once and shared by startDownload and the progress updates. Each caller sets its own
	 * content text before build. The "audio_cache" channel comes from onCreate on Android 8 and
	 * later.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (null == notificationBuilder)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	void broadcastDownloaded(String uri, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev712667.app858675.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev712667.app858675.extra.FROM_URI", uri);
		intent.putExtra("com.mivorio.dev712667.app858675.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Variant with no message. The FILE extra is set to an empty string.
	 */
	void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev712667.app858675.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev712667.app858675.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastError(String uri, String errorMessage)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev712667.app858675.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev712667.app858675.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.mivorio.dev712667.app858675.extra.FILE", uri);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveFile(String fileName)
	{
		startSaver(fileName, cacheMap);
	}

	/**
	 * A load already running for the same name, or an empty name, is ignored. Clearing
	 * nextFileName stops the saver receiver from starting this load a second time.
	 */
	void loadFile(String fileName)
	{
		if (null != fileName && fileName.length() > 0 && !fileName.equals(loadingFileName))
		{
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.mivorio.dev712667.app858675.extra.FILENAME", fileName);
			loadingFileName = fileName;
			startService(intent);
			if (fileName.equals(nextFileName))
			{
				nextFileName = "";
			}
		}
	}

	/**
	 * Tells listeners that a cache file finished loading or was merged in.
	 */
	void broadcastLoaded(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev712667.app858675.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev712667.app858675.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Used by both the loader and saver receivers when their current job is cancelled.
	 */
	void broadcastCancelled(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev712667.app858675.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev712667.app858675.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastDeleted(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev712667.app858675.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev712667.app858675.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev712667.app858675.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * fileName must be non-null, and an empty name is ignored. With a current file set, the
	 * outgoing map is saved under its old name and then switchTo loads or picks up the new one
	 * without merging. With no current file yet, the entries collected so far are merged into the
	 * new file.
	 */
	public void setCurrentFile(String fileName)
	{
		if (0 < fileName.length())
		{
			if (null != cacheMap)
			{
				if (fileName.equals(currentFileName))
				{
					return;
				}
				if (null == currentFileName || currentFileName.length() <= 0)
				{
					switchTo(fileName, true);
					return;
				}
				registerCacheMap(currentFileName, cacheMap);
				// saveFile reads cacheMap at this point, so the save must start before switchTo
				// replaces it.
				saveFile(currentFileName);
			}
			// Also reached when cacheMap is null after onDestroy, in which case switchTo creates a
			// fresh map.
			switchTo(fileName, false);
		}
	}

	/**
	 * A URI that is already pending returns true and does not touch the counter. A call that queues
	 * a download raises activeDownloads and enters the foreground. Completion, cancel
	 * and error broadcasts later lower the counter and leave the foreground when it reaches zero.
	 */
	public boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		if (isPending(uri))
		{
			return true;
		}
		if (null != cacheMap && null != uri && 0 < uri.length())
		{
			// With overwrite set, or when the recorded file is gone from disk, the shortcut is
			// skipped and the URI is downloaded again.
			if (!overwrite && cacheMap.isCached(uri))
			{
				String path = cacheMap.getPath(uri);
				if (new File(path).exists())
				{
					// The entry is marked READY so listeners see it as usable without any
					// download.
					cacheMap.setStatus(uri, CacheState.READY);
					Intent intent = new Intent();
					intent.setAction("com.mivorio.dev712667.app858675.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev712667.app858675.extra.FROM_URI", uri);
					intent.putExtra("com.mivorio.dev712667.app858675.extra.TO_PATH", path);
					broadcastManager.sendBroadcast(intent);
					return true;
				}
			}
			// Downloads start only when CachePolicy allows them. Otherwise the method returns
			// false.
			if (CachePolicy.isAllowed())
			{
				Notification notification = getNotificationBuilder().setContentText("")
						.build();
				// Counted before startForeground. Each receiver branch that handles a tracked
				// completion, cancel or error lowers the count again.
				activeDownloads++;
				startForeground(R.id.audio_download_notification, notification);
				cacheMap.setStatus(uri, CacheState.QUEUED);
				// Makes sure the cache directory exists before a path inside it is allocated and
				// handed to the downloader.
				new File(cacheMap.getDirectory()).mkdirs();
				String path = cacheMap.allocatePath(uri);
				cacheMap.setPath(uri, path);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.mivorio.dev712667.app858675.extra.FROM_URI", uri);
				intent.putExtra("com.mivorio.dev712667.app858675.extra.TO_PATH", cacheMap.getPath(uri));
				intent.putExtra("com.mivorio.dev712667.app858675.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.mivorio.dev712667.app858675.extra.AUTOPLAY", autoplay);
				// The receivers compare this name with currentFileName when a result arrives. That
				// tells them whether it belongs to the current map or must be passed to the
				// updater.
				intent.putExtra("com.mivorio.dev712667.app858675.extra.AUDIO_CACHE_FILENAME", currentFileName);
				intent.putExtra("com.mivorio.dev712667.app858675.extra.TIMESTAMP", System.currentTimeMillis());
				if (null != autoplayIntent)
				{
					intent.putExtra("com.mivorio.dev712667.app858675.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				// The downloader is always told not to overwrite. The overwrite parameter only
				// decides whether the already-cached shortcut above is skipped.
				intent.putExtra("com.mivorio.dev712667.app858675.extra.OVERWRITE", false);
				ArrayList<String> mimes = new ArrayList<>();
				mimes.add("text/html");
				// The downloader gets text/html as a response type it must not accept.
				intent.putStringArrayListExtra("com.mivorio.dev712667.app858675.extra.UNACCEPTABLE_MIME_TYPES", mimes);
				startService(intent);
				// Marked pending only after the downloader has been started. isPending then stops
				// repeated calls from starting it or raising the counter again.
				addPending(uri);
				return true;
			}
		}
		return false;
	}

	public boolean download(String uri)
	{
		return startDownload(uri, false, false, null);
	}

	/**
	 * Only QUEUED or DOWNLOADING entries are cancelled. The outcome comes back as a downloader
	 * CANCELLED broadcast, and FileDownloaderReceiver handles the counters.
	 */
	public void cancelDownload(String uri)
	{
		if (null != cacheMap && null != uri && 0 < uri.length())
		{
			CacheState status = cacheMap.getStatus(uri);
			if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING)
			{
				Intent intent = new Intent("com.mivorio.dev712667.app858675.FileDownloader.action.CANCEL",
						null,
						getApplicationContext(),
						FileDownloader.class);
				intent.putExtra("com.mivorio.dev712667.app858675.extra.FROM_URI", uri);
				intent.putExtra("com.mivorio.dev712667.app858675.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.mivorio.dev712667.app858675.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(intent);
			}
		}
	}

	/**
	 * Returns true for any cached URI, including one with an empty path. An existing file is
	 * deleted in the background, and its result arrives later as DELETED or ERROR. A missing file
	 * is reset at once with no broadcast. Returns false when the URI is not cached, no map exists
	 * or CachePolicy forbids it.
	 */
	public boolean deleteCachedFile(final String uri)
	{
		if (null != cacheMap && null != uri && 0 < uri.length() && CachePolicy.isAllowed())
		{
			if (cacheMap.isCached(uri))
			{
				final String path = cacheMap.getPath(uri);
				if (null != path && 0 < path.length())
				{
					if (new File(path).exists())
					{
						FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.ResultCallback()
						{
							@Override
							public void onResult(boolean success)
							{
								if (success)
								{
									// The entry stays in the map but is no longer marked saved.
									// READY is the status given after a delete.
									cacheMap.setSaved(uri, false);
									cacheMap.setStatus(uri, CacheState.READY);
									broadcastDeleted(uri, path);
								}
								else
								{
									broadcastError(uri, getString(R.string.unable_to_delete_file, path));
								}
							}
						});
						task.execute(path);
						return true;
					}
					else
					{
						cacheMap.setSaved(uri, false);
						cacheMap.setStatus(uri, CacheState.READY);
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * mergeFrom must be non-null. Files flagged by markNotFound and the current file are skipped.
	 * Otherwise the loader is started with MERGE_AND_DELETE, and the merge and delete happen in
	 * AudioCacheLoaderReceiver. loadingFileName is left untouched, so a normal load can run at the
	 * same time.
	 */
	public void mergeAndDelete(String mergeFrom)
	{
		if (0 < mergeFrom.length())
		{
			boolean notFound = false;
			if (0 < mergeFrom.length())
			{
				SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if (null != prefs)
				{
					notFound = prefs.getBoolean("notfound_" + mergeFrom, false);
				}
			}
			if (!notFound && !mergeFrom.equals(currentFileName))
			{
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.mivorio.dev712667.app858675.extra.FILENAME", mergeFrom);
				intent.putExtra("com.mivorio.dev712667.app858675.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	/**
	 * When no map exists, these delegates return CacheItem.empty(), false or an empty string, and
	 * the setters do nothing.
	 */
	public CacheItem getItem(String key)
	{
		if (null != cacheMap)
		{
			return cacheMap.getItem(key);
		}
		return CacheItem.empty();
	}

	public boolean contains(String key)
	{
		if (null != cacheMap)
		{
			return cacheMap.contains(key);
		}
		return false;
	}

	public void setProgress(String key, int progress)
	{
		if (null != cacheMap)
		{
			cacheMap.setProgress(key, progress);
		}
	}

	public void setStatus(String key, CacheState status)
	{
		if (null != cacheMap)
		{
			cacheMap.setStatus(key, status);
		}
	}

	public void setSaved(String key, boolean saved)
	{
		if (null != cacheMap)
		{
			cacheMap.setSaved(key, saved);
		}
	}

	public boolean isCached(String uri)
	{
		if (null != cacheMap)
		{
			return cacheMap.isCached(uri);
		}
		return false;
	}

	public String getPath(String uri)
	{
		if (null != cacheMap)
		{
			return cacheMap.getPath(uri);
		}
		return "";
	}

	/**
	 * The absolute path of a stored cache file; a relative name is taken to be in the cache
	 * directory.
	 */
	public String getFilePath(String fileName)
	{
		File file = new File(fileName);
		if (!file.isAbsolute())
		{
			// Uses the directory of AudioCacheMap.EMPTY when no map exists. For example, "b.cache"
			// becomes that directory plus "/b.cache", while an absolute path is kept as it is.
			file = new File((null != cacheMap ? cacheMap : AudioCacheMap.EMPTY).getDirectory(), fileName);
		}
		return file.getAbsolutePath();
	}

	/**
	 * Safe to call before any download, while pendingDownloads is still null, and with a null URI.
	 */
	boolean isPending(String uri)
	{
		return null != pendingDownloads && null != uri && pendingDownloads.contains(uri);
	}

	private void addPending(String uri)
	{
		if (null == pendingDownloads)
		{
			// Created only on the first add, and set back to null by the receivers once it
			// empties.
			pendingDownloads = new android.support.v4.util.ArraySet<>();
		}
		pendingDownloads.add(uri);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind returns a new ServiceBinder that wraps this instance.
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes Android call onRebind, rather than onBind, when clients bind again.
		return true;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}
		// The field initializer already created a map. It is replaced here only if it is
		// AudioCacheMap.EMPTY, or null after an earlier onDestroy of this object.
		if (null == cacheMap || cacheMap == AudioCacheMap.EMPTY)
		{
			cacheMap = new AudioCacheMap(deleteCallback);
		}
		cacheMap.statusListener = statusListener;
		if (null == downloaderReceiver)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev712667.app858675.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev712667.app858675.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev712667.app858675.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev712667.app858675.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev712667.app858675.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (null != downloaderReceiver)
			{
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		if (null == saverReceiver)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev712667.app858675.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev712667.app858675.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev712667.app858675.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (null != saverReceiver)
			{
				broadcastManager.registerReceiver(saverReceiver, filter);
				// Clears any save or load name left over, so startSaver and loadFile are not
				// blocked by a stale guard.
				savingFileName = "";
			}
		}
		if (null == loaderReceiver)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev712667.app858675.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev712667.app858675.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.mivorio.dev712667.app858675.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev712667.app858675.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (null != loaderReceiver)
			{
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFileName = "";
			}
		}
		if (null == updaterReceiver)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev712667.app858675.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.mivorio.dev712667.app858675.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev712667.app858675.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (null != updaterReceiver)
			{
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public void onDestroy()
	{
		if (null != downloaderReceiver)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (null != saverReceiver)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (null != loaderReceiver)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (null != updaterReceiver)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveCacheIfChanged();
		if (null != cacheMap)
		{
			cacheMap.statusListener = null;
			cacheMap.deleteCallback = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		if (action.equals("com.mivorio.dev712667.app858675.AudioCache.action.START"))
		{
		}
		else if (action.equals("com.mivorio.dev712667.app858675.AudioCache.action.SET_ITEM"))
		{
		}
		else if (action.equals("com.mivorio.dev712667.app858675.AudioCache.action.SAVE_CACHE"))
		{
			String fileName = intent.getStringExtra("com.mivorio.dev712667.app858675.extra.FILENAME");
			// A missing or empty FILENAME falls back to the current file. If both are empty,
			// saveFile does nothing.
			if ((null == fileName || 0 == fileName.length()) && null != currentFileName && 0 < currentFileName.length())
			{
				fileName = currentFileName;
			}
			boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev712667.app858675.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED, the save runs only if a status change or load came after the
			// last confirmed save.
			if (!onlyIfChanged || hasChangedSinceSave())
			{
				saveFile(fileName);
			}
		}
		else if (action.equals("com.mivorio.dev712667.app858675.AudioCache.action.LOAD_CACHE"))
		{
			String fileName = intent.getStringExtra("com.mivorio.dev712667.app858675.extra.FILENAME");
			if ((null == fileName || 0 == fileName.length()) && null != currentFileName && 0 < currentFileName.length())
			{
				fileName = currentFileName;
			}
			// A load for the name already loading, or for an empty name, is ignored by loadFile.
			loadFile(fileName);
		}
		else if (action.equals("com.mivorio.dev712667.app858675.AudioCache.action.DOWNLOAD"))
		{
			String uri = intent.getStringExtra("com.mivorio.dev712667.app858675.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.mivorio.dev712667.app858675.extra.OVERWRITE", false);
			boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev712667.app858675.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev712667.app858675.extra.AUTOPLAY_INTENT");
			startDownload(uri, overwrite, autoPlay, autoplayIntent);
		}
		else if (action.equals("com.mivorio.dev712667.app858675.AudioCache.action.DELETE"))
		{
			String uri = intent.getStringExtra("com.mivorio.dev712667.app858675.extra.FROM_URI");
			deleteCachedFile(uri);
		}
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Handles results from the updater service, which records finished downloads that belong to a
	 * cache file other than the current one. KEY carries the URI and PATH the stored file.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev712667.app858675.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra("com.mivorio.dev712667.app858675.extra.KEY");
				if (null != key && key.length() > 0)
				{
					String path = intent.getStringExtra("com.mivorio.dev712667.app858675.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.mivorio.dev712667.app858675.extra.AUTOPLAY", false);
					// The autoplay PendingIntent is sent once the entry is saved. If it has been
					// cancelled, the exception is ignored.
					if (autoplay)
					{
						PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev712667.app858675.extra.AUTOPLAY_INTENT");
						if (null != pendingIntent)
						{
							try
							{
								pendingIntent.send();
							}
							catch (PendingIntent.CanceledException e)
							{
							}
						}
					}
					// Only a pending key lowers the counter, so the service leaves the foreground
					// after its last tracked download. A key that is not pending is still reported
					// as downloaded.
					if (isPending(key))
					{
						if (null != pendingDownloads)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(key, path);
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveCacheIfChanged();
							stopForeground(true);
						}
					}
					else
					{
						broadcastDownloaded(key, path);
					}
				}
			}
			else if ("com.mivorio.dev712667.app858675.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				// A cancel or error for a tracked key releases it in the same way as a success,
				// but sends no DOWNLOADED broadcast.
				String key = intent.getStringExtra("com.mivorio.dev712667.app858675.extra.KEY");
				if (null != key && key.length() > 0 && isPending(key))
				{
					if (null != pendingDownloads)
					{
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
						{
							pendingDownloads = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveCacheIfChanged();
						stopForeground(true);
					}
				}
			}
			else if ("com.mivorio.dev712667.app858675.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.mivorio.dev712667.app858675.extra.KEY");
				if (null != key && key.length() > 0 && isPending(key))
				{
					if (null != pendingDownloads)
					{
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
						{
							pendingDownloads = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveCacheIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * A result counts as current when its AUDIO_CACHE_FILENAME equals currentFileName. Otherwise a
	 * branch acts on the current map only if that map already contains the URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean current = false;
			String audioCacheFileName = intent.getStringExtra("com.mivorio.dev712667.app858675.extra.AUDIO_CACHE_FILENAME");
			if (null != audioCacheFileName && audioCacheFileName.equals(currentFileName))
			{
				current = true;
			}

			if ("com.mivorio.dev712667.app858675.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev712667.app858675.extra.FROM_URI");
				if (null != uri && uri.length() > 0
						&& (current || cacheMap.contains(uri)))
				{
					String path = intent.getStringExtra("com.mivorio.dev712667.app858675.extra.TO_PATH");
					cacheMap.setStatus(uri, CacheState.DOWNLOADING);
					// The URI is added to the pending set, which holds no duplicates, but the
					// counter is not raised. Only startDownload raises it.
					addPending(uri);
					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev712667.app858675.AudioCache.broadcast.DOWNLOADING");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev712667.app858675.extra.FROM_URI", uri);
					broadcast.putExtra("com.mivorio.dev712667.app858675.extra.TO_PATH", path);
					broadcastManager.sendBroadcast(broadcast);
				}
			}
			// DOWNLOADED is tested with its own if rather than else-if. This is harmless because
			// one intent has only one action.
			if ("com.mivorio.dev712667.app858675.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev712667.app858675.extra.FROM_URI");
				if (null != uri && uri.length() > 0)
				{
					if (current || cacheMap.contains(uri))
					{
						String path = intent.getStringExtra("com.mivorio.dev712667.app858675.extra.TO_PATH");
						cacheMap.setSaved(uri, true);
						cacheMap.setStatus(uri, CacheState.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra("com.mivorio.dev712667.app858675.extra.AUTOPLAY", false);
						if (autoplay)
						{
							PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev712667.app858675.extra.AUTOPLAY_INTENT");
							if (null != pendingIntent)
							{
								try
								{
									pendingIntent.send();
								}
								catch (PendingIntent.CanceledException e)
								{
								}
							}
						}
						// Read before the URI is removed from the pending set, which would
						// otherwise make isPending false. If it were read after, the counter would
						// never drop for a download that is not current.
						boolean tracked = (current || isPending(uri));
						if (null != pendingDownloads)
						{
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(uri, path);
						if (tracked)
						{
							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveCacheIfChanged();
								stopForeground(true);
							}
						}
					}
					// A download that belongs to another cache file is recorded through the updater service
					if (!current && null != audioCacheFileName && !audioCacheFileName.isEmpty()
							&& null != uri && !uri.isEmpty())
					{
						String toPath = intent.getStringExtra("com.mivorio.dev712667.app858675.extra.TO_PATH");
						if (null != toPath && !toPath.isEmpty())
						{
							Intent updaterIntent = new Intent("com.mivorio.dev712667.app858675.AudioCacheUpdater.action.SET_DOWNLOADED",
									null,
									getApplicationContext(),
									AudioCacheUpdater.class);
							if (null != intent)
							{
								updaterIntent.putExtras(intent.getExtras());
							}
							updaterIntent.putExtra("com.mivorio.dev712667.app858675.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
							updaterIntent.putExtra("com.mivorio.dev712667.app858675.extra.KEY", uri);
							updaterIntent.putExtra("com.mivorio.dev712667.app858675.extra.PATH", toPath);
							android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			}
			else if ("com.mivorio.dev712667.app858675.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev712667.app858675.extra.FROM_URI");
				if (null != uri && uri.length() > 0
						&& (current || cacheMap.contains(uri)))
				{
					long bytes = intent.getLongExtra("com.mivorio.dev712667.app858675.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.mivorio.dev712667.app858675.extra.TOTAL_BYTES", 0);
					String path = intent.getStringExtra("com.mivorio.dev712667.app858675.extra.TO_PATH");
					String fileName = "";
					if (null != path)
					{
						// Keeps the text after the last slash, or after the last backslash when
						// there is no slash. "/x/a.mp3" gives "a.mp3", "C:\x\b.mp3" gives "b.mp3",
						// and a path with neither is used whole.
						int slash = path.lastIndexOf('/');
						if (slash < 0)
						{
							slash = path.lastIndexOf('\\');
						}
						if (slash >= 0)
						{
							fileName = path.substring(slash + 1);
						}
						else
						{
							fileName = path;
						}
					}
					Notification notification = getNotificationBuilder().setContentText(fileName)
							.setProgress((int) total, (int) bytes, false)
							.build();
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			else if ("com.mivorio.dev712667.app858675.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev712667.app858675.extra.FROM_URI");
				if (null != uri && uri.length() > 0
						&& (current || cacheMap.contains(uri)))
				{
					// The status is set even for downloads that are not tracked. The counter
					// changes only for the current file or a pending URI.
					cacheMap.setStatus(uri, CacheState.CANCELLED);
					if (current || isPending(uri))
					{
						if (null != pendingDownloads)
						{
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveCacheIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.mivorio.dev712667.app858675.FileDownloader.broadcast.ERROR".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev712667.app858675.extra.FROM_URI");
				if (null != uri && uri.length() > 0
						&& (current || cacheMap.contains(uri)))
				{
					cacheMap.setStatus(uri, CacheState.ERROR);
					// The downloader's message is passed on in the FILE extra. Without one, the
					// plain error broadcast is sent.
					String message = intent.getStringExtra("com.mivorio.dev712667.app858675.extra.ERROR_MESSAGE");
					if (null != message && 0 < message.length())
					{
						Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev712667.app858675.AudioCache.broadcast.ERROR");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.mivorio.dev712667.app858675.extra.FILE", message);
						broadcastManager.sendBroadcast(broadcast);
					}
					else
					{
						broadcastError();
					}
					if (current || isPending(uri))
					{
						if (null != pendingDownloads)
						{
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveCacheIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles loader results for plain loads started by loadFile and for merge-and-delete loads
	 * started by mergeAndDelete. The MERGE_AND_DELETE extra tells the two apart.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev712667.app858675.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev712667.app858675.extra.FILENAME");
				if (null != fileName && fileName.length() > 0)
				{
					boolean success = false;
					// The loaded map becomes current and takes in the outgoing map's entries. It
					// is then registered under the current name. The merged file is deleted from
					// the app files directory, with the result ignored, flagged as not found and
					// dropped from the registry. If no map is registered under the name, nothing
					// changes and success stays false.
					if (intent.getBooleanExtra("com.mivorio.dev712667.app858675.extra.MERGE_AND_DELETE", false))
					{
						// Merge the loaded cache into the current one, then delete the merged file
						if (null != fileName && fileName.length() > 0 && !fileName.equals(currentFileName))
						{
							AudioCacheMap loadedCacheMap = getCacheMap(fileName);
							if (null != loadedCacheMap)
							{
								if (null != loadedCacheMap)
								{
									loadedCacheMap.deleteCallback = deleteCallback;
									loadedCacheMap.statusListener = statusListener;
									if (loadedCacheMap != cacheMap)
									{
										if (null != cacheMap)
										{
											loadedCacheMap.mergeFrom(cacheMap);
										}
									}
									cacheMap = loadedCacheMap;
									registerCacheMap(currentFileName, cacheMap);
								}
								File file = getFileStreamPath(fileName);
								final String filePath = file.getAbsolutePath();
								if (file.exists())
								{
									FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.ResultCallback()
									{
										@Override
										public void onResult(boolean success)
										{
										}
									});
									task.execute(filePath);
								}
								markNotFound(AudioCacheService.this, fileName);
								if (null != fileName && fileName.length() > 0 && null != cacheMaps)
								{
									cacheMaps.remove(fileName);
								}
								success = true;
							}
						}
					}
					else if (fileName.equals(currentFileName))
					{
						switchTo(fileName, true);
						if (fileName.equals(nextFileName))
						{
							nextFileName = "";
						}
						success = true;
					}
					if (success)
					{
						// Setting the change time makes hasChangedSinceSave true, so the loaded or
						// merged map is saved by the next save-if-changed.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(fileName);
						// A merge-and-delete load never set loadingFileName, so clearing it here
						// would cancel the guard of a plain load that may be running.
						if (!intent.getBooleanExtra("com.mivorio.dev712667.app858675.extra.MERGE_AND_DELETE", false))
						{
							loadingFileName = "";
						}
					}
				}
			}
			else if ("com.mivorio.dev712667.app858675.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev712667.app858675.extra.FILENAME");
				// Only the load in flight is reported and cleared. Results for other names are
				// ignored.
				if (null != fileName && fileName.equals(loadingFileName))
				{
					broadcastCancelled(fileName);
					loadingFileName = "";
				}
			}
			else if ("com.mivorio.dev712667.app858675.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev712667.app858675.extra.FILENAME");
				// A missing merge source is flagged, so later mergeAndDelete calls for it do not
				// start the loader again.
				if (intent.getBooleanExtra("com.mivorio.dev712667.app858675.extra.MERGE_AND_DELETE", false))
				{
					markNotFound(AudioCacheService.this, fileName);
				}
				else if (null != fileName && fileName.equals(loadingFileName))
				{
					broadcastError();
					loadingFileName = "";
				}
			}
			else if ("com.mivorio.dev712667.app858675.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev712667.app858675.extra.FILENAME");
				// Errors from merge-and-delete loads are dropped without any broadcast.
				if (!intent.getBooleanExtra("com.mivorio.dev712667.app858675.extra.MERGE_AND_DELETE", false))
				{
					if (null != fileName && fileName.equals(loadingFileName))
					{
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Reacts only to results for the save in flight. Each outcome frees savingFileName and starts
	 * any load queued in nextFileName.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev712667.app858675.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev712667.app858675.extra.FILENAME");
				if (null != fileName && fileName.equals(savingFileName))
				{
					// Only a confirmed save moves lastSaveTime, so a cancelled or failed save
					// leaves the cache marked as changed.
					lastSaveTime = System.currentTimeMillis();
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev712667.app858675.AudioCache.broadcast.SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev712667.app858675.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(broadcastIntent);
					savingFileName = "";
					if (null != nextFileName && nextFileName.length() > 0)
					{
						loadFile(nextFileName);
						nextFileName = "";
					}
				}
			}
			else if ("com.mivorio.dev712667.app858675.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev712667.app858675.extra.FILENAME");
				if (null != fileName && fileName.equals(savingFileName))
				{
					broadcastCancelled(fileName);
					savingFileName = "";
					if (null != nextFileName && nextFileName.length() > 0)
					{
						loadFile(nextFileName);
						nextFileName = "";
					}
				}
			}
			else if ("com.mivorio.dev712667.app858675.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev712667.app858675.extra.FILENAME");
				if (null != fileName && fileName.equals(savingFileName))
				{
					broadcastError();
					savingFileName = "";
					if (null != nextFileName && nextFileName.length() > 0)
					{
						loadFile(nextFileName);
						nextFileName = "";
					}
				}
			}
		}
	}
}
