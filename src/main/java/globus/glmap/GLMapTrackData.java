/*
 * Wraps a native track handle and exposes queries and edits on it as native calls. Each public
 * constructor gets its handle from a static native factory, using either a per-point callback or a
 * list of byte arrays, and passes it to GLNativeObject, which registers it for disposal. The
 * package-private constructor adopts a handle that already exists. The two copy-and-add methods
 * return a GLMapTrackData instead of changing this one in place.
 */
package globus.glmap;

import androidx.annotation.ColorInt;
import androidx.annotation.FloatRange;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

public class GLMapTrackData extends GLNativeObject {

    GLMapTrackData(long id) {
        super(id);
    }

    /**
     * Handed to createWithCallback together with pointCount; each call receives an int index and a
     * long value.
     */
    public interface PointsCallback {
        void fillData(int index, long cp);
    }

    /**
     * The handle is built inside the super argument because a static call there is the only work
     * Java allows before the superclass constructor runs.
     */
    public GLMapTrackData(@NonNull PointsCallback cb, int pointCount) {
        super(createWithCallback(cb, pointCount));
    }

    private static native long createWithCallback(@NonNull PointsCallback cb, @IntRange(from = 0) int pointCount);

    public GLMapTrackData(@NonNull List<byte[]> data) {
        super(createWithData(data));
    }

    private static native long createWithData(@NonNull List<byte[]> data);

    @Override
    protected native long getDisposeFunction();

    public native int getByteCount();

    @NonNull
    public native GLMapBBox getBBox();

    public native double calculateLength();

    @NonNull
    public native double[] sample(@NonNull double[] lineDistances);

    @NonNull
    public native GLMapTrackData copyTrackAndAddPoint(@FloatRange(from = 0.0, to = MapPoint.Max) double x, @FloatRange(from = 0.0, to = MapPoint.Max) double y, int color, boolean ignoreBreaks);

    @NonNull
    public native GLMapTrackData copyTrackAndAddGeoPoint(@FloatRange(from = -90, to = 90) double lat, @FloatRange(from = -180, to = 180) double lon,
                                                         int color, boolean ignoreBreaks);

    @NonNull
    public native MapPoint pointAtLineDistance(@FloatRange(from = 0) double lineDistance);

    /**
     * nearestPoint may be null.
     */
    public native double lineDistanceToPoint(@NonNull MapPoint point, @Nullable MapPoint nearestPoint, @FloatRange(from = 0) double maxDistance);

    public static native void setPointData(long nativeHandle, int color, int segmentNumber, int pointNumber);

    public static native void setPointDataGeo(long nativeHandle, @FloatRange(from = -90, to = 90) double lat, @FloatRange(from = -180, to = 180) double lon, @ColorInt int color);
}
