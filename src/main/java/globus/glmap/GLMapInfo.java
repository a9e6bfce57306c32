/*
 * Java handle for a native map-info object. Every data accessor is a native call on the instance
 * value given to the constructor. Equality and hashing go by map ID. The nested annotation types
 * hold int constants: dataset bit masks, dataset indexes and state values.
 */
package globus.glmap;

import android.content.res.AssetManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class GLMapInfo extends GLNativeObject {

    /**
     * Only code in this package can wrap a native instance.
     */
    GLMapInfo(long instance) {
        super(instance);
    }

    @Override
    protected native long getDisposeFunction();

    @Override
    public boolean equals(@Nullable Object other) {
        // Two separate handles for the same map ID compare equal.
        return (other instanceof GLMapInfo && getMapID() == ((GLMapInfo) other).getMapID());
    }

    @Override
    public int hashCode() {
        // The cast keeps only the low 32 bits, so IDs that differ only above that share a hash,
        // which still agrees with equals.
        return (int)getMapID();
    }


    /**
     * Bits combine with OR, so ALL is 1|2|4 = 7.
     */
    @Retention(RetentionPolicy.SOURCE)
    public static @interface DataSetMask {
        static int MAP = 1;
        static int NAVIGATION = 2;
        static int ELEVATION = 4;
        static int ALL = (MAP | NAVIGATION | ELEVATION);
    }

    /**
     * Index n here matches mask bit 1<<n, so ELEVATION index 2 pairs with mask 4; COUNT is the
     * number of indexes.
     */
    @Retention(RetentionPolicy.SOURCE)
    public static @interface DataSet {
        static int MAP = 0;
        static int NAVIGATION = 1;
        static int ELEVATION = 2;
        static int COUNT = 3;
    }

    @Retention(RetentionPolicy.SOURCE)
    public static @interface State {
        static int REMOVED = 0;
        static int NOT_DOWNLOADED = 1;
        static int DOWNLOADED = 2;
        static int NEED_UPDATE = 3;
        static int NEED_RESUME = 4;
        static int IN_PROGRESS = 5;
    }

    public native @NonNull String getLocalizedName(@NonNull GLMapLocaleSettings localeResolved);

    public static long WorldMapID = 3;

    public native long getMapID();
    public native double getLon();
    public native double getLat();

    public native boolean hasChild(long id);
    public native @Nullable GLMapInfo getParent();
    public native @Nullable GLMapInfo[] getMaps();
    public native boolean isCollection();

    public native double distanceToMapBorders(@NonNull MapPoint point);

    public native int getState(int dataset);
    public native boolean hasState(int states, int dataset);
    public native int dataSetsWithState(int state);

    public native long getSizeOnServer(int dataSet);
    public native long getSizeOnDisk(int dataSet);
    public native long getTempSize(int dataSet);

    public native @NonNull byte[] serializeState(int datasets);
    public native boolean deserializeState(int datasets, @NonNull byte[] state, AssetManager assets);

    public native @Nullable String getIsoCode();
    public native @Nullable GLMapVectorObject getPolygons();
}
