/*
 * Tests GLMapTrackData built from a point callback and from packed segments: length, byte size,
 * bounds, sampling, nearest-point search, copying with an extra point and position along the line.
 */
package globus.glmap;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GLMapTrackDataTest {
    private static byte[] packed(MapPoint... points) {
        // Each point takes 20 bytes, little-endian: x and y as doubles, then a 4-byte int.
        ByteBuffer rv = ByteBuffer.allocate(points.length * 20).order(ByteOrder.LITTLE_ENDIAN);
        for (MapPoint p : points)
            rv.putDouble(p.x).putDouble(p.y).putInt(0xFF0000FF);
        return rv.array();
    }

    @Test
    public void tracks() {
        TestHost.start();
        // Three points along the equator, one degree apart.
        GLMapTrackData track = new GLMapTrackData((index, cp) -> GLMapTrackData.setPointDataGeo(cp, 0, index, 0xFFFF0000), 3);
        double degree = new MapGeoPoint(0, 0).distance(0, 1);
        assertEquals(2 * degree, track.calculateLength(), 1e-6);
        // 3 points times 20 bytes is 60.
        assertEquals(60, track.getByteCount());
        GLMapBBox bbox = track.getBBox();
        assertEquals(MapPoint.CreateFromGeoCoordinates(0, 2).x, bbox.origin_x + bbox.size_x, 1e-6);

        // Samples at distance 0 and one degree; with two doubles per sample, samples[2] is the
        // second sample's x, at longitude 1.
        double[] samples = track.sample(new double[]{0, degree});
        assertEquals(MapPoint.CreateFromGeoCoordinates(0, 1).x, samples[2], 1e-6);

        MapPoint nearest = new MapPoint();
        MapPoint above = MapPoint.CreateFromGeoCoordinates(0.001, 0.5);
        // A point just north of the midpoint projects half a degree along the line into nearest. A
        // point one degree north is beyond the given maximum, so -1 comes back.
        assertEquals(0.5 * degree, track.lineDistanceToPoint(above, nearest, 1e4), 1e-3);
        assertEquals(0.5, new MapGeoPoint(nearest).lon, 1e-9);
        assertEquals(-1, track.lineDistanceToPoint(MapPoint.CreateFromGeoCoordinates(1, 0.5), nearest, 1e4), 0);

        // The copy gains a fourth point at longitude 3 while the source keeps its length.
        GLMapTrackData longer = track.copyTrackAndAddGeoPoint(0, 3, 0xFF00FF00, false);
        assertEquals(3 * degree, longer.calculateLength(), 1e-6);
        assertEquals(2 * degree, track.calculateLength(), 1e-6);

        // Two segments from packed data: the gap between them is not counted.
        GLMapTrackData segments = new GLMapTrackData(List.of(
                packed(MapPoint.CreateFromGeoCoordinates(0, 0), MapPoint.CreateFromGeoCoordinates(0, 1)),
                packed(MapPoint.CreateFromGeoCoordinates(0, 5), MapPoint.CreateFromGeoCoordinates(0, 6))));
        // Two segments of two points each: 4 times 20 is 80 bytes.
        assertEquals(80, segments.getByteCount());
        assertEquals(2 * degree, segments.calculateLength(), 1e-6);
        // 1.5 degrees along: the first segment uses 1, leaving 0.5 into the second, which starts
        // at longitude 5.
        assertEquals(5.5, new MapGeoPoint(segments.pointAtLineDistance(1.5 * degree)).lon, 1e-9);
    }
}
