package com.garralin.dataserver.complete;

import com.alibaba.fastjson.JSONObject;

/**
 * 上传结束后的回调
 */
public interface UploadCallback {

    /**
     * Receives the result JSON; the launcher reads its "status" field.
     */
    void execute(JSONObject result);
}
