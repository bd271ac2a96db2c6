/*
 * Shared values for custom spatial data: the geometry column name, the table and view key names,
 * the spatial reference id, a default prefix and the allowed geometry kinds.
 */
package com.garralin.dataserver.dbmeta.constants;

public abstract class CustomDataConstants {

    public final static String geometryField = "geom";

    public final static String tablePk = "gid";

    public final static String viewPk = "vid";

    public final static Integer srid = 4326;

    public final static String defaultPrefix = "&&";

    public enum GeometryType {
        POINT,
        MULTIPOINT,
        LINESTRING,
        MULTILINESTRING,
        POLYGON,
        MULTIPOLYGON;
    }

}
