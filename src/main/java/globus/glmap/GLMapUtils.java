/*
 * Holds one static helper that drains an InputStream into a byte array; the private constructor
 * prevents instances.
 */
package globus.glmap;

import androidx.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class GLMapUtils {
    private GLMapUtils() {}

    /**
     * Reads the stream to its end; InputStream.readAllBytes needs API 33.
     */
    @NonNull
    static byte[] readAllBytes(@NonNull InputStream stream) throws IOException {
        ByteArrayOutputStream rv = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        // A short read just loops again; only -1 ends the copy.
        while ((read = stream.read(buffer)) != -1)
            rv.write(buffer, 0, read);
        return rv.toByteArray();
    }
}
