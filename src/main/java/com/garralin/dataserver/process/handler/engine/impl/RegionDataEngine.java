/*
 * Imports a delimited text file of small-region rows into a table as a queued background task.
 * handle stores the file and the Spring proxy, then queues the engine. run calls excute, which
 * opens the file in the manager's encoding, skips the header line, and calls proxy.insertBatch
 * until it reports the end of the data. Each batch reads logical rows with readFieldsArray,
 * converts each value with TypeConverter by field type, and binds it using the field's own column
 * index. All batches commit together or roll back on error; after either outcome, run saves the
 * record and triggers the collector.
 */
package com.garralin.dataserver.process.handler.engine.impl;

import com.garralin.application.framework.core.constants.FileConstants;
import com.garralin.application.framework.core.exception.BusinessException;
import com.garralin.dataserver.dbmeta.bean.Field;
import com.garralin.dataserver.dbmeta.converter.TypeConverter;
import com.garralin.dataserver.mvc.dao.TbimeCustomDataDao;
import com.garralin.dataserver.mvc.dto.TbimeCustomData;
import com.garralin.dataserver.process.handler.engine.DatabaseEngine;
import com.garralin.dataserver.process.manager.DataHandlerManager;
import com.garralin.dataserver.process.manager.impl.RegionDataHandlerManager;
import com.garralin.dataserver.task.TaskQueueManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.framework.AopContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * @ClassName: RegionDataEngine
 * @Description: 小区域数据入库引擎
 */
@Component
@Scope("prototype")
public class RegionDataEngine extends DatabaseEngine {

	private Logger logger = LoggerFactory.getLogger(RegionDataEngine.class);

    @Autowired
    TbimeCustomDataDao dataDao;

    DatabaseEngine proxy;

    /**
     * Maps the manager's sepType to the split pattern: 1 is a comma, 2 a space and 3 a tab.
     */
    private static Map<Integer,String> sepTypes = new HashMap<Integer,String>(3);

    static {
        sepTypes.put(1,",");
        sepTypes.put(2," ");
        sepTypes.put(3,"\t");
    }
    @Override
    public void run() {
        long beginTime = System.currentTimeMillis();
        DataHandlerManager manager = getManager();// 获取管理器并执行导入
        TbimeCustomData data = manager.getData();
        try {
            excute(file);
            next(file);// 传递文件流向后续处理器
        } catch (Exception e) {
            // On failure next is skipped, but the finally block still saves the FAILED record and
            // runs the collector.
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
        proxy = (DatabaseEngine) AopContext.currentProxy();
        // 增加单独的启动任务。让数据库维护线程启动任务
    	TaskQueueManager.addTask(this);
        return file;
    }

    @Override
	public void excute(File file) throws Exception {
		RegionDataHandlerManager manager = (RegionDataHandlerManager) getManager();
        TbimeCustomData data = manager.getData();
        List<Field> fields = manager.getFieldsList();// 获取字段元数据
        Connection conn = manager.getConn();
        insertShapeData(file, data, fields, conn);
    }

    @Override
    public boolean insertBatch(BufferedReader reader, int batchSize, Field[] fieldsArray,
                               PreparedStatement ps) throws Exception {
        RegionDataHandlerManager manager = (RegionDataHandlerManager) getManager();
        Integer sepType = manager.getSepType();
        String[] values = null;
        Field field = null;
        int index = -1;
        String val = null;
        String type = null;

        int fieldNum = fieldsArray.length;
        int num;
        for (num = 0; num < batchSize; num++) {
            // 读取一行字段值
            values = readFieldsArray(reader, sepTypes.get(sepType), fieldNum);
            if (values == null) {
                break;
            }
            for (int j = 0; j < fieldNum; j++) {
                field = fieldsArray[j];
                // getIndex chooses the source column, so table column order may differ from file
                // order: a field with index 2 takes values[2] of the row.
                index = field.getIndex();
                val = values[index];
                type = field.getType();
                ps.setObject(j + 1, TypeConverter.convert(val, type.toUpperCase()));
            }
            ps.addBatch();
        }
        ps.executeBatch();
        // When the row count is an exact multiple of batchSize, one more call is needed; it reads
        // nothing, executes an empty batch and returns true.
        if (num == batchSize) {
            return false; // 没有读完
        } else {
            return true; // 文件读完
        }
    }

    /**
     *
     * @MethodName: insertShapeData
     * @Description: 小区域数据入库
     * @param:
     */
    public void insertShapeData(File sqlFile, TbimeCustomData data, List<Field> fields,Connection conn) throws Exception{
        RegionDataHandlerManager manager = (RegionDataHandlerManager) getManager();
        // 读入文件
        InputStream in = new FileInputStream(sqlFile);
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, manager.getEncoding()));
        // 跳过第一行
        reader.readLine();

        int fieldsNum = fields.size();
        int srid = data.getSrid();
        String tableName = data.getRealTableName();
        // 获取字段元数据
        Field[] fieldsArr = new Field[fieldsNum];
        fieldsArr = fields.toArray(fieldsArr);

        String insertSql = generateInsertSql(fields, fieldsNum,srid,tableName);
        PreparedStatement ps = conn.prepareStatement(insertSql);
        boolean eof = false; // 文件是否读完
        try {
            // insertBatch returns true once a call reads fewer than batch_size rows, which ends
            // the loop.
            while (eof == false) {
                eof = proxy.insertBatch(reader,batch_size,fieldsArr,ps);
            }
            // One commit covers every batch, so a failure in any batch rolls them all back and
            // rethrows to run.
            conn.commit();
        }catch (Exception e) {
            conn.rollback();
            throw e;
        }finally {
            ps.close();
            reader.close();
            in.close();
        }
    }

    /**
     * 生成小区域插入sql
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
        String insertSql = "INSERT INTO " + tableName + " (" + StringUtils.join(fieldNames, ",") + ") VALUES ("
                + StringUtils.join(holderArr, ",") + ")";
        return insertSql;
    }

    /**
     * 读取一行数据，同时修改filePointer以记录读入的字节数
     *
     * @return 字段值数组
     * @throws IOException
     */
    protected String[] readFieldsArray(BufferedReader reader, String sep,int fieldNum) throws IOException {
        String line = null;
        String next = null;
        String[] values = null;

        line = reader.readLine();
        // A null or empty line ends the data, so no rows after a blank line are imported.
        if (StringUtils.isEmpty(line)) { // 如果读完
            return null;
        }

        // The limit 9999 keeps trailing empty values, so "a,b," gives three fields. When a row has
        // fewer than fieldNum values, the next physical line is appended without its break and the
        // row is split again: with fieldNum 3, "a,b" followed by "c,d" joins to "a,bc,d". Reaching
        // the end of the file first throws.
        for (values = line.split(sep,9999); values.length < fieldNum; values = line.split(sep,9999)) {
            next = reader.readLine();
            if (next == null) {
                // 到达文本末尾，字段数仍不足
            	throw new BusinessException("数据中含有错误的换行符！");
            }
            line = line + next;
        }

        // filePointer grows by the row's byte length in the platform default charset plus
        // FileConstants.ENTER_LENGTH once, even when several physical lines were joined.
        filePointer += line.getBytes().length;
        filePointer += FileConstants.ENTER_LENGTH; // 补足换行符的字节数
        return values;
    }

    @Override
    public boolean insertBatch(Iterator it, int batchSize, Field[] fieldsArray,
            PreparedStatement ps) throws Exception {
        // 此方法用不到
        return false;
    }
}
