package com.garralin.dataserver.dbmeta.bean.access;

/**
 *  矢量数据的访问信息：所在数据库、表名和视图名
 **/
public class VectorDataAccessBean {

    /**
     * Physical table, returned by getRealTableName even when a view exists.
     */
    private String tableName;

    /**
     * When non-empty, TbimeCustomData.getTableName returns this instead of tableName.
     */
    private String viewName;

    /**
     * Stored, with user and password, as JSON in TbimeCustomData.access.
     */
    private String address;

    private String user;

    private String password;

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getViewName() {
        return viewName;
    }

    public void setViewName(String viewName) {
        this.viewName = viewName;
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
}
