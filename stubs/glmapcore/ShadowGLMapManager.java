// Stand-in for the native map core (glmapcore), which cannot be had here: the offline maps
// manager's engine side (map list, storages, downloads, tile cache and elevation).
package glmapcore;

import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.system.OsConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import globus.glmap.GLMapBBox;
import globus.glmap.GLMapDownloadTask;
import globus.glmap.GLMapError;
import globus.glmap.GLMapFileStorage;
import globus.glmap.GLMapInfo;
import globus.glmap.GLMapManager;
import globus.glmap.GLMapStorage;
import globus.glmap.GLMapStorageFile;
import globus.glmap.MapPoint;
import glmapcore.ShadowGLMapDownloadTask.Download;
import glmapcore.ShadowGLMapInfo.MapState;

@Implements(value = GLMapManager.class, isInAndroidSdk = false)
public class ShadowGLMapManager {
    private static final int TILE_ZOOM = 12;

    public static volatile String packageName;
    public static volatile String apiKey;
    /** The write storage and read storages last handed on: a String path or a GLMapStorage. */
    public static volatile Object writeStorage;
    public static volatile Object[] readStorages;
    private static volatile File cacheDir;
    private static volatile String[] servers;
    private static volatile List<MapState> roots = new ArrayList<>();
    private static volatile List<MapState> all = new ArrayList<>();
    private static volatile long timestamp;
    /** Custom data sets: path to data set index. */
    private static final Map<String, Integer> customDataSets = new ConcurrentHashMap<>();
    private static volatile boolean tileDownloadingAllowed = true;
    private static volatile long tileRefreshInterval;
    private static final Map<String, Long> elevationCache = new ConcurrentHashMap<>();

    static GLMapStorage storage(Object storage) {
        return storage instanceof String path ? new GLMapFileStorage(new File(path)) : (GLMapStorage) storage;
    }

    static GLMapStorage writeStorage() {
        return storage(writeStorage);
    }

    /** A file in the write storage or a read storage, or null. */
    static GLMapStorageFile findStored(String name) {
        List<Object> storages = new ArrayList<>(Arrays.asList(readStorages));
        storages.add(0, writeStorage);
        for (Object storage : storages) {
            GLMapStorageFile file = storage(storage).findFile(name, false);
            if (file != null)
                return file;
        }
        return null;
    }

    static String server() {
        return (servers != null ? servers : new String[]{Server.defaultUrl()})[0];
    }

    static void stateChanged(long mapID, int dataSet) {
        ReflectionHelpers.callStaticMethod(GLMapManager.class, "onMapStateChanged",
                ClassParameter.from(long.class, mapID), ClassParameter.from(int.class, dataSet));
    }

    private static void refreshStates() {
        for (MapState map : all)
            for (int i = 0; i < GLMapInfo.DataSet.COUNT; ++i)
                if (map.states[i] != GLMapInfo.State.IN_PROGRESS)
                    map.states[i] = map.stored(i) != null ? GLMapInfo.State.DOWNLOADED : GLMapInfo.State.NOT_DOWNLOADED;
    }

    @Implementation
    protected static boolean UpdateCaches(AssetManager assets, String filesDir, ConnectivityManager connectivityManager,
                                          boolean hasRenderer, GLMapManager.ProgressCallback progressCallback) {
        cacheDir = new File(filesDir, "glmap-cache");
        cacheDir.mkdirs();
        if (progressCallback != null)
            progressCallback.progress(1);
        return cacheDir.isDirectory();
    }

    @Implementation
    protected static boolean UpdateMapFiles(Object writeStorage, Object[] readStorages) {
        ShadowGLMapManager.writeStorage = writeStorage;
        ShadowGLMapManager.readStorages = readStorages.clone();
        refreshStates();
        return true;
    }

    @Implementation
    protected static void SetApiKey(String packageName, String apiKey) {
        ShadowGLMapManager.packageName = packageName;
        ShadowGLMapManager.apiKey = apiKey;
    }

    @Implementation
    protected static void UpdateMapList(GLMapManager.MapListUpdateCallback callback) {
        String url = server() + "/maps.json";
        Handles.worker.execute(() -> {
            GLMapError error = null;
            try {
                JSONArray array = new JSONArray(new String(Server.fetch(url), StandardCharsets.UTF_8));
                List<MapState> newRoots = new ArrayList<>(), newAll = new ArrayList<>();
                for (int i = 0; i < array.length(); ++i)
                    newRoots.add(new MapState(array.getJSONObject(i), null, newAll));
                roots = newRoots;
                all = newAll;
                timestamp = System.currentTimeMillis() / 1000;
                refreshStates();
            } catch (IOException e) {
                error = Server.errorOf(e);
            } catch (JSONException e) {
                error = Handles.systemError(OsConstants.EILSEQ, e.getMessage());
            }
            GLMapError result = error;
            if (callback != null)
                GLMapManager.postOnMain(() -> callback.onFinished(result == null, result));
        });
    }

