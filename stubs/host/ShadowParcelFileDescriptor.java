// Part of the Android host that Robolectric lacks on a JVM, not of the native map core:
// ParcelFileDescriptor.detachFd, whose real code needs Android's own FileDescriptor.
package host;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@Implements(ParcelFileDescriptor.class)
public class ShadowParcelFileDescriptor extends org.robolectric.shadows.ShadowParcelFileDescriptor {
    /** Files whose descriptors were handed to their callers, who own and close them. */
    private static final Set<Object> detached = ConcurrentHashMap.newKeySet();

    @Implementation
    protected int detachFd() {
        int fd = getFd();
        Class<org.robolectric.shadows.ShadowParcelFileDescriptor> type = org.robolectric.shadows.ShadowParcelFileDescriptor.class;
        // A descriptor that wraps another (as a content resolver gives) detaches the one it wraps.
        for (Object pfd = ReflectionHelpers.getField(this, "realObject"); pfd != null; pfd = ReflectionHelpers.getField(pfd, "mWrapped")) {
            Object shadow = Shadow.extract(pfd);
            detached.add(ReflectionHelpers.getField(shadow, "file"));
            ReflectionHelpers.setField(type, shadow, "file", null);
        }
        return fd;
    }
}
