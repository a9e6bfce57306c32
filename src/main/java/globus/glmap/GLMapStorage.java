package globus.glmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public abstract class GLMapStorage extends GLNativeObject {
    protected GLMapStorage() {
        // Native storage is created before subclass fields are set, so create must not call back
        // into subclass methods.
        super(create());
    }

    private static native long create();

    @Override
    protected native long getDisposeFunction();

    public native boolean registerForSQLite(@NonNull String vfs_name);
    public native boolean unregisterForSQLite();

    /** @return parent storage or null */
    public abstract GLMapStorage getParent();

    /** @return storage human readable path or null if not implemented */
    public abstract @Nullable String getPath();

    /** @return storage name */
    public abstract String getName();

    /** @return files in storage or null */
    public abstract GLMapStorageFile[] listFiles();

    /** @return file storage file object */
    public abstract @Nullable GLMapStorageFile findFile(String name, boolean create);

    /** @return child storage or null */
    public abstract @Nullable GLMapStorage findStorage(String name, boolean create);

    /**
     * Walks the path one segment at a time, creating missing storages. Empty segments from "//" or
     * a leading "/" are passed to findStorage as they are.
     */
    public @Nullable GLMapStorage findStorageRecursive(String path) {
        String[] tree = path.split("/");
        GLMapStorage rv = this;
        for (String folder : tree) {
            rv = rv.findStorage(folder, true);
            if (rv == null)
                return null;
        }
        return rv;
    }

    /** @return free space or null */
    public abstract Long getFreeSpace();
}
