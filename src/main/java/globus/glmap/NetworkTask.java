/*
 * Native network request made from a URL. Its header, method, post data and form file are set
 * through native calls, start takes a callback that receives the response buffer, its size and an
 * optional error, and cancel stops the task.
 */
package globus.glmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.ByteBuffer;

public class NetworkTask extends GLNativeObject {

    @Override
    protected native long getDisposeFunction();

    private static native long create(@NonNull String url);

    public NetworkTask(@NonNull String url) {
        super(create(url));
    }

    public native void setHeader(@NonNull String field, @NonNull String value);
    public native void setMethod(@Nullable String method);
    public native void setPostData(@NonNull byte[] data);
    public native void setFormFile(@NonNull String name, @NonNull byte[] content);

    public interface Callback {
        /**
         * data and error are both nullable; dataSize is passed separately from the buffer.
         */
        void onFinished(@Nullable ByteBuffer data, long dataSize, @Nullable GLMapError error);
    }

    public native void start(@NonNull Callback cb);
    public native void cancel();
}
