// Stand-in for the native map core (glmapcore), which cannot be had here: a set of map points.
package glmapcore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.ArrayList;
import java.util.List;

import globus.glmap.MapPoint;
import globus.glmap.MapPointSet;

@Implements(value = MapPointSet.class, isInAndroidSdk = false)
public class ShadowMapPointSet {
    @RealObject
    private MapPointSet real;

    private List<MapPoint> points() {
        return Handles.of(real);
    }

    @Implementation
    protected static long create() {
        return Handles.put(new ArrayList<MapPoint>());
    }

    @Implementation
    protected long getDisposeFunction() {
        return Handles.DISPOSE;
    }

    @Implementation
    protected void insert(MapPoint point) {
        points().add(new MapPoint(point));
    }

    @Implementation
    protected boolean insertUnique(MapPoint point) {
        if (contains(point))
            return false;
        insert(point);
        return true;
    }

    @Implementation
    protected boolean contains(MapPoint point) {
        return points().contains(point);
    }

    @Implementation
    protected MapPoint nearest(MapPoint point) {
        MapPoint rv = null;
        for (MapPoint p : points())
            if (rv == null || p.distance(point) < rv.distance(point))
                rv = p;
        return rv == null ? null : new MapPoint(rv);
    }
}
