/*
 * Holds a map from track uri to CacheItem that is read from an app-private JSON file when the
 * service is created and rewritten in full after every change, and runs downloads on one worker
 * thread so tracks arrive one after another. Public methods and the worker's finish callback
 * synchronize on the service, so the map, the download table and lastStartId change under one
 * lock. A download is registered in downloads before it is submitted; when it ends, finished
 * records the outcome, sends any autoplay intent and lets the service stop once no download is
 * left.
 */
package com.Torravel.DjLaguDayakHaning;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.webkit.MimeTypeMap;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Keeps remote tracks on the device. Each track uri has a CacheItem, kept in an app-private JSON
 * file ("audio_cache.dat" unless switchFile names another); downloads run one at a time into the
 * cache folder. Screens bind it (ServiceBinder) or start it with the DOWNLOAD and DELETE intents.
 */
public class AudioCacheService extends Service {
    static final String ACTION_DOWNLOAD = "com.Torravel.DjLaguDayakHaning.AudioCache.action.DOWNLOAD";
    static final String ACTION_DELETE = "com.Torravel.DjLaguDayakHaning.AudioCache.action.DELETE";
    static final String EXTRA_FROM_URI = "com.Torravel.DjLaguDayakHaning.extra.FROM_URI";
    static final String EXTRA_AUTOPLAY = "com.Torravel.DjLaguDayakHaning.extra.AUTOPLAY";
    static final String EXTRA_AUTOPLAY_INTENT = "com.Torravel.DjLaguDayakHaning.extra.AUTOPLAY_INTENT";
    private static final String TAG = "AudioCacheService";

    private final ServiceBinder binder = new ServiceBinder(this);
    /**
     * One worker thread, so a second download waits in the queue until the first has finished.
     */
    private final ExecutorService downloader = Executors.newSingleThreadExecutor();
    /**
     * Queued or running downloads by uri; an entry stays from download until finished or
     * cancelDownload removes it, and stopWhenIdle stops the service only while this is empty.
     */
    private final Map<String, Download> downloads = new HashMap<String, Download>();
    /**
     * Filled in onCreate and replaced by switchFile; every accessor relies on onCreate having run.
     */
    private Map<String, CacheItem> items;
    private String cacheFile = "audio_cache.dat";
    /**
     * Newest id given to onStartCommand, so stopSelf(lastStartId) stops the service only when no
     * later start has come in.
     */
    private int lastStartId;

