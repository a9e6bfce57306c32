/*
 * Checks that disposing a GLNativeObject frees its handle once and unlinks it from the manager's
 * pool list, which chainLength walks by reflection.
 */
package globus.glmap;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import glmapcore.Handles;

@RunWith(RobolectricTestRunner.class)
public class GLNativeObjectTest {
    private static int chainLength() {
        int rv = 0;
        // Follows the pool's singly linked references from its private first field.
        for (GLNativeObject.Reference p = ReflectionHelpers.getField(GLMapManager.nativeObjectPool, "first"); p != null; p = p.next)
            ++rv;
        return rv;
    }

    @Test
    public void disposeFreesOnceAndKeepsThePoolWhole() {
        TestHost.start();
        GLMapValue a = new GLMapValue("a"), b = new GLMapValue("b"), c = new GLMapValue("c");
        long handleA = a.id, handleB = b.id;
        int before = chainLength();

        b.dispose();
        assertEquals(0, b.id);
        assertNull(Handles.get(handleB));
        assertEquals(before - 1, chainLength());
        // Repeated dispose and close are no-ops: the chain does not shrink again.
        b.dispose();
        b.close();
        assertEquals(before - 1, chainLength());

        // close and dispose remove the rest alike, and the chain stays whole: a new value still
        // works and adds one link.
        c.close();
        a.dispose();
        assertNull(Handles.get(handleA));
        assertEquals(before - 3, chainLength());
        assertEquals("x", new GLMapValue("x").getString());
        assertEquals(before - 2, chainLength());
    }
}
