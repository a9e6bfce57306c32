/*
 * Manages the native map library and its offline map data. Initialize loads the native library,
 * starts the native object pool and main-thread handler, and registers the API key. It then fills
 * caches, applies storages and initializes any optional modules found by reflection. Storage setup
 * picks a write location, which must pass a write-and-delete probe, and a set of read locations;
 * both reach native code only when Initialize calls it or after initialization has finished.
 * Download tasks live in a static list, and the package-private onXxx hooks post every
 * notification to the main thread. Initialize and SetStorages share one busy flag, so an
 * overlapping call throws instead of waiting.
 */
package globus.glmap;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/** GLMap offline maps manager */
public class GLMapManager {
    private GLMapManager() {}

    private static final String TAG = GLMapManager.class.getSimpleName();

    /**
     * Download tasks known to the manager. DownloadDataSet(s) append a task only when none exists
     * for the same map ID and data set. onDownloadTaskFinished removes tasks on the main thread.
     */
    private static final ArrayList<GLMapDownloadTask> mapDownloadTasks = new ArrayList<>();
    /**
     * Live read-only view returned by getMapDownloadTasks: callers see additions and removals but
     * cannot change the list themselves.
     */
    private static final List<GLMapDownloadTask> mapDownloadTasksView =
            Collections.unmodifiableList(mapDownloadTasks);
    /**
     * Copy-on-write, so each notification loop iterates over a snapshot even if listeners are
     * added or removed during delivery.
     */
    private static final CopyOnWriteArrayList<StateListener> stateListeners =
            new CopyOnWriteArrayList<>();
    /**
     * Set by beginConfiguration and cleared in the finally blocks of Initialize and SetStorages.
     */
    private static final AtomicBoolean configurationInProgress = new AtomicBoolean();
    /**
     * Key from the last successful Initialize, or from a later Initialize that only changed the
     * key; a repeat call compares against it.
     */
    private static String mApiKey;
    private static boolean initialized;
    /**
     * Last successfully configured write storage, either a String path or a GLMapStorage.
     * SetStorages may set it before Initialize, which then applies it natively.
     */
    private static Object writeStorage;
    /**
     * Last successfully configured read storages, holding String paths and GLMapStorage objects.
     */
    private static Set<Object> customStorages;
    /**
     * Created and started once by Initialize and kept even if a later Initialize step fails, so a
     * retry never starts a second pool.
     */
    static GLNativeObjectPool nativeObjectPool;
    /**
     * Main-looper handler. It stays null until Initialize reaches its creation, so postOnMain and
     * the onXxx hooks need Initialize to have run that far.
     */
    private static Handler mainHandler;

    /**
     * Returns true when already initialized or when every step succeeds; returns false if caches
     * or storages fail, leaving initialized false so the next call retries everything.
     */
    public static boolean Initialize(@NonNull Context context,
                                     @NonNull String apiKey,
                                     @Nullable ProgressCallback progressCallback) {
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(apiKey, "apiKey");
        beginConfiguration();
        try {
            // A repeat call only re-registers a changed key; caches, storages and modules are left
            // as they are.
            if (initialized) {
                if (!apiKey.equals(mApiKey)) {
                    updateApiKey(context, apiKey);
                    mApiKey = apiKey;
                }
                return true;
            }

            // Must come before any native method in this class is called.
            System.loadLibrary("glmapcore");

            if (nativeObjectPool == null) {
                GLNativeObjectPool pool = new GLNativeObjectPool();
                pool.start();
                nativeObjectPool = pool;
            }

            if (mainHandler == null)
                mainHandler = new Handler(Looper.getMainLooper());

            // The renderer class is looked up without being initialized; whether it exists becomes
            // the hasRenderer argument of UpdateCaches.
            Class<?> mapModule = GLMapModuleLoader.find("globus.glmap.GLMapViewRenderer");
            updateApiKey(context, apiKey);
            boolean success = UpdateCaches(
                    context.getAssets(),
                    context.getFilesDir().getAbsolutePath(),
                    (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE),
                    mapModule != null,
                    progressCallback);
            if (!success)
                return false;

            // Uses storages stored by an earlier SetStorages call, or the defaults when those are
            // null; applyNative true pushes them to native code.
            if (!configureStorages(context, writeStorage, customStorages, true))
                return false;

            // Modules are initialized in the order renderer, search, route, and absent ones are
            // skipped. An exception from a module escapes Initialize with initialized still false.
            GLMapModuleLoader.initialize(mapModule, context);
            GLMapModuleLoader.initialize(GLMapModuleLoader.find("globus.glsearch.GLSearch"), context);
            GLMapModuleLoader.initialize(GLMapModuleLoader.find("globus.glroute.GLRoute"), context);

            // Set only after every step has succeeded.
            mApiKey = apiKey;
            initialized = true;
            return true;
        } finally {
            // Cleared on every exit, including exceptions, so later calls are not locked out.
            configurationInProgress.set(false);
        }
    }

