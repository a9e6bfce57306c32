// Stand-in for the native map core (glmapcore), which cannot be had here: tag values as strings.
package glmapcore;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import globus.glmap.GLMapValue;

@Implements(value = GLMapValue.class, isInAndroidSdk = false)
public class ShadowGLMapValue {
    @RealObject
    private GLMapValue real;

    @Implementation
    protected static long create(String value) {
        return Handles.put(value);
    }

    @Implementation
    protected long getDisposeFunction() {
        return Handles.DISPOSE;
    }

    @Implementation
    protected String getString() {
        return Handles.of(real);
    }

    @Implementation
    protected float getNumber() {
        try {
            return Float.parseFloat(getString());
        } catch (NumberFormatException | NullPointerException e) {
            return Float.NaN;
        }
    }

    /** The string spanned with the colours given as Integer. */
    @Implementation
    protected SpannableString getSpanned(Object foregroundColor, Object backgroundColor, int disabledColor) {
        SpannableString rv = new SpannableString(getString());
        if (foregroundColor instanceof Integer color)
            rv.setSpan(new ForegroundColorSpan(color), 0, rv.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        if (backgroundColor instanceof Integer color)
            rv.setSpan(new BackgroundColorSpan(color), 0, rv.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return rv;
    }

    @Implementation
    protected static String truncate(String value, int maxLen, int zoom) {
        return value.length() <= maxLen ? value : value.substring(0, Math.max(0, maxLen - 1)) + "\u2026";
    }

    @Implementation
    public int hashCode() {
        String value = getString();
        return value == null ? 0 : value.hashCode();
    }

    @Implementation
    protected boolean nativeEquals(GLMapValue obj) {
        return java.util.Objects.equals(getString(), obj.getString());
    }
}