    @Implementation
    protected static void SetServerList(String[] url) {
        servers = url != null ? url.clone() : null;
    }

    @Implementation
    protected static String[] GetServerList() {
        return servers != null ? servers.clone() : new String[]{Server.defaultUrl()};
    }

    @Implementation
    protected static void StopDownloadingAll(long mapID) {
        for (GLMapDownloadTask task : GLMapManager.getMapDownloadTasks())
            if (task.map.getMapID() == mapID)
                CancelDownloadTask(ReflectionHelpers.getField(task, "taskID"));
    }

    @Implementation
    protected static GLMapInfo[] GetChildMaps() {
        List<MapState> rv = new ArrayList<>();
        for (MapState map : all)
            if (map.children.isEmpty())
                rv.add(map);
        return ShadowGLMapInfo.infos(rv);
    }

    @Implementation
    protected static GLMapInfo[] GetMaps() {
        return ShadowGLMapInfo.infos(roots);
    }

    @Implementation
    protected static GLMapInfo GetMapWithID(long mapID) {
        for (MapState map : all)
            if (map.id() == mapID)
                return ShadowGLMapInfo.info(map);
        return null;
    }

    /**
     * Only checks that the file exists. Its data is never read and the bbox is ignored, where the
     * library loads the data set.
     */
    @Implementation
    protected static boolean AddDataSet(int dataSet, GLMapBBox bbox, String path, AssetManager assets,
                                        GLMapManager.ProgressCallback progressCallback) {
        boolean exists = new File(path).isFile();
        if (!exists && assets != null) {
            try (InputStream ignore = assets.open(path)) {
                exists = true;
            } catch (IOException ignore) {
            }
        }
        if (!exists)
            return false;
        customDataSets.put(path, dataSet);
        if (progressCallback != null)
            progressCallback.progress(1);
        return true;
    }

    @Implementation
    protected static void RemoveDataSet(int dataSet, String path) {
        customDataSets.remove(path, dataSet);
    }

    /**
     * Tests each map's bbox only, not the map's borders as the library does.
     */
    @Implementation
    protected static GLMapInfo[] MapsAtPoint(MapPoint point) {
        List<MapState> rv = new ArrayList<>();
        for (MapState map : all)
            if (map.contains(point))
                rv.add(map);
        return ShadowGLMapInfo.infos(rv);
    }

    @Implementation
    protected static GLMapInfo FindNearestMap(GLMapInfo[] maps, MapPoint point) {
        GLMapInfo[] sorted = maps.clone();
        SortMaps(sorted, point);
        return sorted.length > 0 ? sorted[0] : null;
    }

    @Implementation
    protected static void SortMaps(GLMapInfo[] maps, MapPoint point) {
        Arrays.sort(maps, Comparator.comparingDouble(map -> map.distanceToMapBorders(point)));
    }

    @Implementation
    protected static void DeleteDataSets(GLMapInfo info, int dataSets) {
        MapState map = Handles.of(info);
        for (int i = 0; i < GLMapInfo.DataSet.COUNT; ++i) {
            if ((dataSets & (1 << i)) == 0)
                continue;
            for (GLMapStorageFile file; (file = map.stored(i)) != null && file.delete(); ) {
            }
            map.states[i] = GLMapInfo.State.NOT_DOWNLOADED;
            stateChanged(map.id(), i);
        }
    }

    @Implementation
    protected static long DownloadDataSet(int dataSet, String url, GLMapBBox bbox, GLMapManager.DownloadCallback callback) {
        return new Download(url, url.substring(url.lastIndexOf('/') + 1)) {
            @Override
            void progress(long total, long downloaded, float speed) {
                if (callback != null)
                    callback.onProgress(total, downloaded, speed);
            }

            @Override
            void finish(GLMapError error) {
                if (callback != null)
                    callback.onFinished(error);
            }
        }.start();
    }

    @Implementation
    protected static void CancelDownloadTask(long taskId) {
        Download download = Handles.get(taskId);
        if (download != null)
            download.cancel();
    }

    @Implementation
    protected static void SetTileDownloadingAllowed(boolean allowed) {
        tileDownloadingAllowed = allowed;
    }

    @Implementation
    protected static boolean GetTileDownloadingAllowed() {
        return tileDownloadingAllowed;
    }

    @Implementation
    protected static void SetTileRefreshInterval(long interval) {
        tileRefreshInterval = interval;
    }

    @Implementation
    protected static long GetTileRefreshInterval() {
        return tileRefreshInterval;
    }

