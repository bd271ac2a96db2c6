package com.garralin.dataserver.dbmeta.bean;

/**
 *  字段属性
 **/
public class Field {

    private String name;

    /**
     * From getFieldInfo: the column type as the database reports it, e.g. integer, text, or
     * USER-DEFINED for geometry.
     */
    private String type;

    private String pgType;

    private String alias;

    /**
     * Column index of the field in the source text file.
     */
    private Integer index;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPgType() {
        return pgType;
    }

    public void setPgType(String pgType) {
        this.pgType = pgType;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }
}
