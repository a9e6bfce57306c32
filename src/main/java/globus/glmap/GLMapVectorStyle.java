/*
 * Wraps a native draw style handle that can be built from style text, which may yield null, or
 * from an icon name and tint. The getters read the icon, the text values and a nullable text-only
 * subset from it.
 */
package globus.glmap;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class GLMapVectorStyle extends GLNativeObject {
    @Nullable
    public static native
    GLMapVectorStyle createStyle(@NonNull String styleString);

    @NonNull
    public static native
    GLMapVectorStyle createWithIconAndTint(@NonNull String iconName, @ColorInt int iconTint);

    /**
     * Package-private, so only code in this package can wrap an existing handle.
     */
    GLMapVectorStyle(long nativeHandle) {
        super(nativeHandle);
    }

    @Override
    protected native long getDisposeFunction();

    @Nullable
    public native
    GLMapVectorStyle getTextStyleSubset();

    public native GLMapValue getIconName();

    @ColorInt
    public native int getIconTint();

    public native float getIconScale();

    // Actual values for "text" keys
    public native GLMapValue getText();

    public native GLMapValue getDetailsText();
    public native GLMapValue getDetailsDescription();
}
