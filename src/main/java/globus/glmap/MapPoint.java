/*
 * Point in the library's internal planar coordinates, whose x and y are annotated to lie between 0
 * and Max. Geographic conversion is native. Copying, distance and addition are plain Java, and the
 * mutators return this so calls can be chained.
 */
package globus.glmap;

import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;

public class MapPoint implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Equals 2^30 = 1073741824 and is the upper bound on each coordinate.
     */
    public static final int Max = 1024*1024*1024;

    public @FloatRange(from = 0.0, to = Max) double x;
    public @FloatRange(from = 0.0, to = Max) double y;

    public MapPoint() {}

    public MapPoint(@FloatRange(from = 0.0, to = Max) double x,
                    @FloatRange(from = 0.0, to = Max) double y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Fills x and y by converting p through the native set.
     */
    public MapPoint(@NonNull MapGeoPoint p) {
        set(p);
    }

    public native void set(@NonNull MapGeoPoint p);
    public native void setLatLon(double lat, double lon);

    public static native
    MapPoint CreateFromGeoCoordinates(@FloatRange(from = -90, to = 90) double lat, @FloatRange(from = -180, to = 180) double lon);

    public MapPoint(@NonNull MapPoint src) {
        assign(src);
    }
    /**
     * Copies both fields and returns this, so one instance can be reused as an output.
     */
    public MapPoint assign(@NonNull MapPoint src) {
        x = src.x;
        y = src.y;
        return this;
    }
    public MapPoint assign(@FloatRange(from = 0.0, to = Max) double x,
                           @FloatRange(from = 0.0, to = Max) double y) {
        this.x = x;
        this.y = y;
        return this;
    }
    public double distance(@FloatRange(from = 0.0, to = Max) double x,
                           @FloatRange(from = 0.0, to = Max) double y) {
        // Euclidean distance in internal units; from (0,0) to (3,4) it is 5.
        return Math.hypot(this.x - x, this.y - y);
    }
    public double distance(MapPoint p) {
        return distance(p.x, p.y);
    }
    public MapPoint add(@NonNull MapPoint p) {
        return add(p.x, p.y);
    }
    public MapPoint add(@FloatRange(from = 0.0, to = Max) double x,
                        @FloatRange(from = 0.0, to = Max) double y) {
        // Changes this point in place instead of creating a new one.
        this.x += x;
        this.y += y;
        return this;
    }

    @Override
    public boolean equals(@Nullable Object object) {
        if (object instanceof MapPoint tPoint) {
            // Exact double comparison on both axes.
            return x == tPoint.x && y == tPoint.y;
        }
        return false;
    }

    @Override
    public int hashCode(){
        // Truncates each axis and keeps its low 16 bits; x = 70000.5 gives 70000 & 0xffff = 4464.
        // Points whose axes differ by multiples of 65536 collide.
        return ((int)x & 0xffff) | (((int)y & 0xffff) << 16);
    }
}
