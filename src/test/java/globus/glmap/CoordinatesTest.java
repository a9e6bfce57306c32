/*
 * Checks conversions between geographic coordinates and MapPoint, distance and bearing math, and
 * MapPoint's in-place arithmetic.
 */
package globus.glmap;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoordinatesTest {
    @Test
    public void geoAndMapPoints() {
        TestHost.start();
        MapGeoPoint berlin = new MapGeoPoint(52.52, 13.405), paris = new MapGeoPoint(48.8566, 2.3522);
        MapPoint point = new MapPoint(berlin);
        assertEquals(point, MapPoint.CreateFromGeoCoordinates(52.52, 13.405));
        // Paris lies south of Berlin and gets the larger y, so y grows southward.
        assertTrue(point.y < new MapPoint(paris).y);
        MapGeoPoint back = new MapGeoPoint(point);
        assertEquals(52.52, back.lat, 1e-9);
        assertEquals(13.405, back.lon, 1e-9);
        MapPoint equator = new MapPoint();
        equator.setLatLon(0, 0);
        // Latitude 0, longitude 0 lands in the middle of the range, MapPoint.Max / 2 on both axes.
        assertEquals(new MapPoint(MapPoint.Max / 2.0, MapPoint.Max / 2.0), equator);

        double distance = berlin.distanceToGeoPoint(paris);
        // About 877 km, allowed 877 m (0.1 percent) of error; the MapPoint form of the target must
        // agree to within 1 mm.
        assertEquals(877_460, distance, 877);
        assertEquals(distance, berlin.distanceToPoint(new MapPoint(paris)), 1e-3);
        // Bearing is in degrees clockwise from north: due east along the equator is 90, due west
        // 270.
        assertEquals(90, new MapGeoPoint(0, 10).bearingAngle(0, 20), 1e-9);
        assertEquals(270, new MapGeoPoint(0, 10).bearingAngleToGeoPoint(new MapGeoPoint(0, 0)), 1e-9);
    }

    @Test
    public void mapPointArithmetic() {
        MapPoint p = new MapPoint(1, 2);
        // add changes the point and returns the same instance, so calls chain: (1,2)+(3,4)+(1,1) =
        // (5,7).
        assertSame(p, p.add(new MapPoint(3, 4)).add(1, 1));
        assertEquals(new MapPoint(5, 7), p);
        assertEquals(5, new MapPoint(0, 0).distance(new MapPoint(3, 4)), 0);
        assertEquals(new MapPoint(9, 9), new MapPoint(p).assign(9, 9));
    }
}
