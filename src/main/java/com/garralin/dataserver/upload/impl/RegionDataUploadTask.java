/*
 * Uploads a region data file through the region data service and can watch its processing
 * afterwards. The constructor stores the file, the metadata JSON text and two callbacks. upload()
 * runs selfCheck, adds database connection settings to the metadata, and hands file and metadata
 * to the service. When at least one callback is set, it then registers a PollStatusCheck for the
 * returned record id with PollManager.
 */
package com.garralin.dataserver.upload.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.garralin.application.framework.core.context.SpringContextHolder;
import com.garralin.dataserver.complete.UploadCallback;
import com.garralin.dataserver.mvc.dto.TbimeCustomData;
import com.garralin.dataserver.mvc.service.IRegionDataService;
import com.garralin.dataserver.poll.PollManager;
import com.garralin.dataserver.poll.PollStatusCheck;
import com.garralin.dataserver.upload.UploadTask;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 区划数据上传
 *
 */
public class RegionDataUploadTask extends UploadTask {
    private final Logger logger = LoggerFactory.getLogger(RegionDataUploadTask.class);

    public RegionDataUploadTask(File file, String meta,UploadCallback success,UploadCallback failed) {
        this.file = file;
        this.meta = meta;
        this.success=success;
        this.failed=failed;
    }

    @Override
    public TbimeCustomData upload() throws Exception {
        selfCheck();
        // Looked up by the bean name "regionDataServiceImpl" on every call, so renaming that bean
        // breaks this lookup without a compile error.
        IRegionDataService regionDataService = (IRegionDataService) SpringContextHolder.getBean("regionDataServiceImpl");
        String json = getMetaData(this.meta);
        TbimeCustomData result=regionDataService.upload(this.file, json);
        // A poll is skipped only when both callbacks are null. One non-null callback still
        // registers a poll, and then result must not be null because its id is read.
        if(success== null && failed == null){
            return result;
        }
        PollManager.addPoll(new PollStatusCheck(result.getId(),success,failed));
        return result;
    }

    private String getMetaData(String meta){
        JSONObject metaObj= JSON.parseObject(meta);
        if(this.dbIp!= null){
            String url="jdbc:postgresql://"+this.dbIp+":"+this.dbPort+"/"+this.dbName+"?useUnicode=true&characterEncoding=utf8";
            metaObj.put("address",url);
            metaObj.put("user",dbUser);
            metaObj.put("password",dbPassword);
            metaObj.put("watch",this.watchProgress);
        }
        return metaObj.toJSONString();
    }
}
