/*
 * Looks up the fully qualified JTS geometry class name for an upper-case geometry type name such
 * as POINT or MULTIPOLYGON. The match is exact and case-sensitive, so point or an unlisted type
 * like GEOMETRYCOLLECTION gives null, as do null and empty input.
 */
package com.garralin.dataserver.dbmeta.reflector;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class GeometryClassReflector {
    static Map<String, String> map = new HashMap<>(6);
    static {
        map.put("POINT", "org.locationtech.jts.geom.Point");
        map.put("MULTIPOINT", "org.locationtech.jts.geom.MultiPoint");
        map.put("LINESTRING", "org.locationtech.jts.geom.LineString");
        map.put("MULTILINESTRING", "org.locationtech.jts.geom.MultiLineString");
        map.put("POLYGON", "org.locationtech.jts.geom.Polygon");
        map.put("MULTIPOLYGON", "org.locationtech.jts.geom.MultiPolygon");
    }

    public static String reflect(String type){
        if(StringUtils.isEmpty(type)){
            return null;
        }
        return map.get(type);
    }
}
