// Stand-in for the native map core (glmapcore), which cannot be had here: vector objects as points,
// lines and polygons with tags, and GeoJSON read and written with org.json.
package glmapcore;

import android.system.OsConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import globus.glmap.GLMapBBox;
import globus.glmap.GLMapLocaleSettings;
import globus.glmap.GLMapTagsContainer;
import globus.glmap.GLMapValue;
import globus.glmap.GLMapVectorCascadeStyle;
import globus.glmap.GLMapVectorObject;
import globus.glmap.GLMapVectorObjectList;
import globus.glmap.GLMapVectorStyle;
import globus.glmap.MapGeoPoint;
import globus.glmap.MapPoint;

@Implements(value = GLMapVectorObject.class, isInAndroidSdk = false)
public class ShadowGLMapVectorObject {
    /**
     * Geometry as parts of contours: a point object has one part with one contour of its points, a
     * line one part of its lines, a polygon one part a polygon with its rings.
     */
    static final class VectorState extends Tags {
        final int type;
        final List<List<List<MapPoint>>> parts = new ArrayList<>();

        VectorState(int type) {
            this.type = type;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof VectorState o && type == o.type && parts.equals(o.parts) && tags.equals(o.tags);
        }

        @Override
        public int hashCode() {
            return Objects.hash(type, parts, tags);
        }

        GLMapBBox bbox() {
            GLMapBBox rv = new GLMapBBox();
            for (List<List<MapPoint>> part : parts)
                for (List<MapPoint> contour : part)
                    for (MapPoint point : contour)
                        rv.addPoint(point);
            return rv;
        }
    }

    @RealObject
    private GLMapVectorObject real;

    private VectorState state() {
        return Handles.of(real);
    }

    static GLMapVectorObject object(VectorState state) {
        return Handles.wrap(GLMapVectorObject.class, state);
    }

    static VectorState create(int type, MapPoint[][] contours) {
        VectorState rv = new VectorState(type);
        List<List<MapPoint>> part = new ArrayList<>();
        for (MapPoint[] contour : contours)
            part.add(new ArrayList<>(List.of(contour)));
        rv.parts.add(part);
        return rv;
    }

    static MapPoint[][] points(MapGeoPoint[][] geo) {
        MapPoint[][] rv = new MapPoint[geo.length][];
        for (int i = 0; i < geo.length; ++i) {
            rv[i] = new MapPoint[geo[i].length];
            for (int j = 0; j < geo[i].length; ++j)
                rv[i][j] = new MapPoint(geo[i][j]);
        }
        return rv;
    }

    // GeoJSON

    private static MapPoint point(JSONArray lonLat) throws JSONException {
        return MapPoint.CreateFromGeoCoordinates(lonLat.getDouble(1), lonLat.getDouble(0));
    }

    private static List<MapPoint> contour(JSONArray coordinates) throws JSONException {
        List<MapPoint> rv = new ArrayList<>();
        for (int i = 0; i < coordinates.length(); ++i)
            rv.add(point(coordinates.getJSONArray(i)));
        return rv;
    }

    private static List<List<MapPoint>> contours(JSONArray coordinates) throws JSONException {
        List<List<MapPoint>> rv = new ArrayList<>();
        for (int i = 0; i < coordinates.length(); ++i)
            rv.add(contour(coordinates.getJSONArray(i)));
        return rv;
    }

    private static VectorState geometry(JSONObject geometry) throws JSONException {
        String type = geometry.getString("type");
        JSONArray c = geometry.getJSONArray("coordinates");
        VectorState rv;
        switch (type) {
            case "Point" -> (rv = new VectorState(GLMapVectorObject.Type.Point)).parts.add(List.of(List.of(point(c))));
            case "MultiPoint" -> (rv = new VectorState(GLMapVectorObject.Type.Point)).parts.add(List.of(contour(c)));
            case "LineString" -> (rv = new VectorState(GLMapVectorObject.Type.Line)).parts.add(List.of(contour(c)));
            case "MultiLineString" -> (rv = new VectorState(GLMapVectorObject.Type.Line)).parts.add(contours(c));
            case "Polygon" -> (rv = new VectorState(GLMapVectorObject.Type.Polygon)).parts.add(contours(c));
            case "MultiPolygon" -> {
                rv = new VectorState(GLMapVectorObject.Type.Polygon);
                for (int i = 0; i < c.length(); ++i)
                    rv.parts.add(contours(c.getJSONArray(i)));
            }
            default -> throw new JSONException("Unknown geometry type " + type);
        }
        return rv;
    }

    private static void feature(JSONObject json, List<VectorState> out) throws JSONException {
        switch (json.getString("type")) {
            case "FeatureCollection" -> {
                JSONArray features = json.getJSONArray("features");
                for (int i = 0; i < features.length(); ++i)
                    feature(features.getJSONObject(i), out);
            }
            case "Feature" -> {
                VectorState state = geometry(json.getJSONObject("geometry"));
                JSONObject properties = json.optJSONObject("properties");
                if (properties != null)
                    for (String key : (Iterable<String>) properties::keys)
                        state.tags.put(key, properties.getString(key));
                out.add(state);
            }
            default -> out.add(geometry(json));
        }
    }

    static Object parse(String geoJSON) {
        try {
            List<VectorState> states = new ArrayList<>();
            feature(new JSONObject(geoJSON), states);
            return ShadowGLMapVectorObjectList.list(states);
        } catch (JSONException e) {
            return Handles.systemError(OsConstants.EILSEQ, e.getMessage());
        }
    }

