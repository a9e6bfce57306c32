/*
 * Tests three groups of GLMapManager features against the test host. The first is custom data
 * sets, added from a local file or fetched by URL with progress, error and cancellation. The
 * second is vector tile caching for a bounding box, with downloading first blocked and then
 * allowed. The third is elevation lookups, synchronous and asynchronous, before and after an
 * elevation data set is downloaded. Each asynchronous result is written by a callback into a
 * one-element array or list, and TestHost.waitFor runs until it appears.
 */
package globus.glmap;

import static org.junit.Assert.*;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class CachesAndElevationTest {
    @Test
    public void customDataSets() throws Exception {
        File maps = TestHost.start();
        File source = File.createTempFile("custom", ".vm");
        Files.write(source.toPath(), new byte[]{1, 2, 3, 4});
        GLMapBBox bbox = new GLMapBBox(0, 0, 100, 100);
        // A readable local path registers. The same call with a name absent from the assets must
        // return false rather than throw.
        assertTrue(GLMapManager.AddDataSet(GLMapInfo.DataSet.MAP, bbox, source.getPath(), null, null));
        assertFalse(GLMapManager.AddDataSet(GLMapInfo.DataSet.MAP, bbox, "missing.vm", TestHost.context().getAssets(), null));
        GLMapManager.RemoveDataSet(GLMapInfo.DataSet.MAP, source.getPath());

        List<Long> sizes = new ArrayList<>();
        GLMapError[] result = {null};
        boolean[] done = {false};
        GLMapManager.DownloadCallback callback = new GLMapManager.DownloadCallback() {
            public void onProgress(long size, long downloadedSize, double speed) {
                sizes.add(downloadedSize);
            }

            public void onFinished(GLMapError error) {
                result[0] = error;
                done[0] = true;
            }
        };
        // Downloading from the source file's own file: URI lets the test check exact bytes: one
        // progress step of 4, and a 4-byte copy named after the source in the maps folder.
        GLMapManager.DownloadDataSet(GLMapInfo.DataSet.MAP, source.toURI().toString(), bbox, callback);
        TestHost.waitFor(() -> done[0]);
        assertNull(result[0]);
        assertEquals(List.of(4L), sizes);
        assertEquals(4, new File(maps, source.getName()).length());

        done[0] = false;
        // The appended suffix makes the URI point at no file, which the download reports as HTTP
        // 404.
        GLMapManager.DownloadDataSet(GLMapInfo.DataSet.MAP, source.toURI() + ".missing", bbox, callback);
        TestHost.waitFor(() -> done[0]);
        assertTrue(result[0].isHTTPError(404));

        done[0] = false;
        // The latch from holdEngine is released only after CancelDownloadTask has run on the new
        // task, and the test then expects onFinished to report a cancellation.
        CountDownLatch hold = TestHost.holdEngine();
        GLMapManager.CancelDownloadTask(GLMapManager.DownloadDataSet(GLMapInfo.DataSet.MAP, source.toURI().toString(), bbox, callback));
        hold.countDown();
        TestHost.waitFor(() -> done[0]);
        assertTrue(result[0].isCancelled());
    }

    @Test
    public void tileCache() {
        TestHost.start();
        GLMapManager.DropVectorTileCache();
        GLMapBBox bbox = new GLMapBBox();
        // Two nearby corners give a box covering exactly two vector tiles. Right after
        // DropVectorTileCache none of them is cached, so both tile lists match.
        bbox.addPoint(MapPoint.CreateFromGeoCoordinates(52.52, 13.40));
        bbox.addPoint(MapPoint.CreateFromGeoCoordinates(52.50, 13.45));
        long[] tiles = GLMapManager.VectorTilesAtBBox(bbox);
        assertEquals(2, tiles.length);
        assertArrayEquals(tiles, GLMapManager.NotCachedVectorTilesAtBBox(bbox));

        List<Long> cached = new ArrayList<>(), failed = new ArrayList<>();
        GLMapManager.TileDownloadProgress progress = new GLMapManager.TileDownloadProgress() {
            // Both callbacks return the result of List.add, which is always true for an ArrayList.
            public boolean onSuccess(long tileId) {
                return cached.add(tileId);
            }

            public boolean onError(long tileId, GLMapError error) {
                return failed.add(tileId);
            }
        };
        // With downloading disallowed, every tile must come back through onError. The test waits
        // for both failures before allowing downloads and retrying the same tiles.
        GLMapManager.SetTileDownloadingAllowed(false);
        GLMapManager.CacheTiles(tiles, progress);
        TestHost.waitFor(() -> failed.size() == 2);
        GLMapManager.SetTileDownloadingAllowed(true);
        GLMapManager.CacheTiles(tiles, progress);
        TestHost.waitFor(() -> cached.size() == 2);
        // After a successful pass no tile is left uncached and the cache has a positive size;
        // dropping it brings the size back to 0.
        assertEquals(0, GLMapManager.NotCachedVectorTilesAtBBox(bbox).length);
        assertTrue(GLMapManager.GetVectorTileCacheSize() > 0);
        GLMapManager.DropVectorTileCache();
        assertEquals(0, GLMapManager.GetVectorTileCacheSize());

        // The refresh interval is a plain set-then-get round trip.
        GLMapManager.SetTileRefreshInterval(3600);
        assertEquals(3600, GLMapManager.GetTileRefreshInterval());
    }

    @Test
    public void elevationOfDownloadedMapsOnTheMainThread() {
        TestHost.start();
        TestHost.mapList();
        GLMapInfo berlin = GLMapManager.GetMapWithID(101);
        // Before any elevation data is downloaded, the lookup yields NaN rather than a number.
        assertTrue(Float.isNaN(GLMapManager.ElevationAtPoint(52.52, 13.4)));
        GLMapManager.DownloadDataSet(berlin, GLMapInfo.DataSet.ELEVATION);
        // The download is over once the manager's task list is empty.
        TestHost.waitFor(() -> GLMapManager.getMapDownloadTasks().isEmpty());

        // Compared exactly (delta 0) with the host's elevation value; a point away from this map
        // still yields NaN.
        assertEquals(34, GLMapManager.ElevationAtPoint(52.52, 13.4), 0);
        assertTrue(Float.isNaN(GLMapManager.ElevationAtPoint(48.1, 11.6)));

        float[] elevation = {0};
        Thread[] thread = {null};
        // Records both the value and the thread it ran on, so the test can require the main
        // looper's thread.
        GLMapManager.ElevationAtPointAsync(52.52, 13.4, value -> {
            elevation[0] = value;
            thread[0] = Thread.currentThread();
        });
        TestHost.waitFor(() -> thread[0] != null);
        assertEquals(34, elevation[0], 0);
        assertSame(Looper.getMainLooper().getThread(), thread[0]);
        GLMapManager.DeleteDataSets(berlin, GLMapInfo.DataSetMask.ELEVATION);

        Thread[] posted = {null};
        // postOnMain is checked the same way: the runnable must execute on the main looper's
        // thread.
        GLMapManager.postOnMain(() -> posted[0] = Thread.currentThread());
        TestHost.waitFor(() -> posted[0] != null);
        assertSame(Looper.getMainLooper().getThread(), posted[0]);
    }
}
