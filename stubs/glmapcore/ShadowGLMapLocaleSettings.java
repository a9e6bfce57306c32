// Stand-in for the native map core (glmapcore), which cannot be had here.
package glmapcore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

import globus.glmap.GLMapLocaleSettings;

@Implements(value = GLMapLocaleSettings.class, isInAndroidSdk = false)
public class ShadowGLMapLocaleSettings {
    @Implementation
    protected static long init(String[] order, int unitSystem) {
        return Handles.put(new Object[]{order.clone(), unitSystem});
    }

    @Implementation
    protected static HashSet<String> getValidLanguages() {
        HashSet<String> rv = new HashSet<>(Arrays.asList(Locale.getISOLanguages()));
        rv.add("native");
        return rv;
    }

    @Implementation
    protected long getDisposeFunction() {
        return Handles.DISPOSE;
    }

    /** The order a locale was made with, as the native side keeps it. */
    static String[] order(GLMapLocaleSettings locale) {
        return (String[]) ((Object[]) Handles.of(locale))[0];
    }
}