    /**
     * Sends native code an identifier of the form package/versionName, for example app.id/2.0. If
     * the package info lookup fails, it sends the bare package name.
     */
    private static void updateApiKey(Context context, String apiKey) {
        String packageName = context.getPackageName();
        try {
            String versionName = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
            packageName = String.format("%s/%s", packageName, versionName);
        } catch (PackageManager.NameNotFoundException ignore) {
        }
        SetApiKey(packageName, apiKey);
    }

    /**
     * compareAndSet lets exactly one caller through; a concurrent or nested call gets
     * IllegalStateException rather than blocking.
     */
    private static void beginConfiguration() {
        if (!configurationInProgress.compareAndSet(false, true)) {
            throw new IllegalStateException(
                    "GLMapManager configuration is already in progress. Wait for Initialize/SetStorages to return.");
        }
    }

    /** Replace map storages configured by {@link #Initialize}.
     * <p>Pass null as writeStorage to use the default map write directory.
     * <p>Pass null as customStorages to use the default read storages. */
    public static boolean SetStorages(@NonNull Context context,
                                      @Nullable Object writeStorage,
                                      @Nullable Set<Object> customStorages) {
        beginConfiguration();
        try {
            // Before initialization, only the Java fields are updated and Initialize applies them
            // later; afterwards they are applied natively at once.
            return configureStorages(context, writeStorage, customStorages, initialized);
        } finally {
            configurationInProgress.set(false);
        }
    }

    /**
     * Resolves, validates and probes both storages, optionally hands them to native code, and only
     * on full success overwrites the stored fields; on false the previous values remain. Invalid
     * argument types throw instead of returning false.
     */
    private static boolean configureStorages(@NonNull Context context,
                                             @Nullable Object writeStorage,
                                             @Nullable Set<Object> customStorages,
                                             boolean applyNative) {
        Object writeStorageFinal;
        if (writeStorage != null) {
            writeStorageFinal = validateStorageObject(writeStorage, "writeStorage");
        } else {
            // Default write location: the writable external app directory with the most free
            // space, otherwise the internal files directory.
            File directory = GetDefaultMapsWriteDir(context);
            if (directory == null)
                return false;
            writeStorageFinal = directory.getAbsolutePath();
        }

        Set<Object> readStorages;
        if (customStorages == null) {
            readStorages = getMapsReadPaths(context);
        } else {
            // A new set is built so later changes to the caller's set have no effect.
            // GLMapFileStorage entries become path strings, so two entries with the same path
            // collapse into one.
            readStorages = new HashSet<>();
            for (Object storage : customStorages)
                readStorages.add(validateStorageObject(storage, "customStorages"));
        }

        // The probe runs before UpdateMapFiles, so native code is not given a write storage that
        // failed the write test.
        if (!prepareWriteStorage(writeStorageFinal)) {
            Log.e(TAG, "Cannot prepare writable map storage");
            return false;
        }

        // Read storages reach native code as an Object[] mixing String paths and GLMapStorage
        // objects.
        if (applyNative && !UpdateMapFiles(writeStorageFinal, readStorages.toArray()))
            return false;

        GLMapManager.writeStorage = writeStorageFinal;
        GLMapManager.customStorages = readStorages;
        return true;
    }

