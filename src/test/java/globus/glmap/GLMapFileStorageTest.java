/*
 * Exercises GLMapFileStorage and its files over a folder in the app's files directory. It covers
 * nested storages and files, streams and raw descriptors, truncation, renaming, deletion and free
 * space. It also covers registration as an SQLite VFS. descriptorPath is shared with the
 * document-tree test to turn a descriptor back into a path.
 */
package globus.glmap;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class GLMapFileStorageTest {
    /** The file an open descriptor of this process stands for. */
    static String descriptorPath(int fd) throws Exception {
        assertTrue(fd >= 0);
        // On Linux each open descriptor shows up as a symbolic link under /proc/self/fd whose
        // target is the opened file; a negative fd fails the assert first.
        return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + fd)).toString();
    }

    @Test
    public void storageAsTheEngineUsesIt() throws Exception {
        TestHost.start();
        GLMapFileStorage root = new GLMapFileStorage(new File(TestHost.context().getFilesDir(), "root"));
        assertTrue(root.file.mkdir());
        // Recursive lookup creates both levels, while plain findStorage with a slash returns null
        // instead of building a path.
        GLMapStorage nested = root.findStorageRecursive("a/b");
        assertEquals(new File(root.file, "a/b").getPath(), nested.getPath());
        assertEquals(new GLMapFileStorage(new File(root.file, "a")), nested.getParent());
        assertNull(root.findStorage("x/y", true));

        // Without create, a missing file gives null.
        assertNull(nested.findFile("map.vm", false));
        GLMapStorageFile file = nested.findFile("map.vm", true);
        try (OutputStream out = file.openOutputStream()) {
            out.write(new byte[]{1, 2, 3});
        }
        try (InputStream in = nested.findFile("map.vm", false).openInputStream()) {
            assertEquals(3, GLMapUtils.readAllBytes(in).length);
        }
        assertEquals(file.getPath(), descriptorPath(file.openForWriting(false)));
        assertEquals(3, file.getLength());
        assertEquals(file.getPath(), descriptorPath(file.openForReading()));
        // Opening for writing with true empties the file; truncate does the same on a written file
        // and reports true.
        file.openForWriting(true);
        assertEquals(0, file.getLength());
        try (OutputStream out = file.openOutputStream()) {
            out.write(1);
        }
        assertTrue(file.truncate());
        assertEquals(0, file.getLength());

        // A sibling lives in the same storage as the file.
        assertEquals(nested, file.findSibling("other", true).getStorage());
        assertTrue(file.setName("renamed.vm"));
        assertEquals(new File(root.file, "a/b/renamed.vm").getPath(), file.getPath());
        assertEquals(1, nested.listFiles().length);
        assertTrue(file.delete());
        assertEquals(0, nested.listFiles().length);
        assertTrue(root.getFreeSpace() > 0);
        // Opening for reading a file that was never written gives -1 instead of throwing.
        assertEquals(-1, root.findFile("missing", true).openForReading());

        // A name already registered fails from another storage; unregister succeeds once, then
        // returns false.
        assertTrue(root.registerForSQLite("maps-vfs"));
        assertFalse(nested.registerForSQLite("maps-vfs"));
        assertTrue(root.unregisterForSQLite());
        assertFalse(root.unregisterForSQLite());
    }
}
