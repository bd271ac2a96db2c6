/*
 * Turns a string into a Java object chosen by an upper-case type name: an Integer, a BigDecimal,
 * or the string itself.
 */
package com.garralin.dataserver.dbmeta.converter;

import java.math.BigDecimal;

import org.apache.commons.lang.StringUtils;

public class TypeConverter {


    /**
     * 类型转化
     * @param val
     * @param type
     * @return
     */
    public static Object convert(String val, String type){
        // Null and empty input both return null before the type is read, but a string of spaces is
        // not empty and still reaches the parsers.
        if(StringUtils.isEmpty(val)){
            return null;
        }
        Object value = null;
        // Matching is case-sensitive, and any unknown type name falls to default and returns null.
        // A bad number, such as "abc" for INTEGER, throws NumberFormatException.
        switch (type) {
            case "INTEGER":
                value = new Integer(val);
                break;
            case "FLOAT":
                // BigDecimal keeps the written scale, so "3.50" stays 3.50 and is not turned into
                // a binary double.
                value = new BigDecimal(val);
                break;
            case "STRING":
                value = val;
                break;
            case "GEOMETRY":
                value = val;
                break;
            case "NUMERIC":
                value = new BigDecimal(val);
                break;
            case "NUMBER":
                value = new BigDecimal(val);
                break;
            default:
                break;
        }
        return value;
    }
}
