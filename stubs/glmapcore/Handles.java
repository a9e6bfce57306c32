// Stand-in for the native map core (glmapcore), which cannot be had here: the handle registry.
package glmapcore;

import android.system.OsConstants;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import globus.glmap.GLMapError;

/** Maps native handles to the Java state behind them, and runs the engine's background work. */
public final class Handles {
    private Handles() {}

    /** What every getDisposeFunction returns. */
    public static final long DISPOSE = 1;

    /** The one background thread of the engine. */
    public static final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "glmapcore");
        thread.setDaemon(true);
        return thread;
    });

    private static final AtomicLong counter = new AtomicLong();
    private static final Map<Long, Object> states = new ConcurrentHashMap<>();

    public static long put(Object state) {
        long handle = counter.incrementAndGet();
        states.put(handle, state);
        return handle;
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(long handle) {
        return (T) states.get(handle);
    }

    /** The state behind a real GLNativeObject. */
    public static <T> T of(Object real) {
        return get((Long) ReflectionHelpers.getField(real, "id"));
    }

    public static void remove(long handle) {
        states.remove(handle);
    }

    /** A new Java object of a native class, built through its (long) constructor. */
    public static <T> T wrap(Class<T> type, Object state) {
        return ReflectionHelpers.callConstructor(type, ClassParameter.from(long.class, put(state)));
    }

    public static GLMapError error(int code, String message) {
        return ReflectionHelpers.callConstructor(GLMapError.class,
                ClassParameter.from(int.class, code), ClassParameter.from(String.class, message));
    }

    public static GLMapError systemError(int errno, String message) {
        return error(0x0800 | errno, message);
    }

    public static GLMapError cancelled() {
        return systemError(OsConstants.ECANCELED, "Cancelled");
    }
}
