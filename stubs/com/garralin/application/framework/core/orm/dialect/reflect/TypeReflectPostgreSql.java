/*
 * Stand-in for the maker's application framework, which no registry serves: PostgreSQL column
 * types to the generic type names Number, String and Date.
 */
package com.garralin.application.framework.core.orm.dialect.reflect;

public class TypeReflectPostgreSql {

    /**
     * Takes an information_schema data_type; a type of none of the three kinds gives null.
     */
    public static String getTypeName(String dataType) {
        switch (dataType) {
            case "smallint":
            case "integer":
            case "bigint":
            case "numeric":
            case "real":
            case "double precision":
                return "Number";
            case "text":
            case "character varying":
            case "character":
                return "String";
            case "date":
            case "timestamp without time zone":
            case "timestamp with time zone":
                return "Date";
            default:
                return null;
        }
    }
}
