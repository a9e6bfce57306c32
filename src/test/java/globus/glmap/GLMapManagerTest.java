/*
 * Checks what GLMapManager passes on, as recorded by ShadowGLMapManager: package name and version,
 * API key and storages. Initialize in a fresh process sets default storages and reports progress
 * up to 1.0; a second Initialize replaces the key only. SetStorages accepts storage objects and
 * paths. It throws on bad arguments and returns false for a folder it cannot create, and in both
 * cases the earlier write storage stays set.
 */
package globus.glmap;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import glmapcore.ShadowGLMapManager;

@RunWith(RobolectricTestRunner.class)
public class GLMapManagerTest {
    @Test
    public void initializeHandsKeyAndDefaultStoragesOn() throws Exception {
        TestHost.newProcess();
        Context context = TestHost.context();
        double[] progress = {0};
        // The package name and versionName are joined by a slash.
        assertTrue(GLMapManager.Initialize(context, "first-key", value -> progress[0] = value));
        String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        assertEquals(context.getPackageName() + "/" + version, ShadowGLMapManager.packageName);
        assertEquals("first-key", ShadowGLMapManager.apiKey);
        assertEquals(1.0, progress[0], 0);
        assertTrue(new File((String) ShadowGLMapManager.writeStorage).isDirectory());
        assertTrue(Arrays.asList(ShadowGLMapManager.readStorages).contains(context.getFilesDir().getAbsolutePath()));

        Object write = ShadowGLMapManager.writeStorage;
        progress[0] = 0;
        // On the second call the new key is passed on, the progress callback is not called, and
        // the same write storage object is kept.
        assertTrue(GLMapManager.Initialize(context, "second-key", value -> progress[0] = value));
        assertEquals("second-key", ShadowGLMapManager.apiKey);
        assertEquals(0, progress[0], 0);
        assertSame(write, ShadowGLMapManager.writeStorage);
    }

    @Test
    public void setStoragesChecksAndHandsOn() throws Exception {
        Context context = TestHost.context();
        TestHost.start();
        File dir = new File(context.getFilesDir(), "store");
        GLMapFileStorage read = new GLMapFileStorage(new File(context.getFilesDir(), "read"));
        // A GLMapFileStorage is passed on as its path for both write and read, and the write
        // folder stays empty.
        assertTrue(GLMapManager.SetStorages(context, new GLMapFileStorage(dir), Collections.singleton(read)));
        assertEquals(dir.getPath(), ShadowGLMapManager.writeStorage);
        assertArrayEquals(new Object[]{read.file.getPath()}, ShadowGLMapManager.readStorages);
        assertEquals(0, dir.list().length);

        Set<Object> withNull = new HashSet<>(Arrays.asList("a", null));
        // A null write storage with a read set holding null throws NullPointerException; an
        // Integer as write storage throws IllegalArgumentException.
        assertThrows(NullPointerException.class, () -> GLMapManager.SetStorages(context, null, withNull));
        assertThrows(IllegalArgumentException.class, () -> GLMapManager.SetStorages(context, 42, null));
        assertEquals(dir.getPath(), ShadowGLMapManager.writeStorage);

        File plainFile = new File(context.getFilesDir(), "plain");
        assertTrue(plainFile.createNewFile());
        // A path below a plain file cannot become a directory, so the call returns false.
        assertFalse(GLMapManager.SetStorages(context, new File(plainFile, "maps").getPath(), null));
        assertEquals(dir.getPath(), ShadowGLMapManager.writeStorage);
    }
}
