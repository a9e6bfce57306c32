/*
 * Drives data-set downloads through GLMapManager with a recording StateListener. It checks event
 * order, task bookkeeping, files on disk and data-set states. The latch from TestHost.holdEngine
 * is counted down only after the test has queued, inspected or cancelled tasks. The scenario
 * covers one full download and a multi-set request where one set fails. It then cancels and stops
 * downloads on a second map, and finally deletes data with and without the listener registered.
 */
package globus.glmap;

import static org.junit.Assert.*;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /** What a listener is told, each on the main thread. */
    static final class Listener implements GLMapManager.StateListener {
        /**
         * Every callback as a text line, in the order received; the waits below match on these
         * strings.
         */
        final List<String> events = new ArrayList<>();
        /**
         * Tasks seen finishing, so the test can match them by identity.
         */
        final List<GLMapDownloadTask> finished = new ArrayList<>();

        private void told(String event) {
            // Fails the test if any callback arrives on a thread other than the main looper's.
            assertSame(Looper.getMainLooper().getThread(), Thread.currentThread());
            events.add(event);
        }

        public void onStartDownloading(GLMapDownloadTask task) {
            told("start " + task.dataSet);
        }

        public void onDownloadProgress(GLMapDownloadTask task) {
            told("progress " + task.dataSet);
        }

        public void onFinishDownloading(GLMapDownloadTask task) {
            told("finish " + task.dataSet);
            // By the time onFinishDownloading runs, the task must already be gone from the
            // manager's task list.
            assertFalse(GLMapManager.getMapDownloadTasks().contains(task));
            finished.add(task);
        }

        public void onStateChanged(GLMapInfo info, int dataSet) {
            // Writes map ID, data set and state as numbers.
            told("state " + info.getMapID() + " " + dataSet + " " + info.getState(dataSet));
        }
    }

    @Test
    public void downloadsWithListenerCancelAndStop() {
        File maps = TestHost.start();
        TestHost.mapList();
        GLMapInfo berlin = GLMapManager.GetMapWithID(101);
        // Starts map 101 with no data. Idling the looper delivers the resulting callbacks before
        // the listener is added, so they are not recorded.
        GLMapManager.DeleteDataSets(berlin, GLMapInfo.DataSetMask.ALL);
        ShadowLooper.idleMainLooper();
        Listener listener = new Listener();
        GLMapManager.addStateListener(listener);

        CountDownLatch hold = TestHost.holdEngine();
        GLMapDownloadTask map = GLMapManager.DownloadDataSet(berlin, GLMapInfo.DataSet.MAP);
        // A second request for the same map and set returns the running task, not a new one.
        assertSame(map, GLMapManager.DownloadDataSet(berlin, GLMapInfo.DataSet.MAP));
        assertSame(map, GLMapManager.getDownloadTask(101, GLMapInfo.DataSet.MAP));
        assertEquals(GLMapInfo.State.IN_PROGRESS, berlin.getState(GLMapInfo.DataSet.MAP));
        hold.countDown();
        TestHost.waitFor(() -> listener.events.contains("state 101 0 2"));
        // One full download yields start, two progress events, finish, then one state change, in
        // that order.
        assertEquals(List.of("start 0", "progress 0", "progress 0", "finish 0", "state 101 0 2"), listener.events);
        assertNull(map.error);
        assertTrue(new File(maps, "berlin.vm").isFile());
        assertEquals(GLMapInfo.State.DOWNLOADED, berlin.getState(GLMapInfo.DataSet.MAP));
        assertEquals(16, berlin.getSizeOnDisk(GLMapInfo.DataSet.MAP));
        assertEquals(1, GLMapManager.GetDownloadedMapsCount());

        // Bits 0 to 2 only: the map is there already, navigation's file is missing on the server.
        List<GLMapDownloadTask> tasks = GLMapManager.DownloadDataSets(berlin, 0b1110);
        // The returned list equals the manager's own list of tasks for the map.
        assertEquals(tasks, GLMapManager.getDownloadTasks(101, GLMapInfo.DataSetMask.ALL));
        TestHost.waitFor(() -> listener.events.contains("state 101 2 2"));
        // The first task is navigation and the second elevation. A 404 leaves navigation cancelled
        // and not downloaded while elevation still completes. Afterwards the map has no task list
        // at all: null, not empty.
        GLMapDownloadTask navigation = tasks.get(0), elevation = tasks.get(1);
        assertTrue(navigation.error.isHTTPError(404));
        assertTrue(navigation.cancelled);
        assertEquals(GLMapInfo.State.NOT_DOWNLOADED, berlin.getState(GLMapInfo.DataSet.NAVIGATION));
        assertEquals(GLMapInfo.State.DOWNLOADED, berlin.getState(GLMapInfo.DataSet.ELEVATION));
        assertNull(GLMapManager.getDownloadTasks(101, GLMapInfo.DataSetMask.ALL));

        GLMapInfo bavaria = GLMapManager.GetMapWithID(102);
        hold = TestHost.holdEngine();
        GLMapDownloadTask cancelled = GLMapManager.DownloadDataSet(bavaria, GLMapInfo.DataSet.MAP);
        GLMapDownloadTask stopped = GLMapManager.DownloadDataSet(bavaria, GLMapInfo.DataSet.ELEVATION);
        // One task is cancelled directly and the other by StopDownloadingAll for map 102. Both
        // must finish with a cancellation error, and no map file is left behind.
        cancelled.cancel();
        GLMapManager.StopDownloadingAll(102);
        hold.countDown();
        TestHost.waitFor(() -> listener.finished.containsAll(List.of(cancelled, stopped)));
        assertTrue(cancelled.error.isCancelled() && stopped.error.isCancelled());
        assertEquals(GLMapInfo.State.NOT_DOWNLOADED, bavaria.getState(GLMapInfo.DataSet.MAP));
        assertFalse(new File(maps, "bavaria.vm").exists());

        listener.events.clear();
        // Deleting the map data reports exactly one state change.
        GLMapManager.DeleteDataSets(berlin, GLMapInfo.DataSetMask.MAP);
        TestHost.waitFor(() -> !listener.events.isEmpty());
        assertEquals(List.of("state 101 0 1"), listener.events);
        assertFalse(new File(maps, "berlin.vm").exists());
        // After removeStateListener, a further deletion adds no event.
        GLMapManager.removeStateListener(listener);
        GLMapManager.DeleteDataSets(berlin, GLMapInfo.DataSetMask.ELEVATION);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("state 101 0 1"), listener.events);
    }
}
