/*
 * Wraps a native relation whose tag access, JSON conversion, equality and hashing are all
 * implemented natively.
 */
package globus.glmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class GLMapRelation extends GLNativeObject implements GLMapTagsContainer {
    private GLMapRelation(long native_object) {
        super(native_object);
    }

    protected native long getDisposeFunction();

    @Override
    public native int hashCode();
    private native boolean isEqual(@NonNull GLMapRelation other);
    @Override
    public boolean equals(@Nullable Object other) {
        // Non-relation arguments, including null, are unequal without a native call; relations are
        // compared by the native isEqual, which is consistent with the native hashCode.
        return other instanceof GLMapRelation && isEqual((GLMapRelation)other);
    }
    public native static @Nullable Object createFromJSONOrError(@Nullable String json);
    public native @Nullable String asJSON();
    public native void setValueForKey(@NonNull String key, @Nullable String value);
    public native @Nullable GLMapValue valueForKey(@NonNull String key);
    public native @Nullable GLMapValue[] valuesForKey(@NonNull String key);
    public native @Nullable GLMapValue localizedName(@NonNull GLMapLocaleSettings localeSettings);
    public native void copyProperties(GLMapTagsContainer other);
}
