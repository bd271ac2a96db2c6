package com.garralin.dataserver.process.bean.meta;

import com.garralin.dataserver.dbmeta.bean.Field;

import java.util.List;

/**
 * 上传数据的元数据，由上传时附带的json解析而来
 */
public class MetaBean {

    private String name;

    /**
     * Target database; empty means the default PostGIS storage.
     */
    private String address;

    private String user;

    private String password;

    /**
     * Default used when the meta JSON gives no encoding.
     */
    private String encoding = "UTF-8";

    /**
     * For text data, each Field's index gives its column.
     */
    private List<Field> fields;

    /**
     * Null when the meta JSON does not give it.
     */
    private Integer provinceIndex;

    private Integer cityIndex;

    private Integer countyIndex;

    private Integer townIndex;

    private Integer villageIndex;

    /**
     * 1 comma, 2 space, 3 tab.
     */
    private Integer sepType;

    private Integer xIndex;

    private Integer yIndex;

    /**
     * A boolean getter named getWatch, not isWatch.
     */
    private boolean watch = false;

    private String packagePath;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public List<Field> getFields() {
        return fields;
    }

    public void setFields(List<Field> fields) {
        this.fields = fields;
    }

    public Integer getProvinceIndex() {
        return provinceIndex;
    }

    public void setProvinceIndex(Integer provinceIndex) {
        this.provinceIndex = provinceIndex;
    }

    public Integer getCityIndex() {
        return cityIndex;
    }

    public void setCityIndex(Integer cityIndex) {
        this.cityIndex = cityIndex;
    }

    public Integer getCountyIndex() {
        return countyIndex;
    }

    public void setCountyIndex(Integer countyIndex) {
        this.countyIndex = countyIndex;
    }

    public Integer getTownIndex() {
        return townIndex;
    }

    public void setTownIndex(Integer townIndex) {
        this.townIndex = townIndex;
    }

    public Integer getVillageIndex() {
        return villageIndex;
    }

    public void setVillageIndex(Integer villageIndex) {
        this.villageIndex = villageIndex;
    }

    public Integer getSepType() {
        return sepType;
    }

    public void setSepType(Integer sepType) {
        this.sepType = sepType;
    }

    /**
     * Lowercase x after get keeps the JavaBeans property name xIndex; getXIndex would name it
     * XIndex.
     */
    public Integer getxIndex() {
        return xIndex;
    }

    public void setxIndex(Integer xIndex) {
        this.xIndex = xIndex;
    }

    /**
     * Same naming as getxIndex.
     */
    public Integer getyIndex() {
        return yIndex;
    }

    public void setyIndex(Integer yIndex) {
        this.yIndex = yIndex;
    }

    public boolean getWatch() {
        return watch;
    }

    public void setWatch(boolean watch) {
        this.watch = watch;
    }

    public String getPackagePath() {
        return packagePath;
    }

    public void setPackagePath(String packagePath) {
        this.packagePath = packagePath;
    }
}
