package globus.glmap;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class GLMapStorageFile {
    protected GLMapStorageFile() {
    }

    /** @return sibling file or null */
    public GLMapStorageFile findSibling(@NonNull String name, boolean create) {
        // Resolves in the same storage as this file; null when the file cannot be found or
        // created.
        return getStorage().findFile(name, create);
    }

    public abstract @NonNull GLMapStorage getStorage();

    public abstract boolean isDirectory();

    public abstract @Nullable GLMapStorage getAsStorage();

    public abstract boolean delete();

    /**
     * Opening an output stream empties the file; writing zero bytes adds nothing. Any failure
     * returns false.
     */
    public boolean truncate() {
        try (OutputStream os = openOutputStream()) {
            os.write(new byte[0]);
            Log.i("GLMapStorageFile", "File truncated " + getName());
        } catch (Exception ignore) {
            return false;
        }
        return true;
    }

    public @Nullable String getPath() {
        String name = getName();
        if (name == null)
            return null;
        // The storage path may be null, which gives a string starting with "null/".
        return getStorage().getPath() + "/" + name;
    }

    /** @return storage relative path or null */
    public abstract @Nullable String getName();

    /** @return true if name was set */
    public abstract boolean setName(String name);

    /** @return VFS friendly storage relative path or null */
    public abstract @Nullable String getVFSName();

    /** Open file for reading */
    public abstract InputStream openInputStream() throws FileNotFoundException;
    /** Open file for writing */
    public abstract OutputStream openOutputStream() throws FileNotFoundException;

    /** @return open file stream descriptor or negative on error */
    public abstract int openForReading();

    /** @return open file stream descriptor or negative on error */
    public abstract int openForWriting(boolean truncate);

    public abstract long getLength();

    public abstract long getLastModified();

    public abstract boolean setLastModified(long timestamp);
}
