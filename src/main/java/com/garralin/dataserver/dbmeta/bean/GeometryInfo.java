package com.garralin.dataserver.dbmeta.bean;

/**
 *  几何类型与空间参考
 **/
public class GeometryInfo {

    private String type;

    /**
     * Spatial reference id, e.g. 4326.
     */
    private Integer srid;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Integer getSrid() {
        return srid;
    }

    public void setSrid(Integer srid) {
        this.srid = srid;
    }
}
