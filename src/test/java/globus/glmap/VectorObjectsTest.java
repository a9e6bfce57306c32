/*
 * Tests vector objects: GeoJSON features parsed and written back, and points, lines and polygons
 * built from map or geo coordinates. It also covers tags with multiple and localized values,
 * object lists with clustering and in-place point updates, the geometry builder, point sets, and
 * relations read from and written to JSON. Round trips are checked by comparing an object with the
 * one parsed from its own output.
 */
package globus.glmap;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class VectorObjectsTest {
    /**
     * Three features: a point with two properties, a two-point line, and a closed triangle with no
     * properties. GeoJSON gives coordinates as longitude then latitude.
     */
    private static final String COLLECTION = "{\"type\":\"FeatureCollection\",\"features\":["
            + "{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[13.4,52.5]},\"properties\":{\"name\":\"A\",\"pop\":3}},"
            + "{\"type\":\"Feature\",\"geometry\":{\"type\":\"LineString\",\"coordinates\":[[13,52],[14,53]]},\"properties\":{\"highway\":\"primary\"}},"
            + "{\"type\":\"Feature\",\"geometry\":{\"type\":\"Polygon\",\"coordinates\":[[[10,50],[11,50],[11,51],[10,50]]]}}]}";

    @Test
    public void geoJSON() throws Exception {
        TestHost.start();
        GLMapVectorObject[] objects = GLMapVectorObject.createFromGeoJSONOrThrow(COLLECTION).toArray();
        assertEquals(3, objects.length);
        assertEquals(GLMapVectorObject.Type.Point, objects[0].getType());
        assertEquals(GLMapVectorObject.Type.Line, objects[1].getType());
        assertEquals(GLMapVectorObject.Type.Polygon, objects[2].getType());
        // A numeric property reads back as the string 3.
        assertEquals("3", objects[0].valueForKey("pop").getString());
        // The left edge of the line's box matches its western end at longitude 13.
        assertEquals(MapPoint.CreateFromGeoCoordinates(53, 13).x, objects[1].getBBox().origin_x, 1e-6);

        JSONObject feature = new JSONObject(objects[1].asGeoJSON());
        assertEquals("LineString", feature.getJSONObject("geometry").getString("type"));
        assertEquals("primary", feature.getJSONObject("properties").getString("highway"));
        // Writing the polygon out and parsing it again gives an equal object.
        assertEquals(objects[2], GLMapVectorObject.createFromGeoJSONOrThrow(objects[2].asGeoJSON()).get(0));

        assertEquals(objects[0], GLMapVectorObject.createFromGeoJSONStreamOrThrow(
                new ByteArrayInputStream(COLLECTION.getBytes(StandardCharsets.UTF_8))).get(0));
        // The OrThrow form throws on cut-off JSON, while the OrError form below returns a
        // GLMapError with EILSEQ instead.
        Exception error = assertThrows(Exception.class, () -> GLMapVectorObject.createFromGeoJSONOrThrow("{\"type\":"));
        assertTrue(error.getMessage(), error.getMessage().startsWith("End of input"));
        assertTrue(((GLMapError) GLMapVectorObject.createFromGeoJSONOrError("[1")).isSystemError(GLMapError.EILSEQ));
    }

    @Test
    public void objectsAndTags() {
        TestHost.start();
        MapGeoPoint a = new MapGeoPoint(50, 10), b = new MapGeoPoint(51, 11);
        GLMapVectorObject point = GLMapVectorObject.createGeoPoint(a);
        // A geo point and the map point made from the same coordinates give equal objects.
        assertEquals(point, GLMapVectorObject.createPoint(new MapPoint(a)));
        assertEquals(GLMapVectorObject.Type.Line, GLMapVectorObject.createGeoLine(a, b, 0).getType());
        GLMapBBox geoLine = GLMapVectorObject.createMultilineGeo(new MapGeoPoint[][]{{a, b}}).getBBox();
        // The box spans from a to b, so its width is the difference of their map x values.
        assertEquals(new MapPoint(b).x - new MapPoint(a).x, geoLine.size_x, 1e-6);
        assertEquals(GLMapVectorObject.Type.Polygon, GLMapVectorObject.createPolygonGeo(new MapGeoPoint[][]{{a, b, a}}).getType());

        point.setValueForKey("name", "Köln");
        point.setValueForKey("name:en", "Cologne");
        // The values are joined with a semicolon, and valuesForKey splits them, so index 1 is
        // burger.
        point.setValueForKey("cuisine", "pizza;burger");
        assertEquals("burger", point.valuesForKey("cuisine")[1].getString());
        assertEquals("Cologne", point.localizedName(new GLMapLocaleSettings(new String[]{"en", "native"}, 0)).getString());
        // The order lists only de, and there is no name:de tag, so nothing is found; native is not
        // listed, so the plain name is not used.
        assertNull(point.localizedName(new GLMapLocaleSettings(new String[]{"de"}, 0)));

        GLMapVectorObject copy = GLMapVectorObject.createGeoPoint(a);
        // Copying tags makes the copy equal to the original, since both were built at point a.
        copy.copyProperties(point);
        assertEquals(point, copy);
        // Setting null removes the tag.
        copy.setValueForKey("cuisine", null);
        assertNull(copy.valueForKey("cuisine"));
    }

    @Test
    public void lists() {
        TestHost.start();
        GLMapVectorObjectList list = new GLMapVectorObjectList();
        // The arguments are index, longitude and latitude, as updatePoint below shows against
        // CreateFromGeoCoordinates(51, 10).
        list.addPoint(0, 10, 50);
        list.addPoint(1, 10.0001, 50.0001);
        list.addPoint(2, 20, 40);
        assertFalse(list.addPoint(9, 0, 0));
        list.setObjectTag(1, "name", "near");
        // Truncation keeps the first two semicolon-separated values, a;b.
        list.setObjectTagTruncated(2, "cuisine", "a;b;c", 3, 2);
        assertEquals("a;b", list.get(2).valueForKey("cuisine").getString());
        // find looks up an object by tag value, and indexOf maps it back to position 1.
        assertEquals(1, list.indexOf(list.find("name", "near")));

        // Points 0 and 1 are about 0.0001 degrees apart and share the first cluster at this
        // distance, while point 2, ten degrees away, does not join them.
        assertEquals(2, list.cluster(MapPoint.Max / 1024.0)[0].size());

        assertTrue(list.updatePoint(2, 10, 51));
        assertEquals(MapPoint.CreateFromGeoCoordinates(51, 10), list.get(2).point());
        // The list's box follows the moved point: its origin y now comes from latitude 51.
        assertEquals(MapPoint.CreateFromGeoCoordinates(51, 10).y, list.getBBox().origin_y, 1e-6);
        GLMapVectorObject line = GLMapVectorObject.createMultiline(new MapPoint[][]{{new MapPoint(1, 1), new MapPoint(2, 2)}});
        list.insertObject(0, line);
        assertEquals(4, list.size());
        assertEquals(line, list.toArray()[0]);
        // insertObject shifted the points up, so index 0 holds the line, and updatePoint refuses
        // it.
        assertFalse(list.updatePoint(0, 1, 1));
        list.remove(0);
        // Removing index 0 takes the line out, so it is no longer found.
        assertEquals(-1, list.indexOf(line));
    }

    @Test
    public void builderPointSetAndRelations() throws Exception {
        TestHost.start();
        GeometryBuilder builder = new GeometryBuilder();
        // A builder with nothing added builds null.
        assertNull(builder.build());
        builder.beginLine();
        // addLineLonLat reads the array as longitude, latitude pairs, while addPointLatLon takes
        // latitude first; the point at latitude 52 sets the box's origin y.
        builder.addLineLonLat(new double[]{10, 50, 11, 51});
        builder.addPointLatLon(52, 12);
        GLMapVectorObject line = builder.build();
        assertEquals(GLMapVectorObject.Type.Line, line.getType());
        assertEquals(MapPoint.CreateFromGeoCoordinates(52, 12).y, line.getBBox().origin_y, 1e-6);
        builder.clear();
        builder.beginPolygon();
        // The callback gives (0,0), (1,1) and (2,4) for i from 0 to 2; with the closing (0,0), the
        // box has origin 0,0 and size 2 by 4.
        builder.addLineCb(3, i -> new MapPoint(i, i * i));
        builder.addPoint(new MapPoint(0, 0));
        assertEquals(new GLMapBBox(0, 0, 2, 4), builder.build().getBBox());

        MapPointSet set = new MapPointSet();
        // An empty set has no nearest point.
        assertNull(set.nearest(new MapPoint(0, 0)));
        assertTrue(set.insertUnique(new MapPoint(1, 1)));
        // insertUnique refuses a point already in the set.
        assertFalse(set.insertUnique(new MapPoint(1, 1)));
        set.insert(new MapPoint(10, 10));
        assertFalse(set.contains(new MapPoint(10, 11)));
        // (7,7) is about 8.5 from (1,1) but 4.2 from (10,10), so (10,10) is nearest.
        assertEquals(new MapPoint(10, 10), set.nearest(new MapPoint(7, 7)));

        GLMapRelation relation = (GLMapRelation) GLMapRelation.createFromJSONOrError(
                "{\"members\":[1,2],\"tags\":{\"type\":\"route\",\"name\":\"R1\"}}");
        assertEquals("route", relation.valueForKey("type").getString());
        relation.setValueForKey("name", "R2");
        // asJSON keeps the members and the tag order, with the changed name in place.
        assertEquals("{\"members\":[1,2],\"tags\":{\"type\":\"route\",\"name\":\"R2\"}}", relation.asJSON());
        assertEquals(relation, GLMapRelation.createFromJSONOrError(relation.asJSON()));
        // Malformed JSON gives a GLMapError with EILSEQ instead of a relation.
        assertTrue(((GLMapError) GLMapRelation.createFromJSONOrError("{")).isSystemError(GLMapError.EILSEQ));
    }
}
