/*
 * Stand-in for the maker's application framework, which no registry serves: geometry type codes
 * for WKT type names.
 */
package com.garralin.application.framework.core.constants;

public class GeometryConstants {

    public static final int POINT_TYPE = 1;

    public static final int LINE_TYPE = 2;

    public static final int POLYGON_TYPE = 3;

    /**
     * A MULTI form gives the code of its single form; any other name gives -1.
     */
    public static Integer getGeomType(String type) {
        switch (type.replaceFirst("^MULTI", "")) {
            case "POINT":
                return POINT_TYPE;
            case "LINESTRING":
                return LINE_TYPE;
            case "POLYGON":
                return POLYGON_TYPE;
            default:
                return -1;
        }
    }
}
