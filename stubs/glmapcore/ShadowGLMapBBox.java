// Stand-in for the native map core (glmapcore), which cannot be had here.
package glmapcore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import globus.glmap.GLMapBBox;
import globus.glmap.MapPoint;

@Implements(value = GLMapBBox.class, isInAndroidSdk = false)
public class ShadowGLMapBBox {
    @RealObject
    private GLMapBBox real;

    /** Distance in map units from the point to the box, 0 inside. */
    static double distance(GLMapBBox box, MapPoint p) {
        double dx = Math.max(0, Math.max(box.origin_x - p.x, p.x - box.origin_x - box.size_x));
        double dy = Math.max(0, Math.max(box.origin_y - p.y, p.y - box.origin_y - box.size_y));
        return Math.hypot(dx, dy);
    }

    @Implementation
    protected double distance(MapPoint where) {
        return distance(real, where);
    }
}
