/*
 * Maps database type codes to the JDBC driver class names that RelationDataSource loads by
 * reflection before it connects.
 */
package com.garralin.dataserver.dbmeta.dictionary;

import com.garralin.dataserver.dbmeta.constants.RelationDbTypeConstants;

import java.util.HashMap;
import java.util.Map;

public class DbDriverDictionary {

    public static final Map<Integer, String> drivers = new HashMap<>();
    static {
        drivers.put(RelationDbTypeConstants.DB_TYPE_SQLITE, "org.sqlite.JDBC");
        drivers.put(RelationDbTypeConstants.DB_TYPE_POSTGRES, "org.postgresql.Driver");
        drivers.put(RelationDbTypeConstants.DB_TYPE_ORACLE,"oracle.jdbc.driver.OracleDriver");
        drivers.put(RelationDbTypeConstants.DB_TYPE_MYSQL, "com.mysql.jdbc.Driver");
    }

    /**
     * Mongo has no entry, so its code returns null here, as does any unknown or null code.
     */
    public static String getDriversStr(Integer dbType){
        return drivers.get(dbType);
    }
}
