/*
 * Native set of map points that supports plain and uniqueness-checked inserts, membership tests
 * and a nearest-point query that may return null.
 */
package globus.glmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class MapPointSet extends GLNativeObject {

    public MapPointSet() {
        super(create());
    }

    private static
    native long create();

    @Override
    protected native long getDisposeFunction();

    public native void insert(@NonNull MapPoint point);
    public native boolean insertUnique(@NonNull MapPoint point);
    public native boolean contains(@NonNull MapPoint point);
    public native @Nullable MapPoint nearest(@NonNull MapPoint point);
}