    private static JSONArray json(List<MapPoint> contour) throws JSONException {
        JSONArray rv = new JSONArray();
        for (MapPoint point : contour) {
            MapGeoPoint geo = new MapGeoPoint(point);
            rv.put(new JSONArray().put(geo.lon).put(geo.lat));
        }
        return rv;
    }

    private static JSONArray json(List<List<MapPoint>> part, boolean unwrap) throws JSONException {
        if (unwrap)
            return json(part.get(0));
        JSONArray rv = new JSONArray();
        for (List<MapPoint> contour : part)
            rv.put(json(contour));
        return rv;
    }

    static JSONObject geoJSON(VectorState state) throws JSONException {
        JSONObject geometry = new JSONObject();
        List<List<MapPoint>> first = state.parts.get(0);
        if (state.type == GLMapVectorObject.Type.Point) {
            boolean single = first.get(0).size() == 1;
            geometry.put("type", single ? "Point" : "MultiPoint");
            geometry.put("coordinates", single ? json(first.get(0)).get(0) : json(first.get(0)));
        } else if (state.type == GLMapVectorObject.Type.Line) {
            geometry.put("type", first.size() == 1 ? "LineString" : "MultiLineString");
            geometry.put("coordinates", json(first, first.size() == 1));
        } else if (state.parts.size() == 1) {
            geometry.put("type", "Polygon").put("coordinates", json(first, false));
        } else {
            JSONArray polygons = new JSONArray();
            for (List<List<MapPoint>> part : state.parts)
                polygons.put(json(part, false));
            geometry.put("type", "MultiPolygon").put("coordinates", polygons);
        }
        return new JSONObject().put("type", "Feature").put("geometry", geometry).put("properties", new JSONObject(state.tags));
    }

    // Natives

    @Implementation
    protected long getDisposeFunction() {
        return Handles.DISPOSE;
    }

    @Implementation
    protected boolean isEqual(GLMapVectorObject obj) {
        return state().equals(Handles.of(obj));
    }

    @Implementation
    protected int compare(GLMapVectorObject obj) {
        return obj == null ? 1 : Integer.compare(state().hashCode(), Handles.of(obj).hashCode());
    }

    @Implementation
    public int hashCode() {
        return state().hashCode();
    }

    @Implementation
    protected static Object createFromGeoJSONOrError(String geoJSON) {
        return parse(geoJSON);
    }

    @Implementation
    protected static Object createFromGeoJSONStreamOrError(InputStream geoJSON) {
        try {
            return parse(new String(Server.read(geoJSON), StandardCharsets.UTF_8));
        } catch (IOException e) {
            return Server.errorOf(e);
        }
    }

    @Implementation
    protected static GLMapVectorObject createMultiline(MapPoint[][] geometry) {
        return object(create(GLMapVectorObject.Type.Line, geometry));
    }

    @Implementation
    protected static GLMapVectorObject createMultilineGeo(MapGeoPoint[][] geometry) {
        return createMultiline(points(geometry));
    }

    @Implementation
    protected static GLMapVectorObject createPoint(MapPoint position) {
        return object(create(GLMapVectorObject.Type.Point, new MapPoint[][]{{new MapPoint(position)}}));
    }

    @Implementation
    protected static GLMapVectorObject createGeoPoint(MapGeoPoint position) {
        return createPoint(new MapPoint(position));
    }

    @Implementation
    protected static GLMapVectorObject createPolygon(MapPoint[][] polygon) {
        return object(create(GLMapVectorObject.Type.Polygon, polygon));
    }

    @Implementation
    protected static GLMapVectorObject createPolygonGeo(MapGeoPoint[][] polygon) {
        return createPolygon(points(polygon));
    }

    @Implementation
    protected static GLMapVectorObject createGeoLine(MapGeoPoint startPoint, MapGeoPoint endPoint, double circleRadiusMeters) {
        return createMultilineGeo(new MapGeoPoint[][]{{startPoint, endPoint}});
    }

    @Implementation
    protected int getType() {
        return state().type;
    }

    @Implementation
    protected MapPoint point() {
        return new MapPoint(state().parts.get(0).get(0).get(0));
    }

    @Implementation
    protected GLMapBBox getBBox() {
        return state().bbox();
    }

    @Implementation
    protected String asGeoJSON() {
        try {
            return geoJSON(state()).toString();
        } catch (JSONException e) {
            return null;
        }
    }

    @Implementation
    protected GLMapValue valueForKey(String key) {
        return state().valueForKey(key);
    }

    @Implementation
    protected GLMapValue[] valuesForKey(String key) {
        return state().valuesForKey(key);
    }

    @Implementation
    protected void setValueForKey(String key, String value) {
        state().setValueForKey(key, value);
    }

    @Implementation
    protected GLMapValue localizedName(GLMapLocaleSettings locale) {
        return state().localizedName(locale);
    }

    @Implementation
    protected void copyProperties(GLMapTagsContainer donor) {
        state().copyProperties(donor);
    }

    @Implementation
    protected GLMapVectorStyle getDrawAttributes2(GLMapVectorCascadeStyle style, GLMapLocaleSettings locale, int zoom) {
        return ShadowGLMapVectorCascadeStyle.drawAttributes(style, state(), locale, zoom);
    }
}
