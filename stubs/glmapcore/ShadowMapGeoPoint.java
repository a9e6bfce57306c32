// Stand-in for the native map core (glmapcore), which cannot be had here: great-circle distance
// and initial bearing on a sphere.
package glmapcore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import globus.glmap.MapGeoPoint;
import globus.glmap.MapPoint;

@Implements(value = MapGeoPoint.class, isInAndroidSdk = false)
public class ShadowMapGeoPoint {
    static final double EARTH_RADIUS = 6371008.8;

    @RealObject
    private MapGeoPoint real;

    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dp / 2), 2) + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(dl / 2), 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    @Implementation
    protected void set(MapPoint src) {
        real.lat = ShadowMapPoint.lat(src.y);
        real.lon = ShadowMapPoint.lon(src.x);
    }

    @Implementation
    protected double distance(double lat, double lon) {
        return distance(real.lat, real.lon, lat, lon);
    }

    @Implementation
    protected double distanceToPoint(MapPoint p) {
        return distance(ShadowMapPoint.lat(p.y), ShadowMapPoint.lon(p.x));
    }

    @Implementation
    protected double bearingAngleToGeoPoint(MapGeoPoint p) {
        return bearingAngle(p.lat, p.lon);
    }

    @Implementation
    protected double bearingAngle(double lat, double lon) {
        double p1 = Math.toRadians(real.lat), p2 = Math.toRadians(lat);
        double dl = Math.toRadians(lon - real.lon);
        double angle = Math.toDegrees(Math.atan2(Math.sin(dl) * Math.cos(p2),
                Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl)));
        return (angle + 360) % 360;
    }
}
