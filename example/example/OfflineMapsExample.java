/*
 * Walks through an app's offline-map workflow on a Robolectric-hosted Android application. It
 * initializes the manager with a key and points its storage at a folder under the app's files
 * directory. It then fetches the map list, prints the top-level maps, downloads one map's MAP data
 * set and lists the files in that folder. Each asynchronous step sets a flag in a one-element
 * array from its callback, and loopUntil pumps the main looper until that flag flips, so callbacks
 * posted to the main thread actually run. SetStorages comes before the download so the final
 * listing of that folder shows what was fetched.
 */
package example;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.function.BooleanSupplier;

import globus.glmap.GLMapDownloadTask;
import globus.glmap.GLMapFileStorage;
import globus.glmap.GLMapInfo;
import globus.glmap.GLMapLocaleSettings;
import globus.glmap.GLMapManager;
import globus.glmap.GLMapStorageFile;

/** What an app does with offline maps, run with Robolectric as the Android host. Not a test. */
@RunWith(RobolectricTestRunner.class)
public class OfflineMapsExample {
    /** An app's main loop: runs what the library posts to the main thread until done. */
    private static void loopUntil(BooleanSupplier done) throws InterruptedException {
        // Polls rather than blocks: each pass drains what is already queued on the main looper,
        // then sleeps 10 ms so other threads can post more work. Without the idle call, callbacks
        // meant for the main thread would never run and the loop would spin forever.
        while (!done.getAsBoolean()) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        GLMapManager.Initialize(context, "example-api-key", null);
        File folder = new File(context.getFilesDir(), "offline-maps");
        GLMapManager.SetStorages(context, folder.getPath(), null);

        // A one-element array lets the lambda set the flag, since a lambda can only capture
        // effectively final locals.
        boolean[] listed = {false};
        GLMapManager.UpdateMapList((result, error) -> {
            System.out.println("Map list updated: " + result + (error != null ? " " + error : ""));
            listed[0] = true;
        });
        loopUntil(() -> listed[0]);
        // Built once and reused both for the listing below and for the listener's messages.
        GLMapLocaleSettings locale = new GLMapLocaleSettings(new String[]{"en", "native"}, GLMapLocaleSettings.UnitSystem.International);
        for (GLMapInfo map : GLMapManager.GetChildMaps())
            System.out.printf("  map %d %s, %d bytes%n", map.getMapID(), map.getLocalizedName(locale),
                    map.getSizeOnServer(GLMapInfo.DataSet.MAP));

        // Runs after the list loop has finished, so the lookup sees the updated list.
        GLMapInfo berlin = GLMapManager.GetMapWithID(101);
        boolean[] finished = {false};
        // Registered before DownloadDataSet so the start and progress events of this download are
        // not missed. onFinishDownloading sets the flag whether or not task.error is set, so the
        // loop ends on failure too.
        GLMapManager.addStateListener(new GLMapManager.StateListener() {
            public void onStartDownloading(GLMapDownloadTask task) {
                System.out.println("Downloading " + task.map.getLocalizedName(locale));
            }

            public void onDownloadProgress(GLMapDownloadTask task) {
                System.out.println("  " + task.downloaded + " of " + task.total + " bytes");
            }

            public void onFinishDownloading(GLMapDownloadTask task) {
                System.out.println("Finished" + (task.error != null ? " with " + task.error : ""));
                finished[0] = true;
            }

            public void onStateChanged(GLMapInfo info, int dataSet) {
            }
        });
        GLMapManager.DownloadDataSet(berlin, GLMapInfo.DataSet.MAP);
        loopUntil(() -> finished[0]);
        // Read only after the finish flag is set, so it reports the outcome of this download.
        System.out.println("State: " + (berlin.getState(GLMapInfo.DataSet.MAP) == GLMapInfo.State.DOWNLOADED
                ? "downloaded" : "not downloaded"));
        // Lists the same folder handed to SetStorages, through the library's own storage wrapper,
        // to show what landed on disk.
        for (GLMapStorageFile file : new GLMapFileStorage(folder).listFiles())
            System.out.println("  " + file.getName() + ", " + file.getLength() + " bytes");
    }
}
