/*
 * Integer codes for the supported database kinds and their JDBC URL prefixes. The codes are the
 * keys of the driver map in DbDriverDictionary and the values RelationDataSource infers from a
 * URL.
 */
package com.garralin.dataserver.dbmeta.constants;

public class RelationDbTypeConstants {

    public static final int DB_TYPE_POSTGRES = 1;

    public static final int DB_TYPE_MONGO = 2;

    public static final int DB_TYPE_ORACLE = 3;

    public static final int DB_TYPE_MYSQL = 4;

    public static final int DB_TYPE_SQLITE = 5;

    public static final String DB_TYPE_POSTGRES_PREFIX = "jdbc:postgresql://";

    public static final String DB_TYPE_MONGO_PREFIX = "";

    public static final String DB_TYPE_ORACLE_PREFIX = "jdbc:oracle:thin:@";

    public static final String DB_TYPE_MYSQL_PREFIX = "jdbc:mysql://";
}
