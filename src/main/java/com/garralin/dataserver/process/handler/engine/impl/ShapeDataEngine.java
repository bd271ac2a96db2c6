/*
 * Loads a tab-separated data file into a database table in batches, then records the outcome on
 * the target record. handle stores the file and the Spring proxy, then queues this prototype
 * instance. run calls excute, which takes the fields, connection, header length and record from
 * the ShapeDataHandlerManager and passes them to insertShapeData. That method skips the header
 * bytes, builds one INSERT and loops proxy.insertBatch until it reports end of data. It commits
 * once at the end, or rolls back on any error.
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
import com.garralin.dataserver.process.manager.impl.ShapeDataHandlerManager;
import com.garralin.dataserver.task.TaskQueueManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.framework.AopContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype") 
public class ShapeDataEngine extends DatabaseEngine {

	private Logger logger = LoggerFactory.getLogger(ShapeDataHandlerManager.class);
	@Autowired
    TbimeCustomDataDao dataDao;
	/**
	 * Spring proxy captured in handle; batches are called through it so that Spring advice on
	 * insertBatch applies, which a plain this call would bypass.
	 */
	DatabaseEngine proxy;
	
	@Override
	public void run() {
		long start = System.currentTimeMillis();
		DataHandlerManager manager = getManager();
		TbimeCustomData data = manager.getData();
		try {
			excute(file);
			next(file);
			
		} catch (Exception e) {
			// Errors from any step, including one rethrown after rollback, mark the record FAILED;
			// the finally block saves it either way.
			data.setStatus(TbimeCustomData.FAILED);
			logger.error(e.getMessage(), e);
		} finally {
			dataDao.save(data);
			manager.getCollector().collect();
			logger.info("入库耗时："+(System.currentTimeMillis()-start));
		}
	}
	@Override
	public File handle(File file) throws Exception {
		this.file = file;
		// currentProxy works only while a call is running through a proxy that exposes itself, so
		// handle must be invoked through the Spring bean, and before run, which uses the file and
		// proxy set here.
		proxy = (DatabaseEngine)AopContext.currentProxy();
		TaskQueueManager.addTask(this);
		return file;
	}
	
	@Override
	public void excute(File file) throws Exception {
		ShapeDataHandlerManager manager = (ShapeDataHandlerManager) this.getManager();
		TbimeCustomData data = manager.getData();
		List<Field> fields = manager.getFieldsList();
		Connection conn = manager.getConn();
		long headerLength = manager.getHeaderLength();
		this.insertShapeData(file, data, fields,headerLength, conn);
	}
	@Override
	public boolean insertBatch(BufferedReader reader, int batchSize, final Field[] fieldsArray,PreparedStatement ps) throws Exception{
		String[] values = null;
		String val = null;
		String type = null;
		int fieldNum = fieldsArray.length;
		int num;
		// Returns false only after a full batch, so the caller loops again. With batchSize 1000
		// and 2500 rows, the batches are 1000, 1000 and 500, and the third returns true.
		for(num=0;num<batchSize;num++) {
			values = readFieldsArray(reader,fieldNum);
			if(values==null) break;

			for(int j=0;j<values.length;j++) {
				val = values[j];
				// \N in the data stands for SQL NULL.
				if("\\N".equals(val)) {
					val = null;
				}
				type = fieldsArray[j].getType();
				ps.setObject(j+1, TypeConverter.convert(val, type));
			}
			ps.addBatch();
		}
		ps.executeBatch();
		if(num==batchSize) {
			return false;
		}
		return true;
	}
	
	public void insertShapeData(File sqlFile,TbimeCustomData data,List<Field> fields, long headerLength,Connection conn) throws Exception {
		InputStream in = new FileInputStream(sqlFile);
		// The first headerLength bytes are skipped; dataLength counts only the bytes after them.
		in.skip(headerLength);
		dataLength = sqlFile.length() - headerLength;
		BufferedReader reader = new BufferedReader(new InputStreamReader(in,"UTF-8"));
		int fieldsNum= fields.size();
		int srid = data.getSrid();
		String tableName = data.getTableName();
		Field[] fieldsArr = new Field[fieldsNum];
		fieldsArr = fields.toArray(fieldsArr);
		String insertSql = generateInsertSql(fields, fieldsNum, srid, tableName);
		PreparedStatement ps = conn.prepareStatement(insertSql);
		
		boolean eof = false;
		try {
			//分批入库
			while(!eof){
				// Every batch uses one statement and connection with a single commit after the
				// loop, so a failure in any batch undoes the whole file.
				eof = proxy.insertBatch(reader, batch_size, fieldsArr,ps);
			}
			conn.commit();
		} catch (Exception e) {
			conn.rollback();
			throw e;
		} finally {
			ps.close();
			reader.close();
			in.close();
		}
	}
	
	protected String generateInsertSql(List<Field> fields, int fieldsNum, int srid, String tableName) {
		//拼接sql insertsql
		Object[] fieldNames = fields.stream().map(field -> field.getName()).toArray();
		String[] holderArr = new String[fieldsNum];
		int len = holderArr.length;
		for(int i=0;i<len;i++) {
			holderArr[i] = "?";
		}
		// The last field must be the geometry and is fed WKT through ST_GeomFromText. For example,
		// fields id,name,geom with srid 4326 and table t give INSERT INTO t (id,name,geom) VALUES
		// (?,?,ST_GeomFromText(?,4326)).
		holderArr[len-1] = "ST_GeomFromText(?,"+srid+")";
		String insertSql = "INSERT INTO "+tableName+" ("+StringUtils.join(fieldNames,",")+") VALUES ("+StringUtils.join(holderArr,",")+")";
		return insertSql;
	}
	protected String[] readFieldsArray(BufferedReader reader, int fieldNum) throws IOException {
		String tab = "\t";
		String line = null;
		String next = null;
		String[] values = null;
		line = reader.readLine();
		// Data ends at EOF, at an empty line, or at a line that is exactly \. .
		if(StringUtils.isEmpty(line) || "\\.".equals(line)) {
			return null;
		}
		// The positive limit keeps trailing empty values, so "a\t\t" yields three values, not one.
		values = line.split(tab,9999);
		// Too few values means a value held a line break. The following lines are appended without
		// the break until enough values appear; reaching EOF first throws.
		while(values.length<fieldNum) {
			next = reader.readLine();
			if(next==null) {
				throw new BusinessException("数据中含有错误的换行符！");
			}
			line += next;
			values = line.split(tab,9999);
		}
		filePointer+=line.getBytes().length;
		filePointer+=FileConstants.ENTER_LENGTH;
		// Having more values than fields also throws, so each returned array has exactly fieldNum
		// entries.
		if(values.length>fieldNum) {
			throw new BusinessException("数据中含有错误的换行符！");
		}
		return values;
	}
	
	@Override
	public boolean insertBatch(Iterator it, int batchSize, Field[] fieldsArray, PreparedStatement ps)
			throws Exception {
		// This overload reads nothing and returns false.
		return false;
	}
}
