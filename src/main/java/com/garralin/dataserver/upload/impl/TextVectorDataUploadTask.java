/*
 * Uploads a text vector data file via the text vector data service, optionally tracking the job
 * afterwards. Construction stores the file, metadata JSON and two callbacks. upload() validates
 * with selfCheck, merges database settings into the metadata, and submits file and metadata. It
 * then registers a PollStatusCheck keyed by the result id with PollManager whenever a success or
 * failed callback was supplied.
 */
package com.garralin.dataserver.upload.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.garralin.application.framework.core.context.SpringContextHolder;
import com.garralin.dataserver.complete.UploadCallback;
import com.garralin.dataserver.mvc.dto.TbimeCustomData;
import com.garralin.dataserver.mvc.service.ITextVectorDataService;
import com.garralin.dataserver.poll.PollManager;
import com.garralin.dataserver.poll.PollStatusCheck;
import com.garralin.dataserver.upload.UploadTask;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 文本矢量数据上传
 *
 */
public class TextVectorDataUploadTask extends UploadTask {
    private final Logger logger = LoggerFactory.getLogger(TextVectorDataUploadTask.class);

    public TextVectorDataUploadTask(File file, String meta, UploadCallback success, UploadCallback failed) {
        this.file = file;
        this.meta=meta;
        this.success=success;
        this.failed=failed;
    }

    @Override
    public TbimeCustomData upload() throws Exception {
        selfCheck();
        // Fetched by the bean name "textVectorDataServiceImpl" each time upload runs, so that bean
        // must exist under exactly this name.
        ITextVectorDataService textVectorDataService = (ITextVectorDataService) SpringContextHolder.getBean("textVectorDataServiceImpl");
        String json = getMetaData(this.meta);
        TbimeCustomData result=textVectorDataService.upload(this.file, json);
        // Polling is skipped only when neither callback is given. With either one set, result must
        // be non-null since its id keys the poll.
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
