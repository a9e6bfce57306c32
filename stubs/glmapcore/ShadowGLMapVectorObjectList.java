// Stand-in for the native map core (glmapcore), which cannot be had here: lists of vector objects.
package glmapcore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import globus.glmap.GLMapBBox;
import globus.glmap.GLMapVectorObject;
import globus.glmap.GLMapVectorObjectList;
import globus.glmap.MapPoint;
import glmapcore.ShadowGLMapVectorObject.VectorState;

@Implements(value = GLMapVectorObjectList.class, isInAndroidSdk = false)
public class ShadowGLMapVectorObjectList {
    @RealObject
    private GLMapVectorObjectList real;

    private List<VectorState> list() {
        return Handles.of(real);
    }

    static GLMapVectorObjectList list(List<VectorState> states) {
        return Handles.wrap(GLMapVectorObjectList.class, states);
    }

    @Implementation
    protected static long create() {
        return Handles.put(new ArrayList<VectorState>());
    }

    @Implementation
    protected long getDisposeFunction() {
        return Handles.DISPOSE;
    }

    @Implementation
    protected GLMapBBox getBBox() {
        GLMapBBox rv = new GLMapBBox();
        for (VectorState state : list())
            rv.addBBox(state.bbox());
        return rv;
    }

    @Implementation
    protected GLMapVectorObject[] toArray() {
        return list().stream().map(ShadowGLMapVectorObject::object).toArray(GLMapVectorObject[]::new);
    }

    @Implementation
    protected long size() {
        return list().size();
    }

    @Implementation
    protected GLMapVectorObject get(long idx) {
        return ShadowGLMapVectorObject.object(list().get((int) idx));
    }

    @Implementation
    protected GLMapVectorObject find(String key, String value) {
        for (VectorState state : list())
            if (value.equals(state.tags.get(key)))
                return ShadowGLMapVectorObject.object(state);
        return null;
    }

    @Implementation
    protected long indexOf(GLMapVectorObject object) {
        return object == null ? -1 : list().indexOf(Handles.<VectorState>of(object));
    }

    @Implementation
    protected void insertObject(long idx, GLMapVectorObject object) {
        list().add((int) idx, Handles.of(object));
    }

    @Implementation
    protected boolean addPoint(long idx, double lon, double lat) {
        if (idx < 0 || idx > list().size())
            return false;
        list().add((int) idx, ShadowGLMapVectorObject.create(GLMapVectorObject.Type.Point,
                new MapPoint[][]{{MapPoint.CreateFromGeoCoordinates(lat, lon)}}));
        return true;
    }

    @Implementation
    protected boolean updatePoint(long idx, double lon, double lat) {
        if (idx < 0 || idx >= list().size() || list().get((int) idx).type != GLMapVectorObject.Type.Point)
            return false;
        list().get((int) idx).parts.get(0).get(0).set(0, MapPoint.CreateFromGeoCoordinates(lat, lon));
        return true;
    }

    @Implementation
    protected void remove(long idx) {
        list().remove((int) idx);
    }

    @Implementation
    protected void setObjectTag(long idx, String key, String value) {
        list().get((int) idx).setValueForKey(key, value);
    }

    /** Keeps the first maxComplexity values of the ;-list, then cuts to maxLength. */
    @Implementation
    protected void setObjectTagTruncated(long idx, String key, String value, int maxLength, int maxComplexity) {
        if (value != null) {
            String[] values = value.split(";");
            value = String.join(";", List.of(values).subList(0, Math.min(values.length, maxComplexity)));
            value = value.substring(0, Math.min(value.length(), maxLength));
        }
        setObjectTag(idx, key, value);
    }

    /** Point objects grouped by the grid cell of the tile size that holds them. */
    @Implementation
    protected GLMapVectorObjectList[] cluster(double tileSize) {
        Map<List<Long>, List<VectorState>> cells = new LinkedHashMap<>();
        for (VectorState state : list()) {
            if (state.type != GLMapVectorObject.Type.Point)
                continue;
            MapPoint p = state.parts.get(0).get(0).get(0);
            cells.computeIfAbsent(List.of((long) (p.x / tileSize), (long) (p.y / tileSize)), k -> new ArrayList<>()).add(state);
        }
        return cells.values().stream().map(ShadowGLMapVectorObjectList::list).toArray(GLMapVectorObjectList[]::new);
    }
}