    @Override
    public void onCreate() {
        super.onCreate();
        NetworkUtils.context = getApplicationContext();
        // Loaded before any binding or start command can touch items; a missing or unreadable file
        // gives an empty map.
        items = load(cacheFile);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (this) {
            lastStartId = startId;
        }
        // A null intent or a missing uri extra does nothing beyond the idle check.
        String uri = intent == null ? null : intent.getStringExtra(EXTRA_FROM_URI);
        if (uri != null && ACTION_DOWNLOAD.equals(intent.getAction())) {
            // Started downloads never force, so an existing cached file only sends the autoplay
            // intent.
            download(uri, false, intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                    (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        } else if (uri != null && ACTION_DELETE.equals(intent.getAction())) {
            deleteFromCache(uri);
        }
        // A command that queued nothing ends the service at once; a queued download keeps
        // downloads non-empty and the service running.
        stopWhenIdle();
        // Not sticky: after being killed the service is not re-created just to receive a null
        // intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Interrupts the running download and drops any still queued.
        downloader.shutdownNow();
        super.onDestroy();
    }

    /** Uses the entries of this app-private file from now on. */
    public synchronized void switchFile(String fileName) {
        if (!fileName.equals(cacheFile)) {
            // Loads before cacheFile changes, so later saves go to the new file while the old file
            // stays as it was.
            items = load(fileName);
            cacheFile = fileName;
        }
    }

    /** Takes over the entries of an older cache file that are not known yet, and deletes that file. */
    public synchronized void mergeAndDelete(String fileName) {
        // Merging the current file into itself would end by deleting it, so that case returns
        // early.
        if (fileName.equals(cacheFile) || !getFileStreamPath(fileName).exists()) {
            return;
        }
        for (Map.Entry<String, CacheItem> entry : load(fileName).entrySet()) {
            // Entries already known win, so a uri in both files keeps its current state, position
            // and file name.
            if (!items.containsKey(entry.getKey())) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
        // The merged map is saved to the current file before the old file is deleted, so its
        // entries are not lost.
        save();
        deleteFile(fileName);
    }

    public synchronized boolean isKnown(String uri) {
        return items.containsKey(uri);
    }

    public synchronized CacheItem getCacheItem(String uri) {
        return items.get(uri);
    }

    /** Marks a known entry's file as kept, or not. */
    public synchronized void setItemFlag(String uri, boolean downloaded) {
        CacheItem item = items.get(uri);
        if (item != null) {
            item.downloaded = downloaded;
            save();
        }
    }

    public synchronized void setItemStatus(String uri, CacheItem.CacheState state) {
        // Unlike setItemFlag, an unknown uri gets a new entry here.
        entry(uri).state = state;
        save();
    }

    /** Full path of a cached file, named by CacheItem.fileName. */
    public String getCachePath(String fileName) {
        // External app storage when it is available, else the internal files folder, so the same
        // fileName can resolve to either place.
        File folder = getExternalFilesDir("AudioCache");
        if (folder == null) {
            folder = new File(getFilesDir(), "AudioCache");
        }
        return new File(folder, fileName).getPath();
    }

    /**
     * Downloads a track into the cache, unless it is there already and force is false. With
     * autoplay, autoplayIntent is sent when the download ends (also when it failed, so the track
     * is played from the network).
     */
    public synchronized void download(String uri, boolean force, boolean autoplay, PendingIntent autoplayIntent) {
        // Making the entry first fixes the file name even for a uri never seen before.
        CacheItem item = entry(uri);
        Download running = downloads.get(uri);
        // A repeat request for a running uri only replaces the autoplay intent, and only when
        // autoplay is asked; a plain request keeps the earlier intent.
        if (running != null) {
            if (autoplay) {
                running.autoplayIntent = autoplayIntent;
            }
            return;
        }
        // The final file on disk, not the state field, decides the skip; a .part file never counts
        // because it is renamed only when complete.
        if (!force && new File(getCachePath(item.fileName)).exists()) {
            if (autoplay) {
                send(autoplayIntent);
            }
            return;
        }
        // QUEUED is saved before the work is submitted; finished later sets DOWNLOADED or NONE.
        item.state = CacheItem.CacheState.QUEUED;
        save();
        // Without autoplay the intent is dropped, so finished sends nothing for this download.
        Download download = new Download(uri, item.fileName, autoplay ? autoplayIntent : null);
        // Registered before submit and while this lock is held, so finished on the worker (which
        // needs the same lock) always finds it, and future is set before cancelDownload can read
        // it.
        downloads.put(uri, download);
        download.future = downloader.submit(download);
    }

    public void requestDownload(String uri) {
        download(uri, false, false, null);
    }

    /** Stops a queued or running download; its entry goes back to NONE. */
    public synchronized void cancelDownload(String uri) {
        // Removing it here means the download's later finished call sees cancelled and returns, so
        // the NONE set below is not overwritten.
        Download download = downloads.remove(uri);
        if (download != null) {
            // The flag stops copy at its next chunk; cancel(true) interrupts the worker, or keeps
            // a still-queued task from ever running.
            download.cancelled = true;
            download.future.cancel(true);
            entry(uri).state = CacheItem.CacheState.NONE;
            save();
        }
        // Checked after removal so cancelling the last download lets the service stop.
        stopWhenIdle();
    }

    /** Keeps a track on the device: marks its cached file kept, or downloads it. */
    public synchronized void keepCached(String uri) {
        CacheItem item = entry(uri);
        // A file already on disk is only flagged; otherwise finished sets the flag when the
        // download succeeds.
        if (new File(getCachePath(item.fileName)).exists()) {
            item.downloaded = true;
            save();
        } else {
            requestDownload(uri);
        }
    }

    /** Stores where playing a known track stopped, in ms. */
    public synchronized void updateProgress(String uri, int position) {
        CacheItem item = items.get(uri);
        if (item != null) {
            item.position = position;
            save();
        }
    }

    /** Stops the track's download, deletes its cached file and forgets it. */
    public synchronized void deleteFromCache(String uri) {
        // Cancelling first marks a running download cancelled, so its finished call neither
        // re-creates this entry nor sends autoplay.
        cancelDownload(uri);
        CacheItem item = items.remove(uri);
        if (item != null) {
            new File(getCachePath(item.fileName)).delete();
            save();
        }
    }

    /** The entry for a uri, made when there is none; its file name keeps the uri's extension. */
    private CacheItem entry(String uri) {
        // Called only from synchronized methods, which guard items; a new entry is not saved here,
        // that is left to the caller.
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
            // A negative hash such as -1 becomes "ffffffff", since toHexString prints the unsigned
            // value; a uri without an extension gets a bare hex name.
            item.fileName = Integer.toHexString(uri.hashCode()) + (extension.isEmpty() ? "" : "." + extension);
            items.put(uri, item);
        }
        return item;
    }

    private synchronized void finished(Download download, boolean ok) {
        // A cancelled download leaves the entry alone, because cancelDownload already reset it or
        // deleteFromCache removed it.
        if (download.cancelled) {
            return;
        }
        downloads.remove(download.uri);
        CacheItem item = entry(download.uri);
        // Success sets both DOWNLOADED and the kept flag; failure resets to NONE and clears the
        // flag.
        item.state = ok ? CacheItem.CacheState.DOWNLOADED : CacheItem.CacheState.NONE;
        item.downloaded = ok;
        save();
        // Sent after a failure too, so autoplay can fall back to the network.
        send(download.autoplayIntent);
        stopWhenIdle();
    }

    private synchronized void stopWhenIdle() {
        if (downloads.isEmpty()) {
            stopSelf(lastStartId);
        }
    }

    private void send(PendingIntent intent) {
        if (intent != null) {
            try {
                intent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled PendingIntent is only logged; the download result is already saved.
                Log.w(TAG, "autoplay intent cancelled", e);
            }
        }
    }

    private Map<String, CacheItem> load(String fileName) {
        Map<String, CacheItem> loaded = new HashMap<String, CacheItem>();
        try (InputStream in = openFileInput(fileName)) {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            // With no Download given, copy never stops early.
            copy(in, text, null);
            JSONObject json = new JSONObject(text.toString("UTF-8"));
            for (Iterator<String> uris = json.keys(); uris.hasNext(); ) {
                String uri = uris.next();
                JSONObject values = json.getJSONObject(uri);
                CacheItem item = new CacheItem();
                // valueOf throws IllegalArgumentException for an unknown state name, which the
                // catch below handles like bad JSON.
                item.state = CacheItem.CacheState.valueOf(values.getString("state"));
                item.downloaded = values.getBoolean("downloaded");
                item.fileName = values.getString("fileName");
                item.position = values.getInt("position");
                loaded.put(uri, item);
            }
        } catch (IOException | JSONException | IllegalArgumentException e) {
            // No file yet, or one this service cannot read: start afresh.
        }
        // On any failure the entries parsed before it are still returned and the rest are dropped.
        return loaded;
    }

    private void save() {
        // Rewrites the whole file every time; MODE_PRIVATE replaces the old contents.
        try (OutputStream out = openFileOutput(cacheFile, MODE_PRIVATE)) {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject().put("state", item.state.name())
                        .put("downloaded", item.downloaded).put("fileName", item.fileName)
                        .put("position", item.position));
            }
            out.write(json.toString().getBytes("UTF-8"));
        } catch (IOException | JSONException e) {
            Log.w(TAG, "cannot save " + cacheFile, e);
        }
    }