    /**
     * Document-tree storages are probed only through the storage API. Strings and other
     * GLMapStorage objects are resolved to a filesystem path, created if missing and probed with a
     * temp file. Any exception yields false.
     */
    private static boolean prepareWriteStorage(Object storage) {
        if (storage instanceof GLMapDocumentTreeStorage) {
            return checkWritable((GLMapStorage)storage);
        }

        try {
            String path;
            if (storage instanceof String) {
                path = (String)storage;
            } else {
                path = ((GLMapStorage)storage).getPath();
            }
            if (path == null || path.isEmpty())
                return false;

            File directory = new File(path);
            // The second isDirectory check accepts the case where mkdirs fails because the
            // directory appeared in the meantime.
            if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory())
                return false;

            return checkWritable(directory);
        } catch (Exception ignore) {
            return false;
        }
    }

    /**
     * Creates a probe named with a random UUID so it cannot clash with an existing file, writes
     * one byte, then deletes it. Returns true only if both the write and the delete succeed.
     */
    private static boolean checkWritable(GLMapStorage storage) {
        GLMapStorageFile probe = null;
        boolean writable = false;
        try {
            String name = ".glmap-write-test-" + UUID.randomUUID();
            probe = storage.findFile(name, true);
            if (probe == null)
                return false;
            try (OutputStream output = probe.openOutputStream()) {
                output.write(0);
            }
            writable = true;
        } catch (Exception ignore) {
            writable = false;
        } finally {
            if (probe != null) {
                try {
                    // A failed delete turns a successful write into false, so a leftover probe
                    // counts as not writable.
                    writable &= probe.delete();
                } catch (Exception ignore) {
                    writable = false;
                }
            }
        }
        return writable;
    }

    /**
     * Null throws NullPointerException naming the parameter. A GLMapFileStorage becomes its file's
     * path string, a String or GLMapStorage is returned unchanged, and any other type throws
     * IllegalArgumentException.
     */
    @NonNull
    private static Object validateStorageObject(@Nullable Object storage, @NonNull String parameterName) {
        if (storage == null)
            throw new NullPointerException(parameterName + " must not be null");
        if (storage instanceof GLMapFileStorage)
            return ((GLMapFileStorage)storage).file.getPath();
        if (!(storage instanceof String) && !(storage instanceof GLMapStorage))
            throw new IllegalArgumentException(parameterName + " must be String or GLMapStorage");
        return storage;
    }

    /**
     * The cheap checks (null, not a directory, canWrite false) come first and return false without
     * creating anything; createTempFile picks a unique probe name.
     */
    private static boolean checkWritable(@Nullable File dir) {
        File probe = null;
        boolean writable = false;
        try {
            if (dir == null || !dir.isDirectory() || !dir.canWrite())
                return false;
            probe = File.createTempFile(".glmap-write-test-", ".tmp", dir);
            try (FileOutputStream output = new FileOutputStream(probe)) {
                output.write(0);
            }
            writable = true;
        } catch (Exception ignore) {
            writable = false;
        } finally {
            if (probe != null) {
                try {
                    writable &= probe.delete();
                } catch (SecurityException ignore) {
                    writable = false;
                }
            }
        }
        return writable;
    }

    /**
     * A false result makes Initialize return false before storages are configured.
     */
    private static native boolean UpdateCaches(@NonNull AssetManager assets,
                                               @NonNull String filesDir,
                                               @Nullable ConnectivityManager connectivityManager,
                                               boolean hasRenderer,
                                               @Nullable ProgressCallback progressCallback);

    private static native boolean UpdateMapFiles(@NonNull Object writeStorage,
                                                 Object[] readStorages);

    private static native void SetApiKey(@NonNull String packageName, @NonNull String apiKey);

    /** Update map list */
    public native static void UpdateMapList(@Nullable MapListUpdateCallback callback);

    /** Restore default server or set custom server URL */
    public native static void SetServerList(@Nullable String[] url);

    /** @return current server list */
    public native static @Nullable String[] GetServerList();

    /**
     * Gathers app-specific external directories when storage is mounted read-write or read-only,
     * plus the internal files directory. Null entries for unavailable volumes are skipped, and the
     * set removes duplicate paths.
     */
    @NonNull
    private static Set<Object> getMapsReadPaths(@NonNull Context context) {
        Set<Object> rv = new HashSet<>();

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            File[] dirs = context.getExternalFilesDirs(null);
            if (dirs != null) {
                for (File dir : dirs)
                    if (dir != null)
                        rv.add(dir.getAbsolutePath());
            }
        }
        File dir = context.getFilesDir();
        if (dir != null)
            rv.add(dir.getAbsolutePath());

        return rv;
    }

    /**
     * Looks at external directories only when storage is mounted read-write, and keeps the
     * writable one with the most free space. For example, directories with 2 GB and 5 GB free
     * yield the 5 GB one. If none qualifies, it falls back to the internal files directory.
     */
    @NonNull
    private static File GetDefaultMapsWriteDir(@NonNull Context context) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            File dirMaxFreeSpace = null;
            File[] dirs = context.getExternalFilesDirs(null);
            if (dirs != null) {
                for (File dir : dirs) {
                    // A directory that fails the write probe is never chosen, however much free
                    // space it has.
                    if (checkWritable(dir) && (dirMaxFreeSpace == null || dirMaxFreeSpace.getFreeSpace() < dir.getFreeSpace()))
                        dirMaxFreeSpace = dir;
                }
            }
            if (dirMaxFreeSpace != null)
                return dirMaxFreeSpace;
        }

        return context.getFilesDir();
    }

    @NonNull
    public static GLMapDownloadTask DownloadDataSet(@NonNull GLMapInfo mapInfo, int dataSet) {
        GLMapDownloadTask task = getDownloadTask(mapInfo.getMapID(), dataSet);
        if (task == null) {
            task = new GLMapDownloadTask(mapInfo, dataSet);
            mapDownloadTasks.add(task);
        }
        return task;
    }

    @NonNull
    public static List<GLMapDownloadTask> DownloadDataSets(@NonNull GLMapInfo mapInfo,
                                                           int dataSets) {
        List<GLMapDownloadTask> rv = new ArrayList<>();
        // dataSets is a bitmask in which bit i selects data set i, and only bits below COUNT are
        // read. For example, 0b101 yields tasks for data sets 0 and 2, in that order.
        for (int i = 0; i < GLMapInfo.DataSet.COUNT; ++i) {
            if ((dataSets & (1 << i)) != 0) {
                GLMapDownloadTask task = getDownloadTask(mapInfo.getMapID(), i);
                if (task == null) {
                    task = new GLMapDownloadTask(mapInfo, i);
                    mapDownloadTasks.add(task);
                }
                rv.add(task);
            }
        }
        return rv;
    }

    public native static void DeleteDataSets(@NonNull GLMapInfo mapInfo, int dataSet);

    public native static long DownloadDataSet(int dataSet,
                                              @NonNull String url,
                                              @NonNull GLMapBBox bbox,
                                              @Nullable DownloadCallback callback);

    public native static void CancelDownloadTask(long taskId);

    public static void removeStateListener(@NonNull GLMapManager.StateListener listener) {
        stateListeners.remove(listener);
    }

    /**
     * The contains check stops double registration, which would deliver each event to the listener
     * twice.
     */
    public static void addStateListener(@NonNull GLMapManager.StateListener listener) {
        if (!stateListeners.contains(listener))
            stateListeners.add(listener);
    }

    public static void postOnMain(@NonNull Runnable runnable) {
        mainHandler.post(runnable);
    }

    private static void postFunctionOnMain(long function) {
        // The value is handed to RunFunctionAndDelete on the main thread, not called on the
        // posting thread.
        mainHandler.post(() -> RunFunctionAndDelete(function));
    }

    static void onMapStateChanged(long mapID, int dataSet) {
        // The map is looked up on the main thread when the message is delivered; if GetMapWithID
        // returns null, no listener is called.
        mainHandler.post(() -> {
            GLMapInfo info = GetMapWithID(mapID);
            if (info != null) {
                for (StateListener listener : stateListeners)
                    listener.onStateChanged(info, dataSet);
            }
        });
    }

    static void onDownloadTaskStarted(@NonNull GLMapDownloadTask task) {
        mainHandler.post(() -> {
            for (StateListener listener : stateListeners) {
                // Each listener gets onStartDownloading followed at once by onDownloadProgress, so
                // it sees the starting progress without waiting for the next update.
                listener.onStartDownloading(task);
                listener.onDownloadProgress(task);
            }
        });
    }

    static void onDownloadTaskProgress(@NonNull GLMapDownloadTask task) {
        mainHandler.post(() -> {
            for (StateListener listener : stateListeners)
                listener.onDownloadProgress(task);
        });
    }

    static void onDownloadTaskFinished(@NonNull GLMapDownloadTask task) {
        mainHandler.post(() -> {
            // Removal happens before listeners run, so inside onFinishDownloading getDownloadTask
            // no longer finds this task and DownloadDataSet creates a new one.
            mapDownloadTasks.remove(task);
            for (StateListener listener : stateListeners)
                listener.onFinishDownloading(task);
        });
    }

    @NonNull
    public static List<GLMapDownloadTask> getMapDownloadTasks() {
        return mapDownloadTasksView;
    }

    @Nullable
    public static List<GLMapDownloadTask> getDownloadTasks(long mapID, int dataSets) {
        ArrayList<GLMapDownloadTask> rv = null;
        for (GLMapDownloadTask task : mapDownloadTasks) {
            if (task.map.getMapID() == mapID && ((dataSets & (1 << task.dataSet)) != 0)) {
                if (rv == null)
                    rv = new ArrayList<>();
                rv.add(task);
            }
        }
        return rv;
    }

    @Nullable
    public static GLMapDownloadTask getDownloadTask(long mapID, int dataSet) {
        for (GLMapDownloadTask task : mapDownloadTasks) {
            if (task.map.getMapID() == mapID && dataSet == task.dataSet) {
                return task;
            }
        }
        return null;
    }

    public native static void StopDownloadingAll(long mapID);

    public native static @NonNull GLMapInfo[] GetChildMaps();

    public native static @NonNull GLMapInfo[] GetMaps();

    /** @return map object by map ID */
    public native static @Nullable GLMapInfo GetMapWithID(long mapID);

    public native static boolean AddDataSet(int dataSet,
                                            @Nullable GLMapBBox bbox,
                                            @NonNull String path,
                                            @Nullable AssetManager assets,
                                            @Nullable ProgressCallback progressCallback);

    public native static void RemoveDataSet(int dataSet, @NonNull String path);

    public native static @Nullable GLMapInfo[] MapsAtPoint(@NonNull MapPoint point);

    public native static @NonNull GLMapInfo FindNearestMap(@NonNull GLMapInfo[] maps,
                                                          @NonNull MapPoint point);

    public native static void SortMaps(@NonNull GLMapInfo[] maps, @NonNull MapPoint point);

    public native static void SetTileDownloadingAllowed(boolean allowed);

    public native static boolean GetTileDownloadingAllowed();

    public native static void SetTileRefreshInterval(long interval);

    public native static long GetTileRefreshInterval();

    public native static long GetVectorTileCacheSize();

    public native static void DropVectorTileCache();

    public native static long GetElevationCacheSize();

    public native static void DropElevationCache();

    public native static long[] VectorTilesAtBBox(@NonNull GLMapBBox bbox);

    public native static long[] NotCachedVectorTilesAtBBox(@NonNull GLMapBBox bbox);

    @Deprecated
    public native static void CacheTiles(@NonNull long[] tileIds,
                                         @Nullable TileDownloadProgress progress);

    public native static int GetDownloadedMapsCount();

    public native static long GetMapListTimestamp();

    public native static float ElevationAtPoint(@FloatRange(from = -90, to = 90) double latitude,
                                                @FloatRange(from = -180, to = 180) double longitude);

    public native static void ElevationAtPointAsync(@FloatRange(from = -90, to = 90) double latitude,
                                                    @FloatRange(from = -180, to = 180) double longitude,
                                                    @NonNull ElevationCallback callback);

    private native static void RunFunctionAndDelete(long function);

    public interface TileDownloadProgress {
        boolean onSuccess(long tileId);
        boolean onError(long tileId, @NonNull GLMapError error);
    }

    /**
     * Every callback is delivered on the main thread through mainHandler.
     */
    public interface StateListener {
        void onStartDownloading(@NonNull GLMapDownloadTask task);
        void onDownloadProgress(@NonNull GLMapDownloadTask task);
        void onFinishDownloading(@NonNull GLMapDownloadTask task);
        void onStateChanged(GLMapInfo info, int dataSet);
    }

    public interface DownloadCallback {
        void onProgress(long size, long downloadedSize, double speed);
        void onFinished(@Nullable GLMapError error);
    }

    public interface MapListUpdateCallback {
        void onFinished(boolean result, @Nullable GLMapError error);
    }

    public interface ElevationCallback {
        void onFinished(float elevation);
    }

    /** Download or update progress calculated as fraction */
    public interface ProgressCallback {
        void progress(double value);
    }
}
