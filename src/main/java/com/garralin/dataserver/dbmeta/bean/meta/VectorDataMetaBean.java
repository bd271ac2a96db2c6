/*
 * Holds an alias mapping for vector data as a fastjson JSON object.
 */
package com.garralin.dataserver.dbmeta.bean.meta;

import com.alibaba.fastjson.JSONObject;

public class VectorDataMetaBean {


    private JSONObject alias;

}
