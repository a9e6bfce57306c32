// Stand-in for the native map core (glmapcore), which cannot be had here.
package glmapcore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import globus.glmap.GLNativeObject;

@Implements(value = GLNativeObject.class, isInAndroidSdk = false)
public class ShadowGLNativeObject {
    @Implementation
    protected static void disposeNativeData(long disposeFunction, long id) {
        Handles.remove(id);
    }
}
