// Stand-in for the native map core (glmapcore), which cannot be had here: spherical Web Mercator
// onto 0..MapPoint.Max, y growing southwards.
package glmapcore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import globus.glmap.MapGeoPoint;
import globus.glmap.MapPoint;

@Implements(value = MapPoint.class, isInAndroidSdk = false)
public class ShadowMapPoint {
    @RealObject
    private MapPoint real;

    static double x(double lon) {
        return (lon + 180) / 360 * MapPoint.Max;
    }

    static double y(double lat) {
        double phi = Math.toRadians(lat);
        return (1 - Math.log(Math.tan(Math.PI / 4 + phi / 2)) / Math.PI) / 2 * MapPoint.Max;
    }

    static double lon(double x) {
        return x / MapPoint.Max * 360 - 180;
    }

    static double lat(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / MapPoint.Max))));
    }

    @Implementation
    protected void set(MapGeoPoint p) {
        setLatLon(p.lat, p.lon);
    }

    @Implementation
    protected void setLatLon(double lat, double lon) {
        real.x = x(lon);
        real.y = y(lat);
    }

    @Implementation
    protected static MapPoint CreateFromGeoCoordinates(double lat, double lon) {
        return new MapPoint(x(lon), y(lat));
    }
}
