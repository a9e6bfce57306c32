/*
 * Wraps a native style parser, optionally given a callback that loads resource files by name.
 * Style text or bytes are fed in through parseNextBuffer or parseNextString, and finish returns a
 * cascade style or null. getError exposes a GLMapError. parseFromResources is a separate native
 * entry point that returns a style directly.
 */
package globus.glmap;

import android.content.res.AssetManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class GLMapStyleParser extends GLNativeObject {
    protected native long getDisposeFunction();

    protected native static long create(@Nullable ResourceLoadCallback callback);

    /** Create style parser */
    public GLMapStyleParser(@Nullable ResourceLoadCallback callback) {
        super(create(callback));
    }

    /** Create style parser */
    public GLMapStyleParser(@NonNull AssetManager assets, @NonNull String path) {
        // Resources requested by the parser are read from the app assets under path.
        super(create(new AssetResourceLoad(assets, path)));
    }

    /** Create style parser */
    public GLMapStyleParser() {
        super(create(null));
    }

    /**
     * Splits the map into parallel key and value arrays. keySet and values iterate in the same
     * order for an unchanged map, so index i of both arrays belongs to the same entry.
     */
    public void setOptions(@NonNull Map<String, String> options, boolean defaultValue) {
        setOptions(options.keySet().toArray(new String[0]),
                   options.values().toArray(new String[0]),
                   defaultValue);
    }

    private native void setOptions(@NonNull String[] keys,
                                   @NonNull String[] values,
                                   boolean defaultValue);

    public native void setClampZoomMask(int zoomMask);

    public native @Nullable String[] getAllOptions();

    public native @Nullable GLMapError getError();

    public native boolean parseNextBuffer(byte[] data);

    public native boolean parseNextString(@NonNull String data);

    public native @Nullable GLMapVectorCascadeStyle finish();

    public native @Nullable GLMapVectorCascadeStyle parseFromResources();

    public interface ResourceLoadCallback {
        @Nullable byte[] loadResource(@NonNull String filename);
    }

    private record AssetResourceLoad(AssetManager assetManager, String path)
            implements ResourceLoadCallback {
        @Override
        public @Nullable byte[] loadResource(@NonNull String filename) {
            // A request for main.mapcss with path styles opens styles/main.mapcss. Any IOException
            // returns null instead of throwing.
            try (InputStream stream = assetManager.open(path + "/" + filename)) {
                return GLMapUtils.readAllBytes(stream);
            } catch (IOException ignore) {
                return null;
            }
        }
    }
}
