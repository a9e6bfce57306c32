/*
 * Wraps a native snapshot of the map view: its centre, scale, zoom, angle, pitch and origin. It
 * can convert between map coordinates and display coordinates, and it can look up draw styles and
 * nearest points. Most getters take an output object, fill it and return it, so callers can reuse
 * instances. The public findNearestPoint overloads choose a separate private native call according
 * to whether a track or a vector object is given. updateDrawAttributesOfVectorObject writes the
 * looked-up style into the object's drawAttributes field.
 */
package globus.glmap;

import android.graphics.PointF;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class GLMapViewState extends GLNativeObject {

    @Override
    protected native long getDisposeFunction();

    GLMapViewState(long nativeHandle) {
        super(nativeHandle);
    }

    @NonNull
    public native MapPoint getCenter(@NonNull MapPoint outCenter);

    @NonNull
    public MapGeoPoint getGeoCenter(@NonNull MapGeoPoint outCenter) {
        // A temporary MapPoint is filled by getCenter and then converted into outCenter by
        // MapGeoPoint.set, so the caller's object is the one returned.
        outCenter.set(getCenter(new MapPoint()));
        return outCenter;
    }

    public native double getScale();

    public native double getZoom();

    public native float getAngle();

    public native float getPitch();

    @NonNull
    public native PointF getOrigin(@NonNull PointF outOrigin);

    /// Same as updateDrawAttributesOfVectorObject(object, null)
    public boolean updateDrawAttributesOfVectorObject(@NonNull GLMapVectorObject object) {
        return updateDrawAttributesOfVectorObject(object, null);
    }

    /// Updates cache for drawAttributes property.
    /// @param object object will store cached value
    /// @param cascadeStyle optional style to use instead of the default one
    /// @return true if draw attributes were assigned.
    public boolean updateDrawAttributesOfVectorObject(@NonNull GLMapVectorObject object, @Nullable GLMapVectorCascadeStyle cascadeStyle) {
        // A null lookup result overwrites any cached style, and the return value reports whether
        // one was found.
        object.drawAttributes = getDrawAttributes(object, cascadeStyle);
        return object.drawAttributes != null;
    }

    @Nullable
    private native GLMapVectorStyle
    getDrawAttributes(@NonNull GLMapVectorObject object,  @Nullable GLMapVectorCascadeStyle cascadeStyle);

    @Nullable
    public MapPoint findNearestPoint(@NonNull MapPoint pointCrd, @NonNull GLMapTrackData trackData, double distanceConstraint) {
        // Overload resolution selects the track variant at compile time.
        return findNearestTrackPoint(pointCrd, trackData, distanceConstraint);
    }

    @Nullable private native MapPoint
    findNearestTrackPoint(@NonNull MapPoint pointCrd, @NonNull GLMapTrackData trackData, double distanceConstraint);

    @Nullable
    public MapPoint findNearestPoint(@NonNull MapPoint point, @NonNull GLMapVectorObject vectorObject, double distanceConstraint) {
        // Selects the vector-object variant of the native nearest-point search.
        return findNearestVectorPoint(point, vectorObject, distanceConstraint);
    }

    @Nullable
    private native MapPoint findNearestVectorPoint(@NonNull MapPoint point, @NonNull GLMapVectorObject vectorObject, double distanceConstraint);

    /// Searches object near pointCrd in objList between startIdx and endIdx
    @Nullable public native GLMapVectorObject
    findNearPoint(@NonNull GLMapVectorObjectList objList, long startIdx, long endIdx, @NonNull MapPoint pointCrd, double distanceConstraint);

    /**
     * elevation is passed straight through, and the result is written into outPoint.
     */
    @NonNull
    public native PointF convertInternalToDisplay(@NonNull MapPoint pointCrd, float elevation, @NonNull PointF outPoint);

    @NonNull
    public native MapPoint convertDisplayToInternal(double x, double y, @NonNull MapPoint outPoint);
}
