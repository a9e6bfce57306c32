/*
 * Holds a native cascade style handle. createStyle builds one from style text by running a new
 * GLMapStyleParser over a single string and returning its finish result, which may be null.
 */
package globus.glmap;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class GLMapVectorCascadeStyle extends GLNativeObject {
    @Nullable
    public static GLMapVectorCascadeStyle createStyle(@NonNull String styleString) {
        GLMapStyleParser parser = new GLMapStyleParser();
        // The text has to be fed to the parser before finish is called, because finish is what
        // produces the style.
        parser.parseNextString(styleString);
        return parser.finish();
    }

    GLMapVectorCascadeStyle(long nativeHandle) {
        super(nativeHandle);
    }

    @Override
    protected native long getDisposeFunction();

    /// Sets callback used to tint icons.
    public native void setTintFunction(@NonNull TintFunction callback, @NonNull String tintPostfix);

    @NonNull
    public native String [] getAllIconNames();

    /**
     * Takes two colour ints and returns the colour to use.
     */
    public interface TintFunction {
        @ColorInt int apply(@ColorInt int color, @ColorInt int styleColor);
    }
}
