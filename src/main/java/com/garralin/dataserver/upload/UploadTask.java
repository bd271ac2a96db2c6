package com.garralin.dataserver.upload;

import com.garralin.application.framework.core.exception.BusinessException;
import com.garralin.dataserver.complete.UploadCallback;
import com.garralin.dataserver.mvc.dto.TbimeCustomData;

import java.io.File;

import org.apache.commons.lang.StringUtils;

/**
 * 上传任务：入库一个文件，有回调时轮询入库状态并回调
 */
public abstract class UploadTask {

    protected File file;

    protected String meta;

    protected UploadCallback success;

    protected UploadCallback failed;

    protected String name;

    /**
     * Target database; when dbIp is set the other db fields go into the meta JSON.
     */
    protected String dbIp;

    protected String dbPort;

    protected String dbName;

    protected String dbUser;

    protected String dbPassword;

    protected Boolean watchProgress;

    /**
     * 检查上传文件和元数据
     */
    protected void selfCheck() {
        // A null or missing file, or null or empty meta, throws BusinessException.
        if (file == null || !file.exists()) {
            throw new BusinessException("上传文件不存在！" + file);
        }
        if (StringUtils.isEmpty(meta)) {
            throw new BusinessException("缺少元数据！");
        }
    }

    /**
     * Returns the saved record; success or failure reaches the callbacks.
     */
    public abstract TbimeCustomData upload() throws Exception;

    /**
     * Kept apart from the meta JSON; the launcher copies the meta's "name" here.
     */
    public void setName(String name) {
        this.name = name;
    }

    public void setDbIp(String dbIp) {
        this.dbIp = dbIp;
    }

    public void setDbPort(String dbPort) {
        this.dbPort = dbPort;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    public void setDbUser(String dbUser) {
        this.dbUser = dbUser;
    }

    public void setDbPassword(String dbPassword) {
        this.dbPassword = dbPassword;
    }

    /**
     * May stay null.
     */
    public void setWatchProgress(Boolean watchProgress) {
        this.watchProgress = watchProgress;
    }
}