    private static File tile(long id) {
        File dir = new File(cacheDir, "tiles");
        dir.mkdirs();
        return new File(dir, Long.toString(id));
    }

    private static File[] cachedTiles() {
        File[] files = new File(cacheDir, "tiles").listFiles();
        return files != null ? files : new File[0];
    }

    @Implementation
    protected static long GetVectorTileCacheSize() {
        return Arrays.stream(cachedTiles()).mapToLong(File::length).sum();
    }

    @Implementation
    protected static void DropVectorTileCache() {
        for (File file : cachedTiles())
            file.delete();
    }

    @Implementation
    protected static long GetElevationCacheSize() {
        long rv = 0;
        for (long size : elevationCache.values())
            rv += size;
        return rv;
    }

    @Implementation
    protected static void DropElevationCache() {
        elevationCache.clear();
    }

    /** Ids (zoom << 48 | x << 24 | y) of the zoom-12 tiles that cover the box. */
    @Implementation
    protected static long[] VectorTilesAtBBox(GLMapBBox bbox) {
        double tileSize = (double) MapPoint.Max / (1 << TILE_ZOOM);
        long x0 = (long) (bbox.origin_x / tileSize), x1 = (long) ((bbox.origin_x + bbox.size_x) / tileSize);
        long y0 = (long) (bbox.origin_y / tileSize), y1 = (long) ((bbox.origin_y + bbox.size_y) / tileSize);
        List<Long> rv = new ArrayList<>();
        for (long x = x0; x <= x1; ++x)
            for (long y = y0; y <= y1; ++y)
                rv.add(((long) TILE_ZOOM << 48) | (x << 24) | y);
        return rv.stream().mapToLong(Long::longValue).toArray();
    }

    @Implementation
    protected static long[] NotCachedVectorTilesAtBBox(GLMapBBox bbox) {
        return Arrays.stream(VectorTilesAtBBox(bbox)).filter(id -> !tile(id).isFile()).toArray();
    }

    @Implementation
    protected static void CacheTiles(long[] tileIds, GLMapManager.TileDownloadProgress progress) {
        Handles.worker.execute(() -> {
            for (long id : tileIds) {
                boolean next;
                if (!tileDownloadingAllowed) {
                    next = progress == null || progress.onError(id,
                            Handles.systemError(OsConstants.EPERM, "Tile downloading is not allowed"));
                } else {
                    // Writes the tile id as the file's content instead of tile data fetched from
                    // the tile server, as the library does.
                    try (OutputStream out = new FileOutputStream(tile(id))) {
                        out.write(Long.toString(id).getBytes(StandardCharsets.UTF_8));
                        next = progress == null || progress.onSuccess(id);
                    } catch (IOException e) {
                        next = progress == null || progress.onError(id, Server.errorOf(e));
                    }
                }
                if (!next)
                    break;
            }
        });
    }

    @Implementation
    protected static int GetDownloadedMapsCount() {
        int rv = 0;
        for (MapState map : all)
            if (Arrays.stream(map.states).anyMatch(state -> state == GLMapInfo.State.DOWNLOADED))
                ++rv;
        return rv;
    }

    @Implementation
    protected static long GetMapListTimestamp() {
        return timestamp;
    }

    @Implementation
    protected static float ElevationAtPoint(double latitude, double longitude) {
        MapPoint point = MapPoint.CreateFromGeoCoordinates(latitude, longitude);
        int elevation = GLMapInfo.DataSet.ELEVATION;
        for (MapState map : all) {
            if (map.states[elevation] != GLMapInfo.State.DOWNLOADED || !map.contains(point))
                continue;
            GLMapStorageFile file = map.stored(elevation);
            if (file == null)
                continue;
            // Reads the whole file as one decimal number in text, so every point in the map's bbox
            // gets the same height. The library reads elevation from the data set's terrain data.
            try (InputStream in = file.openInputStream()) {
                byte[] data = Server.read(in);
                elevationCache.put(file.getName(), (long) data.length);
                return Float.parseFloat(new String(data, StandardCharsets.UTF_8).trim());
            } catch (IOException | NumberFormatException ignore) {
            }
        }
        return Float.NaN;
    }

    @Implementation
    protected static void ElevationAtPointAsync(double latitude, double longitude, GLMapManager.ElevationCallback callback) {
        Handles.worker.execute(() -> {
            float elevation = ElevationAtPoint(latitude, longitude);
            long function = Handles.put((Runnable) () -> callback.onFinished(elevation));
            ReflectionHelpers.callStaticMethod(GLMapManager.class, "postFunctionOnMain", ClassParameter.from(long.class, function));
        });
    }

    @Implementation
    protected static void RunFunctionAndDelete(long function) {
        Runnable runnable = Handles.get(function);
        Handles.remove(function);
        runnable.run();
    }
}
