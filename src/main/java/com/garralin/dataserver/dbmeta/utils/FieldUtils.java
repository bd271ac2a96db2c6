package com.garralin.dataserver.dbmeta.utils;

/**
 * <字段工具类>
 *
 */
public class FieldUtils {
}
