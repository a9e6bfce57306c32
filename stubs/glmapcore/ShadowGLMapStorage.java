// Stand-in for the native map core (glmapcore), which cannot be had here.
package glmapcore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import globus.glmap.GLMapStorage;

@Implements(value = GLMapStorage.class, isInAndroidSdk = false)
public class ShadowGLMapStorage {
    /** Storages registered for SQLite, by VFS name. */
    public static final Map<String, GLMapStorage> vfs = new ConcurrentHashMap<>();

    @RealObject
    private GLMapStorage real;

    @Implementation
    protected static long create() {
        return Handles.put(new Object());
    }

    @Implementation
    protected long getDisposeFunction() {
        return Handles.DISPOSE;
    }

    @Implementation
    protected boolean registerForSQLite(String name) {
        return vfs.putIfAbsent(name, real) == null;
    }

    @Implementation
    protected boolean unregisterForSQLite() {
        return vfs.values().remove(real);
    }
}
