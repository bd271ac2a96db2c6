/*
 * Names of the custom administrative region table and its code, WKT, shape, level, center and text
 * columns. The spatial reference id is kept here as a string, while CustomDataConstants holds it
 * as an Integer.
 */
package com.garralin.dataserver.dbmeta.constants;

/**
 * 行政区划相关常量
 */
public class RegionCustomConstants {

    public final static String REGION_TABLE_NAME = "tbime_custom_region";

    public final static String CUSTOM_CODE_FIELD = "f_custom_region_code";

    public final static String CUSTOM_WKT_FIELD = "f_custom_region_wkt";

    public final static String CUSTOM_SHAPE_FIELD = "f_custom_region_shape";

    public final static String CUSTOM_LEVEL_FIELD = "f_custom_region_level";

    public final static String CUSTOM_CENTER_FIELD = "f_custom_region_center";

    public final static String CUSTOM_TEXT_FIELD = "f_custom_region_text";

    public final static String SRID = "4326";
}
