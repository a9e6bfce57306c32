/*
 * Builds a native locale-settings object from a language order and a unit system, and keeps both
 * in Java fields. The default constructor puts the device's default language before "native" and
 * uses International units.
 */
package globus.glmap;

import androidx.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashSet;
import java.util.Locale;

public class GLMapLocaleSettings extends GLNativeObject {

    @Retention(RetentionPolicy.SOURCE)
    public static @interface UnitSystem {
        static int International = 0;
        static int Imperial = 1;
        static int Nautical = 2;
    }

    public final @NonNull String[] order;
    public final int unitSystem;

    private static native long init(@NonNull String[] order, int unitSystem);

    static public native @NonNull HashSet<String> getValidLanguages();

    @Override
    protected native long getDisposeFunction();

    public GLMapLocaleSettings() {
        this(new String[]{Locale.getDefault().getLanguage(), "native"}, UnitSystem.International );
    }

    public GLMapLocaleSettings(@NonNull String[] order, int unitSystem) {
        // The native object is built before the fields are set, and order stores the caller's
        // array itself, not a copy.
        super(init(order, unitSystem));
        this.order = order;
        this.unitSystem = unitSystem;
    }
}
