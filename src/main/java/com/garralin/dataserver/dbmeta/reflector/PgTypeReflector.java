/*
 * Maps the generic field types Number, String and Date to the PostgreSQL column types numeric,
 * text and timestamp. Any other name, a name in different case, or null or empty input gives null.
 */
package com.garralin.dataserver.dbmeta.reflector;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class PgTypeReflector {

    private static final Map<String, String> typesMap = new HashMap<>();
    static {
        typesMap.put("Number", "numeric");
        typesMap.put("String", "text");
        typesMap.put("Date", "timestamp");
    }

    public static String reflect(String type){
        if(StringUtils.isEmpty(type)){
            return null;
        }
        return typesMap.get(type);
    }
}
