/*
 * Uploads a shape data file through ShapeServiceImpl and can follow its processing through
 * callbacks. The constructor keeps the file, the metadata JSON and the success and failed
 * callbacks. upload() runs selfCheck and builds the final metadata from the task's name and
 * optional database settings. It then calls the service and, if any callback exists, hands the
 * returned record id and both callbacks to PollManager as a PollStatusCheck.
 */
package com.garralin.dataserver.upload.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.garralin.application.framework.core.context.SpringContextHolder;
import com.garralin.dataserver.complete.UploadCallback;
import com.garralin.dataserver.mvc.dto.TbimeCustomData;
import com.garralin.dataserver.mvc.service.IShapeDataService;
import com.garralin.dataserver.mvc.service.impl.ShapeServiceImpl;
import com.garralin.dataserver.poll.PollManager;
import com.garralin.dataserver.poll.PollStatusCheck;
import com.garralin.dataserver.upload.UploadTask;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * shape data 上传服务
 *
 */
public class ShapeDataUploadTask extends UploadTask {
    private final Logger logger = LoggerFactory.getLogger(ShapeDataUploadTask.class);

    public ShapeDataUploadTask(File file, String json,UploadCallback success,UploadCallback failed) {
        this.file = file;
        this.success=success;
        this.failed=failed;
        this.meta=json;
    }

    @Override
    public TbimeCustomData upload() throws Exception {
        selfCheck();
        // Resolved by implementation class rather than bean name, unlike the other upload tasks.
        IShapeDataService shapeService = SpringContextHolder.getBean(ShapeServiceImpl.class);
        String json=getMetaData(this.meta);
        TbimeCustomData result=shapeService.upload(file,json);
        // Both callbacks null means fire-and-forget. Otherwise result.getId() is read, so the
        // service must return a record.
        if(success== null && failed == null){
            return result;
        }
        PollManager.addPoll(new PollStatusCheck(result.getId(),success,failed));
        return result;
    }

    private String getMetaData(String meta){
        JSONObject metaObj= JSON.parseObject(meta);
        // Written on every call, replacing any name key already present in the supplied metadata.
        metaObj.put("name",this.name);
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
