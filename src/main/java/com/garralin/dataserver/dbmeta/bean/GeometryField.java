/*
 * Extends the base field description with a geometry type string and a fixed "Geometry" type label
 * on each instance.
 */
package com.garralin.dataserver.dbmeta.bean;

/**
 *  空间字段属性
 **/
public class GeometryField extends Field {

    private String geometryType;

    private final String pgType = "Geometry";

    public String getGeometryType() {
        return geometryType;
    }

    public void setGeometryType(String geometryType) {
        this.geometryType = geometryType;
    }

}
