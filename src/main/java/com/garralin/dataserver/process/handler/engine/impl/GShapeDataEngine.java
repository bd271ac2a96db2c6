/*
 * Imports a shapefile into a table as a queued background task. handle records the file and this
 * bean's Spring proxy, then adds the engine to TaskQueueManager. run, on the task side, calls
 * excute, which opens the shapefile through a GeoTools DataStore, builds one INSERT for the target
 * table, and feeds features through proxy.insertBatch in batches of batch_size on a single
 * prepared statement. All batches commit together at the end, or roll back on any error. Whether
 * or not the import worked, run then saves the record and triggers the manager's collector.
 */
package com.garralin.dataserver.process.handler.engine.impl;

import com.garralin.dataserver.dbmeta.bean.Field;
import com.garralin.dataserver.mvc.dao.TbimeCustomDataDao;
import com.garralin.dataserver.mvc.dto.TbimeCustomData;
import com.garralin.dataserver.process.handler.engine.DatabaseEngine;
import com.garralin.dataserver.process.iterator.ShapeDataIterator;
import com.garralin.dataserver.process.manager.DataHandlerManager;
import com.garralin.dataserver.process.manager.impl.ShapeDataHandlerManager;
import com.garralin.dataserver.task.TaskQueueManager;

import java.io.BufferedReader;
import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.geotools.data.DataStore;
import org.geotools.data.DataStoreFinder;
import org.geotools.data.FeatureSource;
import org.geotools.feature.FeatureCollection;
import org.locationtech.jts.geom.Geometry;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.filter.Filter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.framework.AopContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 *
 * @ClassName: GShapeDataEngine
 * @Description: Shape文件入库引擎
 *
 */
@Component("gShapeDataEngine")
@Scope("prototype")
public class GShapeDataEngine extends DatabaseEngine {

	private Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    TbimeCustomDataDao dataDao;

    /**
     * Set in handle; insertShapeData sends its batches through it, so run must only be reached
     * after handle.
     */
    DatabaseEngine proxy;

    @Override
    public void run() {
        long beginTime = System.currentTimeMillis();
        DataHandlerManager manager = getManager();// 获取管理器并执行导入
        TbimeCustomData data = manager.getData();
        try {
            excute(file);
            next(file);// 传递文件流向后续处理器
        } catch (Exception e) {
            // On failure the record is marked FAILED and next is skipped, but the finally block
            // still saves the record and runs the collector.
            data.setStatus(TbimeCustomData.FAILED);// 记录异常信息
            logger.error(e.getMessage(), e);
            return;
        } finally {
            dataDao.save(data);
            manager.getCollector().collect();
            logger.info("入库耗时："+(System.currentTimeMillis()-beginTime));
        }

    }

    @Override
    public File handle(File file) throws Exception {
        this.file = file;
        // currentProxy needs Spring's proxy exposure enabled and must be called while handle is
        // running through the proxy; otherwise it throws IllegalStateException.
        proxy = (DatabaseEngine) AopContext.currentProxy();
        // 增加单独的启动任务。让数据库维护线程启动任务
    	TaskQueueManager.addTask(this);
        return file;
    }

    @Override
	public void excute(File file) throws Exception {
		ShapeDataHandlerManager manager = (ShapeDataHandlerManager) getManager();
        TbimeCustomData data = manager.getData();
        List<Field> fields = manager.getFieldsList();// 获取字段元数据
        Connection conn = manager.getConn();
        insertShapeData(file, manager.getMeta().getEncoding(), data, fields, conn);
    }

    @Override
    public boolean insertBatch(BufferedReader reader, int batchSize, Field[] fieldsArray,
                               PreparedStatement ps) throws Exception {
        //此方法不用,文本文件处理方法
        return false;
    }

