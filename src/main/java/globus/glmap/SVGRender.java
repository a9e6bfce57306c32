/*
 * Renders SVG data into Android bitmaps through native methods, optionally passing a Transform for
 * color and rectangle adjustments. The asset overload reads the whole asset into a byte array and
 * hands it to the native byte-array render. The factory methods build transforms that scale
 * rectangle coordinates, tint colors through the native overlay blend, or do both.
 */
package globus.glmap;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.Log;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.InputStream;

public class SVGRender {
    protected SVGRender() {}

    public interface Transform {
        @ColorInt int transformColor(@ColorInt int source);
        RectF transformRect(@NonNull RectF rect);
    }

    @Nullable public static native Bitmap render(@NonNull byte[] buffer, @Nullable Transform tr);
    @ColorInt public static native int overlayBlend(@ColorInt int target, @ColorInt int source);

    @Nullable
    public static Bitmap render(@NonNull AssetManager am, @NonNull String asset, @Nullable final Transform tr)
    {
        // The outer catch covers opening, reading, rendering and closing the stream, so any
        // exception is logged and turned into a null result instead of propagating.
        try {
            try (InputStream is = am.open(asset)) {
                byte[] svgBuf = GLMapUtils.readAllBytes(is);
                return SVGRender.render(svgBuf, tr);
            }
        } catch (Exception e) {
            Log.v("SVGRender", "svg loading failed:" + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    public static Transform transform(final double scale)
    {
        return new Transform() {
            @Override
            public int transformColor(int source) {
                return source;
            }

            @Override
            public RectF transformRect(@NonNull RectF r) {
                // Each edge is multiplied in place, so the caller's RectF itself changes and is
                // returned; with scale 2, left 1, top 2, right 3, bottom 4 become 2, 4, 6, 8.
                r.bottom *= scale;
                r.top *= scale;
                r.left *= scale;
                r.right *= scale;
                return r;
            }
        };
    }

    public static Transform transform(@ColorInt int tintColor)
    {
        return new Transform() {
            @Override
            public int transformColor(int source) {
                // The tint color goes in as the blend target and the SVG's own color as the
                // source.
                return overlayBlend(tintColor, source);
            }

            @Override
            public RectF transformRect(@NonNull RectF r) {
                return r;
            }
        };
    }

    public static Transform transform(final double scale, @ColorInt final int tintColor)
    {
        return new Transform() {
            @Override
            public int transformColor(int source) {
                // Combines both behaviours: colors are tinted as in the tint-only transform and
                // rectangles are scaled in place.
                return overlayBlend(tintColor, source);
            }

            @Override
            public RectF transformRect(@NonNull RectF r) {
                r.bottom *= scale;
                r.top *= scale;
                r.left *= scale;
                r.right *= scale;
                return r;
            }
        };
    }
}
