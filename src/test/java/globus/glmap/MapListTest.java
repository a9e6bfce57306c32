/*
 * Checks the map list that the manager loads from its default server. It covers top-level and
 * child maps, parent links, which maps cover a point, sorting by distance, localized names, sizes,
 * and per-data-set state bytes that serialize and restore. A second test makes an empty temporary
 * folder the only server and expects the update to fail with HTTP 404. Each test calls
 * TestHost.start first, then blocks in TestHost.waitFor, which idles the main looper until the
 * callback has fired.
 */
package globus.glmap;

import static org.junit.Assert.*;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MapListTest {
    /**
     * Reduces maps to their IDs in array order, so whole lists can be compared with
     * assertArrayEquals.
     */
    private static long[] ids(GLMapInfo[] maps) {
        return Arrays.stream(maps).mapToLong(GLMapInfo::getMapID).toArray();
    }

    @Test
    public void mapListFromTheServer() {
        TestHost.start();
        // Passing null selects the default server, as TestHost.mapList also does.
        GLMapManager.SetServerList(null);
        // A one-element array lets the lambda write back; it holds the callback's thread, or stays
        // null on failure so that waitFor times out.
        Thread[] thread = {null};
        GLMapManager.UpdateMapList((result, error) -> thread[0] = result ? Thread.currentThread() : null);
        TestHost.waitFor(() -> thread[0] != null);
        // The callback must arrive on the main looper's thread, which waitFor drives by idling it.
        assertSame(Looper.getMainLooper().getThread(), thread[0]);
        assertTrue(GLMapManager.GetMapListTimestamp() > 0);

        // GetMaps gives the top level (Germany 100, France 200), while GetChildMaps lists
        // Germany's regions 101 and 102 in its place.
        assertArrayEquals(new long[]{GLMapInfo.WorldMapID, 100, 200}, ids(GLMapManager.GetMaps()));
        assertArrayEquals(new long[]{GLMapInfo.WorldMapID, 101, 102, 200}, ids(GLMapManager.GetChildMaps()));
        GLMapInfo germany = GLMapManager.GetMapWithID(100), berlin = GLMapManager.GetMapWithID(101);
        GLMapInfo bavaria = GLMapManager.GetMapWithID(102), france = GLMapManager.GetMapWithID(200);
        assertNull(GLMapManager.GetMapWithID(7));
        assertTrue(germany.isCollection() && germany.hasChild(101) && !germany.hasChild(200));
        assertArrayEquals(new long[]{101, 102}, ids(germany.getMaps()));
        assertEquals(germany, berlin.getParent());

        MapPoint inBerlin = MapPoint.CreateFromGeoCoordinates(52.52, 13.4);
        // A point in Berlin lies in the world map, in Germany and in Berlin, but not in Bavaria.
        assertArrayEquals(new long[]{GLMapInfo.WorldMapID, 100, 101}, ids(GLMapManager.MapsAtPoint(inBerlin)));
        assertEquals(bavaria, GLMapManager.FindNearestMap(new GLMapInfo[]{france, bavaria}, inBerlin));
        GLMapInfo[] sorted = {france, bavaria, berlin};
        GLMapManager.SortMaps(sorted, inBerlin);
        assertArrayEquals(new long[]{101, 102, 200}, ids(sorted));

        GLMapLocaleSettings english = new GLMapLocaleSettings(new String[]{"en", "native"}, 0);
        assertEquals("Germany", germany.getLocalizedName(english));
        assertEquals("Берлин", berlin.getLocalizedName(new GLMapLocaleSettings(new String[]{"ru", "native"}, 0)));

        assertEquals(16, berlin.getSizeOnServer(GLMapInfo.DataSet.MAP));
        assertEquals(0, france.getSizeOnDisk(GLMapInfo.DataSet.MAP));
        // hasState takes a bit mask with one bit per State value, so a not-downloaded France
        // matches this NOT_DOWNLOADED or REMOVED mask.
        assertTrue(france.hasState((1 << GLMapInfo.State.NOT_DOWNLOADED) | (1 << GLMapInfo.State.REMOVED), 0));
        // Snapshot of the states of all data sets, restored below so that France reads as not
        // downloaded again.
        byte[] saved = france.serializeState(GLMapInfo.DataSetMask.ALL);
        // A one-byte buffer under the NAVIGATION mask sets only that data set's state.
        assertTrue(france.deserializeState(GLMapInfo.DataSetMask.NAVIGATION, new byte[]{GLMapInfo.State.NEED_UPDATE}, null));
        assertEquals(GLMapInfo.State.NEED_UPDATE, france.getState(GLMapInfo.DataSet.NAVIGATION));
        assertEquals(GLMapInfo.DataSetMask.NAVIGATION, france.dataSetsWithState(GLMapInfo.State.NEED_UPDATE));
        assertTrue(france.deserializeState(GLMapInfo.DataSetMask.ALL, saved, null));
        assertEquals(GLMapInfo.State.NOT_DOWNLOADED, france.getState(GLMapInfo.DataSet.NAVIGATION));
        assertTrue(france.getPolygons().getBBox().distance(MapPoint.CreateFromGeoCoordinates(46.6, 2.4)) == 0);
    }

    @Test
    public void serverWithoutMapList() throws Exception {
        TestHost.start();
        // An empty folder as the server URL has no map list, so the update fails with 404.
        String empty = Files.createTempDirectory("server").toUri().toString();
        GLMapManager.SetServerList(new String[]{empty});
        assertArrayEquals(new String[]{empty}, GLMapManager.GetServerList());
        GLMapError[] failure = {null};
        // Stores the error only on failure; a success leaves it null and waitFor times out.
        GLMapManager.UpdateMapList((result, error) -> failure[0] = result ? null : error);
        TestHost.waitFor(() -> failure[0] != null);
        assertTrue(failure[0].isHTTPError(404));
        GLMapManager.SetServerList(null);
    }
}
