/*
 * Checks that a data source is reachable and that a named object exists.
 */
package com.garralin.dataserver.dbmeta.datasource;

public interface IDataSource {

    /**
     * 数据源是否有效
     * @return
     */
    boolean isValid();


    boolean isExist(String name);

}