    /**
     * @MethodName: insertShapeData
     * @Description: shape文件入库
     * @param:
     */
    public void insertShapeData(File shpFile, String encoding, TbimeCustomData data, List<Field> fields,Connection conn) throws Exception{
        Map<String,Object> map=new HashMap<>();
        map.put("url",file.toURI().toURL());
        map.put("charset",encoding);
        // GeoTools picks the DataStore implementation from the url and charset parameters, and
        // only the first type name in the store is imported.
        DataStore dataStore = DataStoreFinder.getDataStore(map);
        String typeName = dataStore.getTypeNames()[0];
        FeatureSource<SimpleFeatureType, SimpleFeature> source = dataStore.getFeatureSource(typeName);

        Filter filter = Filter.INCLUDE;
        FeatureCollection<SimpleFeatureType, SimpleFeature> collection = source.getFeatures(filter);

        int fieldsNum = fields.size();
        int srid = data.getSrid();
        String tableName = data.getTableName();
        // 获取字段元数据
        Field[] fieldsArr = new Field[fieldsNum];
        fieldsArr = fields.toArray(fieldsArr);

        String insertSql = generateInsertSql(fields, fieldsNum,srid,tableName);
        PreparedStatement ps = conn.prepareStatement(insertSql);
        try {
            // The loop relies on hasNext rather than on insertBatch's return value, so a final
            // batch of exactly batch_size rows does not trigger an extra call.
            try (ShapeDataIterator it = new ShapeDataIterator(collection.features())) {
                while (it.hasNext()) {
                    proxy.insertBatch(it,batch_size,fieldsArr,ps);
                }
                conn.commit();
            }
        }catch (Exception e) {
            // A failed batch undoes everything sent on this connection since the last commit, and
            // the exception then reaches run.
            conn.rollback();
            throw e;
        }finally {
        	// Runs even on failure to release the store; the iterator has already been closed by
        	// try-with-resources.
        	dataStore.dispose();
            ps.close();
        }
	}

    /**
     * 生成shape数据插入sql
     * @param fields
     * @param fieldsNum
     * @param srid
     * @param tableName
     * @return
     */
    protected String generateInsertSql(List<Field> fields, int fieldsNum, int srid, String tableName) {
        // 获取字段名称
        Object[] fieldNames = fields.stream().map(field -> field.getName()).toArray();
        String[] holderArr = new String[fieldsNum];
        for (int i = 0, len = holderArr.length; i < len; i++) {
            holderArr[i] = "?";
        }
        // 第一个字段为几何字段，以WKT文本写入
        holderArr[0] = "ST_GeomFromText(?," + srid + ")";
        String insertSql = "INSERT INTO " + tableName + " (" + StringUtils.join(fieldNames, ",") + ") VALUES ("
                + StringUtils.join(holderArr, ",") + ")";
        return insertSql;
    }

    @Override
    public boolean insertBatch(Iterator it, int batchSize, Field[] fieldsArray,
                               PreparedStatement ps) throws Exception {
        Object[] values = null;
        Object val = null;
        int num;
        for (num = 0; num < batchSize && it.hasNext(); num++) {
            // 读取字段值
            values = readFieldsArray(it);
            // Values are bound by position, so each feature's attribute order must match the order
            // of fieldsArray.
            for (int j = 0; j < values.length; j++) {
                val = values[j];
                // Geometries are bound as their toString text, which JTS gives as WKT to match
                // ST_GeomFromText; java.util.Date values are bound as java.sql.Date.
                if(val!=null && Geometry.class.isAssignableFrom(val.getClass())) {
                    val=val.toString();
                }else if(val !=null && val instanceof java.util.Date) {
                    val = new java.sql.Date(((java.util.Date)val).getTime());
                }
                ps.setObject(j + 1, val);
            }
            ps.addBatch();
        }
        ps.executeBatch();
        // Returns true when the iterator ran out before the batch filled; a batch of exactly
        // batchSize returns false even if nothing is left.
        if (num == batchSize) {
            return false; // 没有读完
        } else {
            return true; // 文件读完
        }
    }

    /**
     * 读取一个要素的属性值
     *
     * @return
     */
    private Object[] readFieldsArray(Iterator<SimpleFeature> it) {
        SimpleFeature fea = it.next();
        List<Object> attrs = fea.getAttributes();
        return attrs.toArray();
    }
}
