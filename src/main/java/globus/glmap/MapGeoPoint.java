/*
 * Latitude/longitude pair with public mutable fields that can be serialized. Conversion from map
 * points and the distance and bearing calculations are native. Equality is exact on both doubles.
 */
package globus.glmap;

import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;

public class MapGeoPoint implements Serializable {
    private static final long serialVersionUID = 1L;

    public @FloatRange(from = -90.0, to = 90.0) double lat;
    public @FloatRange(from = -180.0, to = 180.0) double lon;

    public MapGeoPoint() {}

    public MapGeoPoint(@FloatRange(from = -90.0, to = 90.0) double lat,
                       @FloatRange(from = -180.0, to = 180.0) double lon) {
        this.lat = lat;
        this.lon = lon;
    }

    /**
     * Fills lat and lon by converting src through the native set.
     */
    public MapGeoPoint(@NonNull MapPoint src) {
        set(src);
    }

    public native void set(@NonNull MapPoint src);

    public MapGeoPoint(@NonNull MapGeoPoint src) {
        assign(src);
    }

    public void assign(@NonNull MapGeoPoint src) {
        lat = src.lat;
        lon = src.lon;
    }

    @Override
    public boolean equals(@Nullable Object object) {
        // Compares doubles exactly, so points that differ by any rounding are not equal.
        if (object instanceof MapGeoPoint tPoint) {
            return lat == tPoint.lat && lon == tPoint.lon;
        }
        return false;
    }

    @Override
    public int hashCode(){
        // Truncates each coordinate to an int and keeps its low 16 bits. For lat 55.75 and lon
        // 37.62 that is 55 | (37 << 16) = 2424887, while lat -33.9 becomes -33 & 0xffff = 65503.
        // Points within the same whole degrees share a hash.
        return ((int)lat & 0xffff) | (((int)lon & 0xffff) << 16);
    }

    public native double distance(@FloatRange(from = -90.0, to = 90.0) double lat,
                                  @FloatRange(from = -180.0, to = 180.0) double lon);
    public double distanceToGeoPoint(@NonNull MapGeoPoint p) {
        return distance(p.lat, p.lon);
    }
    public native double distanceToPoint(@NonNull MapPoint p);

    public native double bearingAngleToGeoPoint(@NonNull MapGeoPoint p);
    public native double bearingAngle(@FloatRange(from = -90.0, to = 90.0) double lat,
                                      @FloatRange(from = -180.0, to = 180.0) double lon);
}
