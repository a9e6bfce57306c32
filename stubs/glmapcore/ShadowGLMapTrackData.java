// Stand-in for the native map core (glmapcore), which cannot be had here: tracks as points with
// colour and segment; distances along them in metres.
package glmapcore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import globus.glmap.GLMapBBox;
import globus.glmap.GLMapTrackData;
import globus.glmap.MapGeoPoint;
import globus.glmap.MapPoint;

@Implements(value = GLMapTrackData.class, isInAndroidSdk = false)
public class ShadowGLMapTrackData {
    /** Bytes of a packed point: x and y doubles, colour int, little-endian. */
    private static final int POINT_BYTES = 20;

    static final class TrackPoint {
        double x, y;
        int color, segment;

        TrackPoint(double x, double y, int color, int segment) {
            this.x = x;
            this.y = y;
            this.color = color;
            this.segment = segment;
        }
    }

    /** The handle fillData gets: a point of a track being built. */
    record Slot(TrackPoint point) {
    }

    @RealObject
    private GLMapTrackData real;

    private List<TrackPoint> points() {
        return Handles.of(real);
    }

    private static GLMapTrackData track(List<TrackPoint> points) {
        return Handles.wrap(GLMapTrackData.class, points);
    }

    @Implementation
    protected static long createWithCallback(GLMapTrackData.PointsCallback cb, int pointCount) {
        List<TrackPoint> points = new ArrayList<>();
        for (int i = 0; i < pointCount; ++i) {
            TrackPoint point = new TrackPoint(0, 0, 0, 0);
            long slot = Handles.put(new Slot(point));
            cb.fillData(i, slot);
            Handles.remove(slot);
            points.add(point);
        }
        return Handles.put(points);
    }

    @Implementation
    protected static long createWithData(List<byte[]> data) {
        List<TrackPoint> points = new ArrayList<>();
        for (int segment = 0; segment < data.size(); ++segment) {
            ByteBuffer buffer = ByteBuffer.wrap(data.get(segment)).order(ByteOrder.LITTLE_ENDIAN);
            while (buffer.remaining() >= POINT_BYTES)
                points.add(new TrackPoint(buffer.getDouble(), buffer.getDouble(), buffer.getInt(), segment));
        }
        return Handles.put(points);
    }

    @Implementation
    protected long getDisposeFunction() {
        return Handles.DISPOSE;
    }

    @Implementation
    protected int getByteCount() {
        return points().size() * POINT_BYTES;
    }

    @Implementation
    protected GLMapBBox getBBox() {
        GLMapBBox rv = new GLMapBBox();
        for (TrackPoint point : points())
            rv.addPoint(point.x, point.y);
        return rv;
    }

    /** Metres between point i and the next one of its segment, or NaN at a segment's end. */
    private static double metres(List<TrackPoint> points, int i) {
        TrackPoint a = points.get(i), b = points.get(i + 1);
        if (a.segment != b.segment)
            return Double.NaN;
        return new MapGeoPoint(new MapPoint(a.x, a.y)).distanceToPoint(new MapPoint(b.x, b.y));
    }

    @Implementation
    protected double calculateLength() {
        double rv = 0;
        for (int i = 0; i + 1 < points().size(); ++i)
            if (!Double.isNaN(metres(points(), i)))
                rv += metres(points(), i);
        return rv;
    }

    @Implementation
    protected MapPoint pointAtLineDistance(double lineDistance) {
        List<TrackPoint> points = points();
        double passed = 0;
        for (int i = 0; i + 1 < points.size(); ++i) {
            double step = metres(points, i);
            if (Double.isNaN(step))
                continue;
            if (passed + step >= lineDistance) {
                double f = step == 0 ? 0 : (lineDistance - passed) / step;
                TrackPoint a = points.get(i), b = points.get(i + 1);
                return new MapPoint(a.x + (b.x - a.x) * f, a.y + (b.y - a.y) * f);
            }
            passed += step;
        }
        TrackPoint last = points.get(points.size() - 1);
        return new MapPoint(last.x, last.y);
    }

    /** x and y of the point at each distance. */
    @Implementation
    protected double[] sample(double[] lineDistances) {
        double[] rv = new double[lineDistances.length * 2];
        for (int i = 0; i < lineDistances.length; ++i) {
            MapPoint point = pointAtLineDistance(lineDistances[i]);
            rv[2 * i] = point.x;
            rv[2 * i + 1] = point.y;
        }
        return rv;
    }

    /**
     * The distance along the line, in metres, to the point of the line nearest to the given one,
     * or -1 when that is farther than maxDistance map units.
     */
    @Implementation
    protected double lineDistanceToPoint(MapPoint point, MapPoint nearestPoint, double maxDistance) {
        List<TrackPoint> points = points();
        double passed = 0, best = Double.MAX_VALUE, rv = -1;
        MapPoint nearest = null;
        for (int i = 0; i + 1 < points.size(); ++i) {
            double step = metres(points, i);
            if (Double.isNaN(step))
                continue;
            TrackPoint a = points.get(i), b = points.get(i + 1);
            double dx = b.x - a.x, dy = b.y - a.y, length = dx * dx + dy * dy;
            double f = length == 0 ? 0 : Math.max(0, Math.min(1, ((point.x - a.x) * dx + (point.y - a.y) * dy) / length));
            MapPoint candidate = new MapPoint(a.x + dx * f, a.y + dy * f);
            if (candidate.distance(point) < best) {
                best = candidate.distance(point);
                nearest = candidate;
                rv = passed + step * f;
            }
            passed += step;
        }
        if (nearest == null || best > maxDistance)
            return -1;
        if (nearestPoint != null)
            nearestPoint.assign(nearest);
        return rv;
    }

    @Implementation
    protected GLMapTrackData copyTrackAndAddPoint(double x, double y, int color, boolean ignoreBreaks) {
        List<TrackPoint> copy = new ArrayList<>();
        for (TrackPoint point : points())
            copy.add(new TrackPoint(point.x, point.y, point.color, point.segment));
        copy.add(new TrackPoint(x, y, color, copy.isEmpty() ? 0 : copy.get(copy.size() - 1).segment));
        return track(copy);
    }

    @Implementation
    protected GLMapTrackData copyTrackAndAddGeoPoint(double lat, double lon, int color, boolean ignoreBreaks) {
        MapPoint point = MapPoint.CreateFromGeoCoordinates(lat, lon);
        return copyTrackAndAddPoint(point.x, point.y, color, ignoreBreaks);
    }

    @Implementation
    protected static void setPointData(long nativeHandle, int color, int segmentNumber, int pointNumber) {
        TrackPoint point = Handles.<Slot>get(nativeHandle).point();
        point.color = color;
        point.segment = segmentNumber;
    }

    @Implementation
    protected static void setPointDataGeo(long nativeHandle, double lat, double lon, int color) {
        TrackPoint point = Handles.<Slot>get(nativeHandle).point();
        MapPoint p = MapPoint.CreateFromGeoCoordinates(lat, lon);
        point.x = p.x;
        point.y = p.y;
        point.color = color;
    }
}
