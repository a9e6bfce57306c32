/*
 * Base for every wrapper around native data. Each instance keeps a handle id and registers a
 * phantom reference with the shared pool when it is built. The native data is freed once, either
 * by an explicit dispose or close, or by the pool thread after garbage collection.
 */
package globus.glmap;

import androidx.annotation.NonNull;

import java.lang.ref.PhantomReference;
import java.lang.ref.ReferenceQueue;

public abstract class GLNativeObject implements AutoCloseable {

    /**
     * Carries the id and dispose function separately from the referent, because a phantom
     * reference cannot reach its referent once it has been enqueued.
     */
    static final class Reference extends PhantomReference<Object> {
        Reference next;
        Reference prev;
        long id;
        long disposeFunction;
        Reference(@NonNull Object referent, long id, long disposeFunction, ReferenceQueue<Object> queue) {
            super(referent, queue);
            this.id = id;
            this.disposeFunction = disposeFunction;
        }
    }

    private final Reference reference;
    long id;

    public GLNativeObject(long nativeHandle) {
        id = nativeHandle;
        // getDisposeFunction is called from this constructor, before subclass fields are
        // initialised, so implementations must not depend on subclass state.
        reference = GLMapManager.nativeObjectPool.addReference(this, nativeHandle, getDisposeFunction());
    }

    protected abstract long getDisposeFunction();

    public void dispose() {
        // id is cleared before freeing. removeReference returns false if the reference was already
        // removed by an earlier dispose or by the pool, which limits freeing to one time.
        long tmp = id;
        id = 0;
        if (GLMapManager.nativeObjectPool.removeReference(reference)) {
            disposeNativeData(reference.disposeFunction, tmp);
        }
    }

    @Override
    public void close() {
        dispose();
    }

    static native void disposeNativeData(long disposeFunction, long id);
}
