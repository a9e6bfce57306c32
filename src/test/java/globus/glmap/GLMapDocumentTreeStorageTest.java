/*
 * Tests GLMapDocumentTreeStorage over an Android document tree served by a TreeDocumentsProvider
 * registered in Robolectric. Each tree is a folder under the app's files directory named by its
 * document ID, so plain File calls can check what the storage did. The test covers file creation,
 * streams, descriptors, renaming, nested storages and deletion. It also checks that SetStorages
 * accepts a writable tree, returns false for the tree named readonly, and keeps the earlier write
 * storage.
 */
package globus.glmap;

import static org.junit.Assert.*;

import android.Manifest;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.provider.DocumentsContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import glmapcore.ShadowGLMapManager;
import host.TreeDocumentsProvider;

@RunWith(RobolectricTestRunner.class)
public class GLMapDocumentTreeStorageTest {
    private Context context;

    /** The phone's system registers its storage provider so. */
    @Before
    public void registerProvider() {
        TestHost.start();
        context = TestHost.context();
        // Registers the provider under its authority, exported, with MANAGE_DOCUMENTS for read and
        // write, so the content resolver's calls for that authority reach it.
        ProviderInfo info = new ProviderInfo();
        info.authority = TreeDocumentsProvider.AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(TreeDocumentsProvider.class).create(info);
    }

    private GLMapDocumentTreeStorage tree(String id) {
        // mkdirs must succeed, so each ID can be used only once per test.
        assertTrue(new File(context.getFilesDir(), "documents/" + id).mkdirs());
        return new GLMapDocumentTreeStorage(context.getContentResolver(), DocumentsContract.buildTreeDocumentUri(TreeDocumentsProvider.AUTHORITY, id));
    }

    @Test
    public void storageOverATree() throws Exception {
        GLMapDocumentTreeStorage root = tree("root");
        File folder = new File(context.getFilesDir(), "documents/root");
        GLMapStorageFile file = root.findFile("map.vm", true);
        // Creating and then finding without create yields equal objects for the same document.
        assertEquals(file, root.findFile("map.vm", false));
        try (OutputStream out = file.openOutputStream()) {
            out.write(new byte[]{1, 2, 3});
        }
        try (InputStream in = file.openInputStream()) {
            assertEquals(3, GLMapUtils.readAllBytes(in).length);
        }
        assertTrue(file.getLastModified() > 0);
        // A descriptor opened through the provider resolves to the real file under the tree
        // folder.
        assertEquals(new File(folder, "map.vm").getPath(), GLMapFileStorageTest.descriptorPath(file.openForWriting(false)));
        assertEquals(3, file.getLength());
        assertEquals(new File(folder, "map.vm").getPath(), GLMapFileStorageTest.descriptorPath(file.openForReading()));
        // Opening for writing with true empties the file to length 0.
        file.openForWriting(true);
        assertEquals(0, file.getLength());
        assertTrue(file.setName("renamed.vm"));
        assertTrue(new File(folder, "renamed.vm").isFile());

        // Recursive lookup creates both a and b. Walking up with getParent ends at the root
        // instance itself.
        GLMapStorage nested = root.findStorageRecursive("a/b");
        GLMapStorage a = nested.getParent();
        assertEquals(a, root.findStorage("a", false));
        assertEquals(a.hashCode(), root.findStorage("a", false).hashCode());
        assertSame(root, a.getParent());
        assertEquals("root/a/b", nested.getPath());

        // Two entries, renamed.vm and folder a; after deleting the file only a remains.
        assertEquals(2, root.listFiles().length);
        assertTrue(file.delete());
        assertEquals(1, root.listFiles().length);
    }

    @Test
    public void writeStorageProbedThroughTheProvider() {
        GLMapDocumentTreeStorage root = tree("maps");
        // Succeeds and leaves the tree empty, so whatever check SetStorages makes leaves no files
        // behind.
        assertTrue(GLMapManager.SetStorages(context, root, null));
        assertSame(root, ShadowGLMapManager.writeStorage);
        assertEquals(0, root.listFiles().length);

        // The readonly tree is refused, and the earlier write storage stays in place.
        assertFalse(GLMapManager.SetStorages(context, tree("readonly"), null));
        assertSame(root, ShadowGLMapManager.writeStorage);
    }
}
