// Stand-in for the native map core (glmapcore), which cannot be had here: maps of the map list.
package glmapcore;

import android.content.res.AssetManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import globus.glmap.GLMapBBox;
import globus.glmap.GLMapInfo;
import globus.glmap.GLMapLocaleSettings;
import globus.glmap.GLMapStorageFile;
import globus.glmap.GLMapVectorObject;
import globus.glmap.MapPoint;

@Implements(value = GLMapInfo.class, isInAndroidSdk = false)
public class ShadowGLMapInfo {
    /** One map of maps.json, with the states of its data sets. */
    static final class MapState {
        final JSONObject json;
        final MapState parent;
        final List<MapState> children = new ArrayList<>();
        final int[] states = new int[GLMapInfo.DataSet.COUNT];
        final long[] temp = new long[GLMapInfo.DataSet.COUNT];

        MapState(JSONObject json, MapState parent, List<MapState> all) {
            this.json = json;
            this.parent = parent;
            all.add(this);
            JSONArray maps = json.optJSONArray("maps");
            for (int i = 0; maps != null && i < maps.length(); ++i)
                children.add(new MapState(maps.optJSONObject(i), this, all));
        }

        long id() {
            return json.optLong("id");
        }

        String file(int dataSet) {
            JSONArray files = json.optJSONArray("files");
            return files != null ? files.optString(dataSet, "") : "";
        }

        /** The data set's file in the storages, or null. */
        GLMapStorageFile stored(int dataSet) {
            String name = file(dataSet);
            return name.isEmpty() ? null : ShadowGLMapManager.findStored(name);
        }

        /** The bbox [south, west, north, east] in map units. */
        GLMapBBox box() {
            JSONArray b = json.optJSONArray("bbox");
            GLMapBBox rv = new GLMapBBox();
            rv.addPoint(ShadowMapPoint.x(b.optDouble(1)), ShadowMapPoint.y(b.optDouble(0)));
            rv.addPoint(ShadowMapPoint.x(b.optDouble(3)), ShadowMapPoint.y(b.optDouble(2)));
            return rv;
        }

        boolean contains(MapPoint p) {
            return ShadowGLMapBBox.distance(box(), p) == 0;
        }
    }

    @RealObject
    private GLMapInfo real;

    private MapState map() {
        return Handles.of(real);
    }

    static GLMapInfo info(MapState map) {
        return map == null ? null : Handles.wrap(GLMapInfo.class, map);
    }

    static GLMapInfo[] infos(List<MapState> maps) {
        GLMapInfo[] rv = new GLMapInfo[maps.size()];
        for (int i = 0; i < rv.length; ++i)
            rv[i] = info(maps.get(i));
        return rv;
    }

    @Implementation
    protected long getDisposeFunction() {
        return Handles.DISPOSE;
    }

    @Implementation
    protected String getLocalizedName(GLMapLocaleSettings locale) {
        String name = Tags.localized(key -> map().json.optString(key, null), locale);
        if (name != null)
            return name;
        return map().json.optString("name");
    }

    @Implementation
    protected long getMapID() {
        return map().id();
    }

    @Implementation
    protected double getLon() {
        return map().json.optDouble("lon");
    }

    @Implementation
    protected double getLat() {
        return map().json.optDouble("lat");
    }

    @Implementation
    protected boolean hasChild(long id) {
        for (MapState child : map().children)
            if (child.id() == id)
                return true;
        return false;
    }

    @Implementation
    protected GLMapInfo getParent() {
        return info(map().parent);
    }

    @Implementation
    protected GLMapInfo[] getMaps() {
        return map().children.isEmpty() ? null : infos(map().children);
    }

    @Implementation
    protected boolean isCollection() {
        return !map().children.isEmpty();
    }

    @Implementation
    protected double distanceToMapBorders(MapPoint point) {
        // Measured to the bbox here, not to the map's borders as in the library.
        return ShadowGLMapBBox.distance(map().box(), point);
    }

    @Implementation
    protected int getState(int dataSet) {
        return map().states[dataSet];
    }

    @Implementation
    protected boolean hasState(int states, int dataSet) {
        return (states & (1 << map().states[dataSet])) != 0;
    }

    @Implementation
    protected int dataSetsWithState(int state) {
        int rv = 0;
        for (int i = 0; i < GLMapInfo.DataSet.COUNT; ++i)
            if (map().states[i] == state)
                rv |= 1 << i;
        return rv;
    }

    @Implementation
    protected long getSizeOnServer(int dataSet) {
        JSONArray sizes = map().json.optJSONArray("sizes");
        return sizes != null ? sizes.optLong(dataSet) : 0;
    }

    @Implementation
    protected long getSizeOnDisk(int dataSet) {
        GLMapStorageFile file = map().stored(dataSet);
        return file != null ? file.getLength() : 0;
    }

    @Implementation
    protected long getTempSize(int dataSet) {
        return map().temp[dataSet];
    }

    /** A byte a data set in the mask: its state. */
    @Implementation
    protected byte[] serializeState(int dataSets) {
        ByteArrayOutputStream rv = new ByteArrayOutputStream();
        for (int i = 0; i < GLMapInfo.DataSet.COUNT; ++i)
            if ((dataSets & (1 << i)) != 0)
                rv.write(map().states[i]);
        return rv.toByteArray();
    }

    @Implementation
    protected boolean deserializeState(int dataSets, byte[] state, AssetManager assets) {
        int n = 0;
        for (int i = 0; i < GLMapInfo.DataSet.COUNT; ++i)
            if ((dataSets & (1 << i)) != 0) {
                if (n >= state.length)
                    return false;
                map().states[i] = state[n++];
            }
        return n == state.length;
    }

    @Implementation
    protected String getIsoCode() {
        return map().json.optString("iso", null);
    }

    @Implementation
    protected GLMapVectorObject getPolygons() {
        // The rectangle of the bbox stands in for the map's border polygons, which are what the
        // library returns.
        GLMapBBox b = map().box();
        MapPoint[] ring = {new MapPoint(b.origin_x, b.origin_y), new MapPoint(b.origin_x + b.size_x, b.origin_y),
                new MapPoint(b.origin_x + b.size_x, b.origin_y + b.size_y), new MapPoint(b.origin_x, b.origin_y + b.size_y)};
        return GLMapVectorObject.createPolygon(new MapPoint[][]{ring});
    }
}