    /** Copies in to out; stops early, returning false, once download is cancelled. */
    private static boolean copy(InputStream in, OutputStream out, Download download) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            // Checked after each read, so a cancel takes hold within one 8192-byte chunk plus
            // however long that read blocks.
            if (download != null && download.cancelled) {
                return false;
            }
            out.write(buffer, 0, n);
        }
        return true;
    }

    /** One track's download: into "name.part", renamed to the cached file when complete. */
    private final class Download implements Runnable {
        final String uri;
        final File file;
        /**
         * Volatile because download() and cancelDownload write these on other threads while run
         * reads them.
         */
        volatile PendingIntent autoplayIntent;
        volatile boolean cancelled;
        /**
         * Set under the service lock right after submit; only cancelDownload reads it.
         */
        Future<?> future;

        Download(String uri, String fileName, PendingIntent autoplayIntent) {
            this.uri = uri;
            this.file = new File(getCachePath(fileName));
            this.autoplayIntent = autoplayIntent;
        }

        @Override
        public void run() {
            // Writing to a .part sibling keeps a half-written file from ever counting as cached.
            File part = new File(file.getPath() + ".part");
            boolean ok = false;
            try {
                file.getParentFile().mkdirs();
                try (InputStream in = new URL(uri).openStream(); OutputStream out = new FileOutputStream(part)) {
                    ok = copy(in, out, this);
                }
                // Renamed only after a complete copy; a cancelled copy returns false and skips the
                // rename.
                ok = ok && part.renameTo(file);
            } catch (IOException e) {
                Log.w(TAG, "cannot download " + uri, e);
            }
            if (!ok) {
                // Any failure, whether a read error, a cancel or a failed rename, removes the
                // partial file.
                part.delete();
            }
            // Always reached, so the entry leaves QUEUED and the uri leaves downloads unless it
            // was cancelled first.
            finished(this, ok);
        }
    }
}
