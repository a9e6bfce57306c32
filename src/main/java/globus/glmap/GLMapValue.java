/*
 * Holds a native value handle and exposes it as a string, as a number or as styled text. Both
 * equality and hashing are done in native code, and equals only reaches it when the other object
 * is a GLMapValue.
 */
package globus.glmap;

import android.text.SpannableString;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class GLMapValue extends GLNativeObject {

    private static native long create(String value);

    public GLMapValue(String value) { super(create(value)); }

    private GLMapValue(long id) {
        super(id);
    }

    @Override
    protected native long getDisposeFunction();

    @Nullable
    public native String getString();

    public native float getNumber();

    @NonNull
    public native SpannableString getSpanned(Object foregroundColor, Object backgroundColor, int disabledColor);

    @NonNull
    public static native String truncate(@NonNull String value, int maxLen, int zoom);

    @Override
    public native int hashCode();

    @Override
    public boolean equals(@Nullable Object obj) {
        // instanceof is false for null and for other types, so nativeEquals is never given a null
        // or a foreign object.
        return (obj instanceof GLMapValue) && nativeEquals((GLMapValue)obj);
    }

    private native boolean nativeEquals(GLMapValue obj);
}
