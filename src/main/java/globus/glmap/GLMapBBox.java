/*
 * An axis-aligned rectangle in map coordinates, stored as an origin corner plus a size, where a
 * negative size on either axis marks the box as empty. clear() sets that empty state, and
 * addPoint()/addBBox() grow the box to cover new points or boxes, starting fresh from an empty
 * box. rotate() turns the four corners about the centre and replaces the box with their bounds.
 */
package globus.glmap;

import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;

public class GLMapBBox implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * size_x and size_y span from the origin, so the far corner is origin + size; -1 on either
	 * axis means empty.
	 */
	public double origin_x, origin_y, size_x, size_y;

	public GLMapBBox() {
		clear();
	}

	public GLMapBBox(@FloatRange(from = 0.0, to = MapPoint.Max) double ox,
			@FloatRange(from = 0.0, to = MapPoint.Max) double oy, double sx, double sy) {
		origin_x = ox;
		origin_y = oy;
		size_x = sx;
		size_y = sy;
	}

	public GLMapBBox(@NonNull GLMapBBox b) {
		origin_x = b.origin_x;
		origin_y = b.origin_y;
		size_x = b.size_x;
		size_y = b.size_y;
	}

	public void clear() {
		origin_x = 0;
		origin_y = 0;
		size_x = -1;
		size_y = -1;
	}

	public void assign(@FloatRange(from = 0.0, to = MapPoint.Max) double ox,
			@FloatRange(from = 0.0, to = MapPoint.Max) double oy, double sx, double sy) {
		origin_x = ox;
		origin_y = oy;
		size_x = sx;
		size_y = sy;
	}

	@NonNull
	public MapPoint center() {
		return new MapPoint(origin_x + size_x / 2, origin_y + size_y / 2);
	}

	public void addBBox(@Nullable GLMapBBox b) {
		// A null or empty b adds nothing.
		if(b == null || (b.size_x < 0) || (b.size_y < 0))
			return;
		// An empty receiver copies b as is.
		if ((size_x < 0) || (size_y < 0)) {
			origin_x = b.origin_x;
			origin_y = b.origin_y;
			size_x = b.size_x;
			size_y = b.size_y;
			return;
		}
		addPoint(b.origin_x, b.origin_y);
		addPoint(b.origin_x + b.size_x, b.origin_y + b.size_y);
	}

	public void addPoint(@FloatRange(from = 0.0, to = MapPoint.Max) double x,
			@FloatRange(from = 0.0, to = MapPoint.Max) double y) {
		// An empty box collapses to the single point with zero size.
		if ((size_x < 0) || (size_y < 0)) {
			origin_x = x;
			origin_y = y;
			size_x = 0;
			size_y = 0;
			return;
		}

		// Example: box (2,3) size (4,4) has far corner (6,7); adding (1,9) moves origin_x to 1
		// with size_x 6-1=5, and grows size_y to 9-3=6.
		double br_x = origin_x + size_x;
		double br_y = origin_y + size_y;

		if (origin_x > x) {
			origin_x = x;
			size_x = br_x - x;
		}
		if (br_x < x) {
			size_x = x - origin_x;
		}
		if (origin_y > y) {
			origin_y = y;
			size_y = br_y - y;
		}
		if (br_y < y) {
			size_y = y - origin_y;
		}
	}

	public void addPoint(@NonNull MapPoint pt) {
		addPoint(pt.x, pt.y);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof GLMapBBox other) {
			// Exact double comparison, so values that differ only by rounding are unequal.
			return origin_x == other.origin_x && origin_y == other.origin_y && size_x == other.size_x && size_y == other.size_y;
		} else
			return false;
	}

	@Override
	public int hashCode() {
		// Packs the low 8 bits of each truncated field into one int, so equal boxes always hash
		// the same.
		return ((int) origin_x & 0xFF) | (((int) origin_y & 0xFF) << 8) | (((int) size_x & 0xFF) << 16) | (((int) size_y & 0xFF) << 24);
	}

	public native double distance(@NonNull MapPoint where);

	public void rotate(double angle) {
		if(angle == 0.0d)
			return;
		// The angle is taken in degrees.
		angle = Math.toRadians(angle);
		double dsin = Math.sin(angle);
		double dcos = Math.cos(angle);
		double centr_x = origin_x + size_x / 2;
		double centr_y = origin_y + size_y / 2;
		// Corners are made relative to the centre before clear(), which must come after they are
		// computed. Example: 90° on (0,0) size (4,2) gives (1,-1) size (2,4).
		double p1_x = origin_x - centr_x;
		double p2_x = p1_x + size_x;
		double p1_y = origin_y - centr_y;
		double p2_y = p1_y + size_y;
		clear();
		addPoint(p1_x * dcos - p1_y * dsin + centr_x, p1_x * dsin + p1_y * dcos + centr_y);
		addPoint(p1_x * dcos - p2_y * dsin + centr_x, p1_x * dsin + p2_y * dcos + centr_y);
		addPoint(p2_x * dcos - p1_y * dsin + centr_x, p2_x * dsin + p1_y * dcos + centr_y);
		addPoint(p2_x * dcos - p2_y * dsin + centr_x, p2_x * dsin + p2_y * dcos + centr_y);
	}

	public boolean intersects(@NonNull GLMapBBox b) {
		// Edges are inclusive, so boxes that only touch count as intersecting.
		return (origin_x <= b.origin_x + b.size_x) && (b.origin_x <= origin_x + size_x) &&
				(origin_y <= b.origin_y + b.size_y) && (b.origin_y <= origin_y + size_y);
	}
}
