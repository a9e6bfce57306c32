/*
 * Exposes a java.io.File directory as a GLMapStorage, with the nested FileInfo wrapping each entry
 * as a GLMapStorageFile. Storage methods resolve child paths: listFiles and findFile turn them
 * into FileInfo objects, while findStorage and getAsStorage turn subdirectories into new storages.
 * FileInfo passes reads, writes, renames and deletes straight to the file system. openForReading
 * and openForWriting hand back raw descriptors that the caller then owns, or -1 on failure. Both
 * types compare and hash by the wrapped path, and the parent storage is cached on first use.
 */
package globus.glmap;

import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class GLMapFileStorage extends GLMapStorage {
    private static final String DEBUG_TAG = "GLMapFile";

    @NonNull
    public final File file;
    /**
     * Cache for getParent; it stays null for a path with no parent, so each call on such a storage
     * checks again.
     */
    private GLMapFileStorage parent = null;

    /**
     * Not final, because setName swaps in the renamed path after a successful rename.
     */
    public static class FileInfo extends GLMapStorageFile {
        @NonNull
        public File file;
        private final GLMapFileStorage storage;

        FileInfo(@NonNull GLMapFileStorage storage, @NonNull File file) {
            this.storage = storage;
            this.file = file;
        }

        @Override
        public boolean equals(@Nullable Object obj) {
            // Equality ignores the owning storage, and File.equals compares abstract paths, so
            // "a/b" and "./a/b" are not equal.
            if (obj instanceof FileInfo other)
                return file.equals(other.file);
            return false;
        }

        @Override
        public int hashCode() {
            return file.hashCode();
        }

        @Override
        @NonNull
        public GLMapFileStorage getStorage() {
            return storage;
        }

        @Override
        public boolean isDirectory() {
            return file.isDirectory();
        }

        @Override
        @Nullable
        public GLMapStorage getAsStorage() {
            // Builds a fresh storage object on each call.
            if (file.exists() && file.isDirectory())
                return new GLMapFileStorage(file);
            return null;
        }

        @Override
        @Nullable
        public String getName() {
            return file.getName();
        }

        @Override
        public boolean setName(String newName) {
            // The new name is resolved in the same parent directory, so "/maps/a.vm" with "b.vm"
            // becomes "/maps/b.vm".
            final File newFile = new File(file.getParentFile(), newName);
            if (file.renameTo(newFile)) {
                // The path is replaced only on success, so a failed rename leaves this entry
                // pointing at the old file.
                file = newFile;
                return true;
            }
            return false;
        }

        @Override
        @Nullable
        public String getVFSName() {
            return null;
        }

        @Override
        public InputStream openInputStream() throws FileNotFoundException {
            return new FileInputStream(file);
        }

        @Override
        public OutputStream openOutputStream() throws FileNotFoundException {
            return new FileOutputStream(file);
        }

        @Override
        public int openForReading() {
            try {
                try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)) {
                    // detachFd takes the descriptor out of the wrapper, so closing the wrapper at
                    // the end of try-with-resources leaves it open; the caller must close the
                    // returned int.
                    return fd.detachFd();
                }
            } catch (Exception e) {
                // Any failure, such as a missing file or a permission error, is logged and
                // reported as -1.
                Log.e(DEBUG_TAG, e.getMessage() + "(read " + file.getPath()+")");
            }
            return -1;
        }

        @Override
        public int openForWriting(boolean truncate) {
            // A missing file is created, and existing bytes are kept unless truncate is set.
            int mode = ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE;
            if (truncate)
                mode |= ParcelFileDescriptor.MODE_TRUNCATE;
            try {
                try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, mode)) {
                    return fd.detachFd();
                }
            } catch (Exception e) {
                Log.e(DEBUG_TAG, e.getMessage() + "(write " + file.getPath()+")");
            }
            return -1;
        }

        @Override
        public boolean delete() {
            return file.delete();
        }

        @Override
        public boolean truncate() {
            try {
                // Opening without append cuts the file to zero length or creates it, and the empty
                // write adds nothing; any exception yields false.
                try (final FileOutputStream fos = new FileOutputStream(file)) {
                    fos.write(new byte[0]);
                    return true;
                }
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        public long getLength() {
            return file.length();
        }

        @Override
        public long getLastModified() {
            return file.lastModified();
        }

        @Override
        public boolean setLastModified(long lastModified) {
            return false;
        }
    }

    public GLMapFileStorage(@NonNull File file) {
        this.file = file;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (obj instanceof GLMapFileStorage other)
            return file.equals(other.file);
        return false;
    }

    @Override
    public int hashCode() {
        return file.hashCode();
    }

    @Override
    public GLMapStorage getParent() {
        if (parent == null) {
            final File parentFile = file.getParentFile();
            if (parentFile != null)
                parent = new GLMapFileStorage(parentFile);
        }
        return parent;
    }

    @Override
    @Nullable
    public String getPath() {
        return file.getPath();
    }

    @Override
    public String getName() {
        return file.getName();
    }

    @Override
    @Nullable
    public GLMapStorageFile[] listFiles() {
        // File.listFiles gives null when the path is not a readable directory; that case becomes
        // an empty array, and each entry has this storage as owner.
        final File[] files = file.listFiles();
        if (files != null) {
            final FileInfo[] rv = new FileInfo[files.length];
            for(int i = 0; i < files.length; ++i)
                rv[i] = new FileInfo(this, files[i]);
            return rv;
        } else {
            return new FileInfo[0];
        }
    }

    @Override
    @Nullable
    public GLMapStorageFile findFile(String name, boolean create) {
        // Nothing is created on disk here; with create set, the entry may name a file that only
        // appears once it is opened for writing.
        final FileInfo newInfo = new FileInfo(this, new File(file, name));
        if (create || newInfo.file.exists())
            return newInfo;
        return null;
    }

    @Override
    @Nullable
    public GLMapStorage findStorage(String name, boolean create) {
        final File newFile = new File(file, name);
        // Null when the path is missing or is not a directory, unless create is set and mkdir
        // succeeds; mkdir makes only the last level, so a plain file named "tiles" gives null.
        if ((!newFile.exists() || !newFile.isDirectory()) &&
!(create && newFile.mkdir()))
            return null;
        return new GLMapFileStorage(newFile);
    }

    @Override
    public Long getFreeSpace() {
        // Unallocated bytes on the partition holding this path, or 0 if the path does not exist.
        return file.getFreeSpace();
    }

}
