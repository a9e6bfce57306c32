package globus.glmap;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import glmapcore.Handles;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/** Starts the library as an app does, and waits for the engine's results on the main thread. */
final class TestHost {
    private TestHost() {}

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The manager as a new process has it, before any Initialize or SetStorages. */
    static void newProcess() {
        // Sets initialized to false and the rest to null, so the next Initialize runs as in a
        // fresh process.
        for (String field : new String[]{"initialized", "mApiKey", "writeStorage", "customStorages"})
            ReflectionHelpers.setStaticField(GLMapManager.class, field, field.equals("initialized") ? false : null);
    }

    /** Initialize, with this test's own folder as the write storage; returns that folder. */
    static File start() {
        Context context = context();
        if (!GLMapManager.Initialize(context, "test-key", null))
            throw new AssertionError("Initialize failed");
        // maps, under the application's files folder, becomes the write storage.
        File maps = new File(context.getFilesDir(), "maps");
        if (!GLMapManager.SetStorages(context, maps.getPath(), null))
            throw new AssertionError("SetStorages failed");
        return maps;
    }

    /** UpdateMapList from the default server, waited for. */
    static void mapList() {
        GLMapManager.SetServerList(null);
        boolean[] done = {false};
        // done stays false on failure, so a failed update ends in the 10-second timeout rather
        // than an early error.
        GLMapManager.UpdateMapList((result, error) -> done[0] = result);
        waitFor(() -> done[0]);
    }

    /** Holds the engine's background thread until the latch is counted down. */
    static CountDownLatch holdEngine() {
        CountDownLatch hold = new CountDownLatch(1);
        // worker runs one task at a time, so engine work queued after this waits until the latch
        // is counted down.
        Handles.worker.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException ignore) {
            }
        });
        return hold;
    }

    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("Timed out");
            // Callbacks posted to the main looper run only here. Without it, they would never
            // reach the test.
            ShadowLooper.idleMainLooper();
            try {
                // The short sleep lets the engine's thread progress instead of this loop spinning.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
