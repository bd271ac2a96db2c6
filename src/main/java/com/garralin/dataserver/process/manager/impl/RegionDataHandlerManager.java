/*
 * Loads a region data file. init(MultipartFile) copies the upload into a fresh temp directory,
 * then init(File) links each handler to this manager and to the next handler. It also picks a new
 * table name, builds a ResourcesCollector and saves a timestamped data record. start hands the
 * file to the first handler; on failure it rolls back any connection, runs the collector and
 * rethrows. The five Integer index fields stay null until their setters are called.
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

public class RegionDataHandlerManager extends DataHandlerManager {

    private Logger logger = LoggerFactory.getLogger(RegionDataHandlerManager.class);

    private Integer provinceIndex;
    private Integer cityIndex;
    private Integer countyIndex;
    private Integer townIndex;
    private Integer villageIndex;

    public static final String eof = null;

    public static final String TABLE_PREFIX = "region";

    /**
     * Field-injected; init calls save on it, so the manager must get this injection before init
     * runs.
     */
    @Autowired
    private TbimeCustomDataDao dataDao;

    public void init(MultipartFile file, MetaBean meta) throws IllegalStateException, IOException {
        // The directory is created first so that transferTo has a folder to write into.
        File workSpace = createWorkSpace(file);
        // 只取文件名部分，防止路径穿越
        File target = new File(workSpace.getPath() + File.separator + new File(file.getOriginalFilename()).getName());
        file.transferTo(target);
        // Passing the copied file makes workspace, set from its parent, point at the new
        // directory.
        init(target, meta);
    }

    public void init(File file, MetaBean meta) {
        this.meta = meta;
        this.file = file;
        // handlerChain must be set beforehand; an empty list fails here, and a null list fails on
        // the isEmpty call.
        if (handlerChain.isEmpty()) {
            throw new NullPointerException("处理流程为空；");
        }

        int size = handlerChain.size();
        DataHandler handler = null;
        // Stops one short of the end because the last handler has no successor. With three
        // handlers, 0 links to 1 and 1 links to 2, and 2 only gets its manager below.
        for (int i = 0; i < size - 1; i++) {
            handler = handlerChain.get(i);
            handler.setManager(this);
            handler.setNext(handlerChain.get(i + 1));
        }

        // 循环遍历到尾部
        handlerChain.get(size - 1).setManager(this);

        // start checks this flag before running the chain.
        isInit = true;
        tableName = generateTableName();
        workspace = file.getParent();
        collector = new ResourcesCollector(this);
        data = new TbimeCustomData();
        Date now = new Date();
        data.setUpdateTime(now);
        data.setCreateTime(now);
        // The return value of save is not kept, so data stays the object built here.
        dataDao.save(data);
    }

    public void start() throws Exception {
        if (!isInit) {
            throw new NotInitException(this.toString());
        }
        try {
            // Only the first handler is called directly; the later ones run through the setNext
            // links.
            handlerChain.get(0).handle(file);
        } catch (Exception e) {
            if (this.getConn() != null) {
                this.getConn().rollback();
            }
            collector.collect();
            // Rethrowing after the rollback and collect lets callers still see the original
            // failure.
            throw e;
        }
    }

    public String generateTableName() {
        String key = UUID.randomUUID().toString().substring(0, 7);
        long now = System.currentTimeMillis();

        // Key "3f2a9c1" at millisecond 1700000000000 gives "region_3f2a9c1_1700000000000".
        return TABLE_PREFIX + "_" + key + "_" + now;
    }

    public File createWorkSpace(MultipartFile file) throws IllegalStateException, IOException {
        // getName drops any directory part in the client-supplied name.
        String fileOrgName = new File(file.getOriginalFilename()).getName();
        String filePath = System.getProperty("java.io.tmpdir");

        String key = UUID.randomUUID().toString().substring(0, 7);

        // Cuts at the first dot, so "roads.v2.csv" becomes "roads"; a name with no dot is kept
        // whole.
        if (fileOrgName.indexOf(".") != -1) {
            fileOrgName = fileOrgName.substring(0, fileOrgName.indexOf("."));
        }

        // The random prefix keeps two uploads with the same name in separate directories.
        String fileName = key + "-" + fileOrgName;

        File workSpace = new File(filePath, fileName);
        if (!workSpace.exists()) {
            workSpace.mkdirs();
        }

        return workSpace;
    }

    public Integer getProvinceIndex() {
        return provinceIndex;
    }

    public void setProvinceIndex(Integer provinceIndex) {
        this.provinceIndex = provinceIndex;
    }

    public Integer getCityIndex() {
        return cityIndex;
    }

    public void setCityIndex(Integer cityIndex) {
        this.cityIndex = cityIndex;
    }

    public Integer getCountyIndex() {
        return countyIndex;
    }

    public void setCountyIndex(Integer countyIndex) {
        this.countyIndex = countyIndex;
    }

    public Integer getTownIndex() {
        return townIndex;
    }

    public void setTownIndex(Integer townIndex) {
        this.townIndex = townIndex;
    }

    public Integer getVillageIndex() {
        return villageIndex;
    }

    public void setVillageIndex(Integer villageIndex) {
        this.villageIndex = villageIndex;
    }
}
