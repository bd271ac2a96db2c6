/*
 * Loads text data with per-row coordinate columns. The upload is copied into a new temp directory
 * and init links every handler to this manager and its successor. init also creates a
 * "textvector_" table name and a collector, and stores the record returned by saving a new data
 * row. start runs the chain from the first handler; on failure it rolls back any stored
 * connection, runs the collector and rethrows. xIndex and yIndex stay null until their setters are
 * called.
 */
package com.garralin.dataserver.process.manager.impl;

import com.garralin.dataserver.expetion.NotInitException;
import com.garralin.dataserver.mvc.dao.TbimeCustomDataDao;
import com.garralin.dataserver.mvc.dto.TbimeCustomData;
import com.garralin.dataserver.process.bean.meta.MetaBean;
import com.garralin.dataserver.process.collector.impl.ResourcesCollector;
import com.garralin.dataserver.process.handler.DataHandler;
import com.garralin.dataserver.process.manager.DataHandlerManager;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.multipart.MultipartFile;

/**
 * 带经纬度字典的文本数据入库manager
 */
public class TextVectorDataHandlerManager extends DataHandlerManager {

    private Logger logger = LoggerFactory.getLogger(TextVectorDataHandlerManager.class);

    private Integer xIndex;//x坐标索引
    private Integer yIndex;//y坐标索引

    public static final String eof = null;

    public static final String TABLE_PREFIX = "textvector";

    /**
     * Field-injected; init depends on it to save the data record.
     */
    @Autowired
    private TbimeCustomDataDao dataDao;

    public void init(MultipartFile file, MetaBean meta) throws IllegalStateException, IOException {
        File workSpace = createWorkSpace(file);
        // 只取文件名部分，防止路径穿越
        File target = new File(workSpace.getPath() + File.separator + new File(file.getOriginalFilename()).getName());
        // The upload is written inside the workspace, and its parent becomes workspace in
        // init(File).
        file.transferTo(target);
        init(target, meta);
    }

    @Override
    public void init(File file, MetaBean meta) {
        this.meta = meta;
        this.file = file;
        // The chain must be set and non-empty before init.
        if (handlerChain.isEmpty()) {
            throw new NullPointerException("处理流程为空；");
        }
        int size = handlerChain.size();
        DataHandler handler = null;
        // Links handler i to i+1 up to the second-to-last, so with three handlers the links are
        // 0→1 and 1→2.
        for (int i = 0; i < size - 1; i++) {
            handler = handlerChain.get(i);
            handler.setManager(this);
            handler.setNext(handlerChain.get(i + 1));
        }
        // 循环遍历到尾部
        handlerChain.get(size - 1).setManager(this);
        // Marks the manager ready for start.
        isInit = true;
        tableName = generateTableName();
        workspace = file.getParent();
        collector = new ResourcesCollector(this);
        data = new TbimeCustomData();
        Date now = new Date();
        data.setUpdateTime(now);
        data.setCreateTime(now);
        // Reassigning keeps whatever instance save returns, so later getData callers see the DAO's
        // copy.
        data = dataDao.save(data);
    }

    @Override
    public void start() throws Exception {
        if (!isInit) {
            throw new NotInitException(this.toString());
        }
        try {
            handlerChain.get(0).handle(file);//execute the certain handler
        } catch (Exception e) {
            // Rollback is skipped when no handler has set a connection.
            if (this.getConn() != null) {
                this.getConn().rollback();
            }
            collector.collect();
            // Rethrown after cleanup so the caller still sees the failure.
            throw e;
        }
    }

    @Override
    public String generateTableName() {
        String key = UUID.randomUUID().toString().substring(0, 7);
        long now = System.currentTimeMillis();
        // Key "9e8d7c6" at millisecond 1700000000000 gives "textvector_9e8d7c6_1700000000000".
        return TABLE_PREFIX + "_" + key + "_" + now;
    }

    @Override
    public File createWorkSpace(MultipartFile file) throws IllegalStateException, IOException {
        String fileOrgName = new File(file.getOriginalFilename()).getName();
        String filePath = System.getProperty("java.io.tmpdir");
        String key = UUID.randomUUID().toString().substring(0, 7);
        // Cuts at the first dot, so "points.2.txt" gives the directory suffix "points".
        if (fileOrgName.indexOf(".") != -1) {
            fileOrgName = fileOrgName.substring(0, fileOrgName.indexOf("."));
        }
        String fileName = key + "-" + fileOrgName;
        File workSpace = new File(filePath, fileName);
        // mkdirs also creates any missing parent directories.
        if (!workSpace.exists()) {
            workSpace.mkdirs();
        }
        return workSpace;
    }

    /*=========================getter and setter========================*/

    public Integer getxIndex() {
        return xIndex;
    }

    public void setxIndex(Integer xIndex) {
        this.xIndex = xIndex;
    }

    public Integer getyIndex() {
        return yIndex;
    }

    public void setyIndex(Integer yIndex) {
        this.yIndex = yIndex;
    }
}
