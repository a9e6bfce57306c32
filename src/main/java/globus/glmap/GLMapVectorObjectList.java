package globus.glmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Native list of vector objects; indexes are long.
 */
public class GLMapVectorObjectList extends GLNativeObject {

    private GLMapVectorObjectList(long nativeHandle) {
        super(nativeHandle);
    }

    public GLMapVectorObjectList() {
        super(create());
    }

    static native long create();

    @Override
    protected native long getDisposeFunction();

    @NonNull
    public native GLMapBBox getBBox();

    @NonNull
    public native GLMapVectorObject[] toArray();

    /// Return number of objects in this list
    public native long size();

    @NonNull
    public native GLMapVectorObject get(long idx);

    /// Searches key in attributes of objects and compares with specified value
    @Nullable
    public native GLMapVectorObject find(@NonNull String key, @NonNull String value);

    /// Searches object in this list and returns index.
    public native long indexOf(@Nullable GLMapVectorObject object);

    /// Inserts object at specified position.
    public native void insertObject(long idx, @NonNull GLMapVectorObject object);

    /**
     * Coordinates are in lon, lat order, which is the reverse of the geo helpers elsewhere.
     */
    public native boolean addPoint(long idx, double lon, double lat);

    /// Updates point at specified position
    public native boolean updatePoint(long idx, double lon, double lat);

    /// Removes object at specified position
    public native void remove(long idx);

    /**
     * A null value is passed on to native code as it is.
     */
    public native void setObjectTag(long idx, @NonNull String key, @Nullable String value);

    /**
     * Like setObjectTag, but the value is limited by maxLength and maxComplexity.
     */
    public native void setObjectTagTruncated(long idx, @NonNull String key, @Nullable String value, int maxLength, int maxComplexity);

    /// Clusters objects in list.
    public native GLMapVectorObjectList[]
    cluster(double tileSize);
}
