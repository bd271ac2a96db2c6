/*
 * Loads shapefile data with the same flow as the other managers. init(MultipartFile) copies the
 * upload into a new temp directory, and init(File) links the handler chain to this manager. It
 * also generates a "shapefile_" table name, creates a collector and saves a new data record. start
 * runs the first handler; on failure it rolls back any connection, collects and rethrows. The
 * header length and feature schema stay null until setters fill them.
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

import org.opengis.feature.simple.SimpleFeatureType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.multipart.MultipartFile;

public class ShapeDataHandlerManager extends DataHandlerManager {

    private Logger logger = LoggerFactory.getLogger(ShapeDataHandlerManager.class);

    private Long headerLength;//表头长度

    /**
     * Read as a regular expression, this string matches one literal period.
     */
    public static final String eof = "\\.";

    public static final String TABLE_PREFIX = "shapefile";

    /**
     * shape对应的矢量数据结构
     */
    private SimpleFeatureType schema;

    /**
     * init calls save on this injected DAO, so the manager must be injected first.
     */
    @Autowired
    TbimeCustomDataDao dataDao;

    public void init(MultipartFile file, MetaBean meta) throws IllegalStateException, IOException {
        File workSpace = createWorkSpace(file);
        // 只取文件名部分，防止路径穿越
        File target = new File(workSpace.getPath() + File.separator + new File(file.getOriginalFilename()).getName());
        // The copy lands inside the new workspace, so workspace later resolves to that directory.
        file.transferTo(target);
        init(target, meta);
    }

    public void init(File file, MetaBean meta) {
        this.meta = meta;
        this.file = file;
        // An empty chain is rejected before any linking; a null chain fails on the isEmpty call.
        if (handlerChain.isEmpty()) {
            throw new NullPointerException("处理流程为空；");
        }
        int size = handlerChain.size();
        DataHandler handler = null;
        // The last index is skipped because it has no next handler. With two handlers, 0 gets next
        // 1, and 1 gets only its manager.
        for (int i = 0; i < size - 1; i++) {
            handler = handlerChain.get(i);
            handler.setManager(this);
            handler.setNext(handlerChain.get(i + 1));
        }
        // 循环遍历到尾部
        handlerChain.get(size - 1).setManager(this);
        isInit = true;
        // Each init call gives a new name, so running init twice targets different tables.
        tableName = generateTableName();
        workspace = file.getParent();
        collector = new ResourcesCollector(this);
        data = new TbimeCustomData();
        Date now = new Date();
        data.setUpdateTime(now);
        data.setCreateTime(now);
        // The result of save is discarded, so data keeps referring to the object created above.
        dataDao.save(data);
    }

    public void start() throws Exception {
        if (!isInit) {
            throw new NotInitException(this.toString());
        }
        try {
            // Later handlers run through the next links set in init.
            handlerChain.get(0).handle(file);
        } catch (Exception e) {
            if (this.getConn() != null) {
                // Rollback happens only if some handler stored a connection.
                this.getConn().rollback();
            }
            collector.collect();
            throw e;
        }
    }

    public String generateTableName() {
        String key = UUID.randomUUID().toString().substring(0, 7);
        long now = System.currentTimeMillis();
        // Key "a1b2c3d" at millisecond 1700000000000 gives "shapefile_a1b2c3d_1700000000000".
        return TABLE_PREFIX + "_" + key + "_" + now;
    }

    /**
     * 生成工作空间，并返回该目录
     */
    public File createWorkSpace(MultipartFile file) throws IllegalStateException, IOException {
        String fileOrgName = new File(file.getOriginalFilename()).getName();
        String filePath = System.getProperty("java.io.tmpdir");
        String key = UUID.randomUUID().toString().substring(0, 7);
        // Everything from the first dot on is removed, so "city.shp" gives the directory suffix
        // "city".
        if (fileOrgName.indexOf(".") != -1) {
            fileOrgName = fileOrgName.substring(0, fileOrgName.indexOf("."));
        }
        String fileName = key + "-" + fileOrgName;
        // Created under java.io.tmpdir as "<key>-<base name>".
        File workSpace = new File(filePath, fileName);
        if (!workSpace.exists()) {
            workSpace.mkdirs();
        }
        return workSpace;
    }

    /*=====================getter and setter====================*/
    public Long getHeaderLength() {
        return headerLength;
    }

    public void setHeaderLength(Long headerLength) {
        this.headerLength = headerLength;
    }

    public SimpleFeatureType getSchema() {
        return schema;
    }

    public void setSchema(SimpleFeatureType schema) {
        this.schema = schema;
    }
}
