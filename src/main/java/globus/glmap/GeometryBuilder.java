/*
 * Builds a vector object through native calls. A polygon or line is started, contours or points
 * are added from point arrays, flat longitude/latitude arrays or a per-index callback, and build
 * returns the result, which may be null. clear resets the builder.
 */
package globus.glmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class GeometryBuilder extends GLNativeObject {
    public GeometryBuilder() {
        super(create());
    }

    private static native long create();

    @Override
    protected native long getDisposeFunction();

    public native void beginPolygon();
    public native void beginLine();
    public native void addLine(@NonNull MapPoint[] points);
    /// Point parameter - pair (longitude, latitude)
    public native void addLineLonLat(@NonNull double[] lon_lats);

    @FunctionalInterface
    public interface GetPointBlock {
        MapPoint getPoint(int index);
    }

    /// Adds contour parametrized by calling block for each vertex
    public native void addLineCb(int count, @NonNull GetPointBlock block);
    public native void addPoint(@NonNull MapPoint position);
    public native void addPointLatLon(double lat, double lon);

    @Nullable public native GLMapVectorObject build();

    public native void clear();
}
