/*
 * Background thread that frees native data for wrappers the garbage collector has found
 * unreachable. Every live reference is kept in a doubly linked list headed by first, which keeps
 * the phantom references reachable so they can be enqueued. addReference pushes at the head, and
 * removeReference unlinks a node and marks it as removed by linking it to itself. The two methods
 * are synchronized, so an explicit dispose and the thread cannot both free the same entry.
 */
package globus.glmap;

import androidx.annotation.NonNull;

import java.lang.ref.ReferenceQueue;

class GLNativeObjectPool extends Thread {

    private final ReferenceQueue<Object> referenceQueue = new ReferenceQueue<>();
    private GLNativeObject.Reference first;

    GLNativeObjectPool() {}

    synchronized GLNativeObject.Reference addReference(@NonNull Object referent, long id, long disposeFunction) {
        GLNativeObject.Reference p = new GLNativeObject.Reference(referent, id, disposeFunction, referenceQueue);
        if (first != null) {
            p.next = first;
            first.prev = p;
        }
        first = p;
        return p;
    }

    synchronized boolean removeReference(@NonNull GLNativeObject.Reference p) {
        // A self-linked node has already been removed, so a second removal does nothing and
        // reports false.
        if (p.next == p) {
            return false;
        }
        // Inserts always go at the head, so the head's prev is null. Removing the last remaining
        // node therefore leaves first null, while for C<->B<->A with first at C, removing C moves
        // first to B.
        if (first == p) {
            if (p.next != null) {
                first = p.next;
            } else {
                first = p.prev;
            }
        }
        if (p.next != null) {
            p.next.prev = p.prev;
        }
        if (p.prev != null) {
            p.prev.next = p.next;
        }
        p.next = p;
        p.prev = p;
        return true;
    }

    @Override
    public void run() {
        while(true) {
            GLNativeObject.Reference ref;
            try {
                // Blocks until the collector enqueues a reference; an interrupt ends the thread.
                ref = (GLNativeObject.Reference)referenceQueue.remove();
            } catch (InterruptedException e) {
                break;
            }
            // Drains the rest of the queue without blocking, then goes back to the blocking wait.
            while (ref != null) {
                if (removeReference(ref)) {
                    GLNativeObject.disposeNativeData(ref.disposeFunction, ref.id);
                }
                ref = (GLNativeObject.Reference)referenceQueue.poll();
            }
        }
    }
}
