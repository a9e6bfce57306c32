/*
 * Checks GLMapBBox as an origin-plus-size box: its empty form, growth by points and boxes,
 * rotation, intersection and distance to a point.
 */
package globus.glmap;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GLMapBBoxTest {
    @Test
    public void emptyMarkerAndGrowth() {
        GLMapBBox box = new GLMapBBox();
        // An empty box has size -1 on both axes; the first added point becomes the origin with
        // size 0.
        assertEquals(new GLMapBBox(0, 0, -1, -1), box);
        box.addPoint(10, 20);
        assertEquals(new GLMapBBox(10, 20, 0, 0), box);
        box.addPoint(15, 25);
        box.addPoint(4, 30);
        // The box keeps the union: x runs 4 to 15, size 11; y runs 20 to 30, size 10.
        assertEquals(new GLMapBBox(4, 20, 11, 10), box);
        box.addPoint(new MapPoint(8, 12));
        assertEquals(new GLMapBBox(4, 12, 11, 18), box);

        GLMapBBox empty = new GLMapBBox();
        empty.addBBox(box);
        assertEquals(box, empty);
        GLMapBBox stillEmpty = new GLMapBBox();
        stillEmpty.addBBox(new GLMapBBox());
        assertEquals(new GLMapBBox(), stillEmpty);
        // Adding (20,0,1,1) stretches x to 21 and y down to 0, giving origin (4,0) and size
        // (17,30). Null and empty boxes change nothing.
        box.addBBox(new GLMapBBox(20, 0, 1, 1));
        assertEquals(new GLMapBBox(4, 0, 17, 30), box);
        box.addBBox(null);
        box.addBBox(new GLMapBBox());
        assertEquals(new GLMapBBox(4, 0, 17, 30), box);
        // Center is 4 + 17/2 = 12.5 and 0 + 30/2 = 15.
        assertEquals(new MapPoint(12.5, 15), box.center());
        assertEquals(new GLMapBBox(box).hashCode(), box.hashCode());
        box.clear();
        assertEquals(new GLMapBBox(), box);
    }

    @Test
    public void rotateIntersectsAndDistance() {
        GLMapBBox box = new GLMapBBox(0, 0, 10, 2);
        box.rotate(90);
        // A 10 by 2 box turned 90 degrees about its center (5,1) becomes 2 by 10, so origin y is 1
        // - 5 = -4.
        assertEquals(-4, box.origin_y, 1e-9);
        assertEquals(10, box.size_y, 1e-9);
        GLMapBBox square = new GLMapBBox(0, 0, 10, 10);
        square.rotate(45);
        assertTrue(square.size_x > 10 && square.size_y > 10);

        GLMapBBox a = new GLMapBBox(0, 0, 10, 10);
        // Touching edges count as intersecting, as does a zero-size box inside; a 0.5 gap does
        // not.
        assertTrue(a.intersects(new GLMapBBox(10, 10, 5, 5)));
        assertTrue(a.intersects(new GLMapBBox(5, 5, 0, 0)));
        assertFalse(a.intersects(new GLMapBBox(10.5, 0, 5, 5)));

        TestHost.start();
        assertEquals(0, a.distance(new MapPoint(5, 5)), 0);
        assertEquals(0, a.distance(new MapPoint(10, 0)), 0);
        // Distance is 0 inside and on the edge; from (13,14) the nearest corner is (10,10), a
        // 3-4-5 triangle.
        assertEquals(5, a.distance(new MapPoint(13, 14)), 1e-9);
    }
}
