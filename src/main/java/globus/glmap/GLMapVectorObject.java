/*
 * Wraps a native map object of point, line or polygon geometry together with its key/value tags.
 * Objects come from static native factories, which take GeoJSON text or a stream, coordinate
 * arrays in map or geographic units, or two points for a geo line. Equality, ordering and hashing
 * are native. drawAttributes caches a style that is looked up from a cascade style, locale and
 * zoom, either here or through GLMapViewState. The package-private counters and index accessors
 * describe the geometry as flat point and line ranges.
 */
package globus.glmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.InputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class GLMapVectorObject extends GLNativeObject implements GLMapTagsContainer {

    /**
     * Cached style for drawing this object; it is null until an update succeeds and is set back to
     * null when an update finds no style.
     */
    @Nullable
    public GLMapVectorStyle drawAttributes;

    private GLMapVectorObject(long nativeHandle) {
        super(nativeHandle);
    }

    @Override
    protected native long getDisposeFunction();

    private native boolean isEqual(GLMapVectorObject obj);

    public native int compare(@Nullable GLMapVectorObject obj);

    @Override
    public native int hashCode();

    @Override
    public boolean equals(@Nullable Object obj) {
        // Returns false for null and for non-GLMapVectorObject arguments without calling native
        // code.
        return (obj instanceof GLMapVectorObject) && isEqual((GLMapVectorObject)obj);
    }

    public static native Object
    createFromGeoJSONOrError(@NonNull String geoJSONString);

    /**
     * Turns the mixed result of the error variant into a list or an exception. A GLMapError
     * supplies its message, and any other result, including null, produces "NoMessage".
     */
    public static GLMapVectorObjectList
    createFromGeoJSONOrThrow(@NonNull String geoJSONString)
    throws Exception {
        Object result = createFromGeoJSONOrError(geoJSONString);
        if (result instanceof GLMapVectorObjectList)
            return (GLMapVectorObjectList) result;
        else
            throw new Exception(result instanceof GLMapError ? ((GLMapError) result).message : "NoMessage");
    }

    @Nullable
    public static native Object
    createFromGeoJSONStreamOrError(@NonNull InputStream geoJSON);

    /**
     * Applies the same result conversion as createFromGeoJSONOrThrow to the stream variant.
     */
    @NonNull
    public static GLMapVectorObjectList
    createFromGeoJSONStreamOrThrow(@NonNull InputStream geoJSON)
    throws Exception {
        Object result = createFromGeoJSONStreamOrError(geoJSON);
        if (result instanceof GLMapVectorObjectList)
            return (GLMapVectorObjectList) result;
        else
            throw new Exception(result instanceof GLMapError ? ((GLMapError) result).message : "NoMessage");
    }

    @NonNull
    public static native GLMapVectorObject createMultiline(@NonNull MapPoint[][] geometry);

    @NonNull
    public static native GLMapVectorObject createMultilineGeo(@NonNull MapGeoPoint[][] geometry);

    @NonNull
    public static native GLMapVectorObject createPoint(@NonNull MapPoint position);

    @NonNull
    public static native GLMapVectorObject createGeoPoint(@NonNull MapGeoPoint position);

    @NonNull
    public static native GLMapVectorObject createPolygon(@NonNull MapPoint[][] polygon);

    @NonNull
    public static native GLMapVectorObject createPolygonGeo(@NonNull MapGeoPoint[][] polygon);

    @NonNull
    public static native GLMapVectorObject createGeoLine(@NonNull MapGeoPoint startPoint, @NonNull MapGeoPoint endPoint, double circleRadiusMeters);

    /// Map object type that corresponds to geometry
    public native int
    getType();

    /// Point coordinates of object.
    @NonNull public native MapPoint
    point();

    /**
     * Bit flags that can be combined with OR; All is 1 | 2 | 4 = 7. With SOURCE retention the
     * annotation is not kept in class files.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {
        /**
         * No bits set.
         */
        int Unknown = 0x0;
        /// POINT type
        int Point = 0x1;
        /// LINE or MULTILINE type
        int Line = 0x2;
        /// POLYGON type
        int Polygon = 0x4;
        /// Combination of Point, Line and Polygon.
        int All = (Point | Line | Polygon);
    }

    public native
    @NonNull
    GLMapBBox
    getBBox();

    @Nullable
    public native String
    asGeoJSON();

    @Override
    @Nullable
    public native
    GLMapValue valueForKey(String key);

    @Override
    @Nullable
    public native
    GLMapValue[] valuesForKey(String key);

    @Override
    public native void setValueForKey(@NonNull String key, @Nullable String value);

    @Override
    @Nullable
    public native GLMapValue localizedName( @NonNull GLMapLocaleSettings locale);

    @Override
    public native void copyProperties(GLMapTagsContainer donor);

    private native
    GLMapVectorStyle getDrawAttributes2(@NonNull GLMapVectorCascadeStyle style, @NonNull GLMapLocaleSettings locale, int zoom);

    native int getPointCount();
    native int getLineCount();
    native int getPolygonCount();
    native int getLinePointStart(int lineNumber);
    native int getLinePointCount(int lineNumber);
    native int getPolygonLineStart(int polygonNumber);
    native int getPolygonLineCount(int polygonNumber);
    /**
     * Writes the coordinate into outCoordinate instead of returning a new point.
     */
    native void getPointAtIndex(int pointNumber, MapPoint outCoordinate);

    public boolean updateDrawAttributes(
            @NonNull GLMapVectorCascadeStyle cascadeStyle,
            @NonNull GLMapLocaleSettings localeSettings,
            int zoom)
    {
        // The field is assigned even when the result is null, so a failed lookup clears any style
        // cached earlier.
        drawAttributes = getDrawAttributes2(cascadeStyle, localeSettings, zoom);
        return drawAttributes != null;
    }
}
