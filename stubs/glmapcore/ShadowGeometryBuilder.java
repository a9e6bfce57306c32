// Stand-in for the native map core (glmapcore), which cannot be had here: a builder of line and
// polygon objects.
package glmapcore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.ArrayList;
import java.util.List;

import globus.glmap.GLMapVectorObject;
import globus.glmap.GeometryBuilder;
import globus.glmap.MapPoint;
import glmapcore.ShadowGLMapVectorObject.VectorState;

@Implements(value = GeometryBuilder.class, isInAndroidSdk = false)
public class ShadowGeometryBuilder {
    /** Contours added since the last clear: a new part for each beginPolygon. */
    static final class Building {
        int type = GLMapVectorObject.Type.Line;
        final List<List<List<MapPoint>>> parts = new ArrayList<>();

        List<List<MapPoint>> part() {
            if (parts.isEmpty())
                parts.add(new ArrayList<>());
            return parts.get(parts.size() - 1);
        }
    }

    @RealObject
    private GeometryBuilder real;

    private Building building() {
        return Handles.of(real);
    }

    @Implementation
    protected static long create() {
        return Handles.put(new Building());
    }

    @Implementation
    protected long getDisposeFunction() {
        return Handles.DISPOSE;
    }

    @Implementation
    protected void beginPolygon() {
        building().type = GLMapVectorObject.Type.Polygon;
        building().parts.add(new ArrayList<>());
    }

    @Implementation
    protected void beginLine() {
        building().type = GLMapVectorObject.Type.Line;
    }

    @Implementation
    protected void addLine(MapPoint[] points) {
        List<MapPoint> contour = new ArrayList<>();
        for (MapPoint point : points)
            contour.add(new MapPoint(point));
        building().part().add(contour);
    }

    @Implementation
    protected void addLineLonLat(double[] lonLats) {
        MapPoint[] points = new MapPoint[lonLats.length / 2];
        for (int i = 0; i < points.length; ++i)
            points[i] = MapPoint.CreateFromGeoCoordinates(lonLats[2 * i + 1], lonLats[2 * i]);
        addLine(points);
    }

    @Implementation
    protected void addLineCb(int count, GeometryBuilder.GetPointBlock block) {
        MapPoint[] points = new MapPoint[count];
        for (int i = 0; i < count; ++i)
            points[i] = block.getPoint(i);
        addLine(points);
    }

    /** Adds a point to the last contour, starting one when there is none. */
    @Implementation
    protected void addPoint(MapPoint position) {
        List<List<MapPoint>> part = building().part();
        if (part.isEmpty())
            part.add(new ArrayList<>());
        part.get(part.size() - 1).add(new MapPoint(position));
    }

    @Implementation
    protected void addPointLatLon(double lat, double lon) {
        addPoint(MapPoint.CreateFromGeoCoordinates(lat, lon));
    }

    @Implementation
    protected GLMapVectorObject build() {
        Building building = building();
        VectorState rv = new VectorState(building.type);
        for (List<List<MapPoint>> part : building.parts)
            if (part.stream().anyMatch(contour -> !contour.isEmpty()))
                rv.parts.add(part);
        if (rv.parts.isEmpty())
            return null;
        if (rv.type == GLMapVectorObject.Type.Line && rv.parts.size() > 1) {
            List<List<MapPoint>> lines = new ArrayList<>();
            rv.parts.forEach(lines::addAll);
            rv.parts.clear();
            rv.parts.add(lines);
        }
        return ShadowGLMapVectorObject.object(rv);
    }

    @Implementation
    protected void clear() {
        building().parts.clear();
    }
}
