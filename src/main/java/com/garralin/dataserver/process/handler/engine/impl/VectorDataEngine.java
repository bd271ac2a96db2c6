/*
 * Loads a delimited text file of point records into a database table in batches. handle stores the
 * file and the Spring proxy, then queues this prototype instance. run calls excute, which passes
 * the manager's fields and connection to insertShapeData. That method opens the file in the
 * manager's encoding, drops the header line and loops proxy.insertBatch until end of data. It
 * commits once at the end, or rolls back on error. Each batch binds the listed columns by their
 * index and builds a POINT geometry from the x and y columns.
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
import com.garralin.dataserver.process.manager.impl.TextVectorDataHandlerManager;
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

@Component
@Scope("prototype") 
public class VectorDataEngine extends DatabaseEngine {
	private Logger logger = LoggerFactory.getLogger(VectorDataEngine.class);
	@Autowired
    TbimeCustomDataDao dataDao;
	
	DatabaseEngine proxy;
	/**
	 * Maps the manager's sepType to a separator: 1 is a comma, 2 a space, 3 a tab. Any other value
	 * gives null, and the split then throws NullPointerException.
	 */
	private static Map<Integer,String> sepTypes = new HashMap<>(3);
	static{
		sepTypes.put(1, ",");
		sepTypes.put(2, " ");
		sepTypes.put(3, "\t");
	}
	
	@Override
	public void run() {
		long start = System.currentTimeMillis();
		DataHandlerManager manager = getManager();
		TbimeCustomData data = manager.getData();
		try {
			excute(file);
			next(file);
			
		} catch (Exception e) {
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
		// Must run inside a call made through a self-exposing proxy; run relies on the proxy and
		// file stored here.
		proxy = (DatabaseEngine)AopContext.currentProxy();
		TaskQueueManager.addTask(this);
		return file;
	}
	
	@Override
	public void excute(File file) throws Exception {
		TextVectorDataHandlerManager manager = (TextVectorDataHandlerManager) this.getManager();
		TbimeCustomData data = manager.getData();
		List<Field> fields = manager.getFieldsList();
		Connection conn = manager.getConn();
		this.insertShapeData(file, data, fields,conn);
	}
	@Override
	public boolean insertBatch(BufferedReader reader, int batchSize, final Field[] fieldsArray,PreparedStatement ps) throws Exception{
		TextVectorDataHandlerManager manager = (TextVectorDataHandlerManager) this.getManager();
		Integer sepType = manager.getSepType();
		int xIndex = manager.getxIndex();
		int yIndex = manager.getyIndex();
		
		String[] values = null;
		Field field = null;
		int index = -1;
		String val = null;
		String type = null;
		String wkt = null;
		//dbmeta 中数组包含shape字段
		int fieldNum = fieldsArray.length-1;
		int num;
		for(num=0;num<batchSize;num++) {
			values = readFieldsArray(reader,sepTypes.get(sepType),fieldNum,xIndex,yIndex);
			if(values==null) break;

			for(int j=0;j<fieldNum;j++) {
				field = fieldsArray[j];
				// Each field's index picks its column from the line, so table order may differ
				// from file order; for example, index 3 binds the fourth value.
				index = field.getIndex();
				val = values[index];
				type = field.getType();
				ps.setObject(j+1, TypeConverter.convert(val, type.toUpperCase()));
			}
			// The point is null when x or y is empty or parses to zero. For example, x 116.4 and y
			// 39.9 give POINT(116.4 39.9), while x 0 gives null. A non-numeric x or y throws and
			// fails the whole file.
			if(StringUtils.isEmpty(values[xIndex]) || StringUtils.isEmpty(values[yIndex]) ||(Double.valueOf(values[xIndex])==0) ||(Double.valueOf(values[yIndex])==0)) {
				wkt = null;
			} else {
				wkt = "POINT("+values[xIndex]+" "+values[yIndex]+")";
			}
			ps.setObject(fieldNum+1, wkt);
			ps.addBatch();
		}
		ps.executeBatch();
		// False means a full batch was read and more may follow; a short or empty batch ends the
		// caller's loop.
		if(num==batchSize) {
			return false;
		}
		return true;
	}
	
	public void insertShapeData(File sqlFile,TbimeCustomData data,List<Field> fields, Connection conn) throws Exception {
		TextVectorDataHandlerManager manager = (TextVectorDataHandlerManager) this.getManager();
		InputStream in = new FileInputStream(sqlFile);
		BufferedReader reader = new BufferedReader(new InputStreamReader(in,manager.getEncoding()));
		//丢弃第一行字段名行
		reader.readLine();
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
				// All batches share one statement and connection and commit only after the last,
				// so any error rolls back every row of the file.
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
		// The last field gets ST_GeomFromText(?,srid), so the field list must end with the
		// geometry field; an empty list makes len-1 negative and throws.
		holderArr[len-1] = "ST_GeomFromText(?,"+srid+")";
		String insertSql = "INSERT INTO "+tableName+" ("+StringUtils.join(fieldNames,",")+") VALUES ("+StringUtils.join(holderArr,",")+")";
		return insertSql;
	}
	protected String[] readFieldsArray(BufferedReader reader,String sep, int fieldNum, int xIndex, int yIndex) throws IOException {
		String line = null;
		String next = null;
		String[] values = null;
		line = reader.readLine();
		if(StringUtils.isEmpty(line)) {
			return null;
		}
		// split treats sep as a regex, and all three mapped separators match literally; the limit
		// keeps trailing empty values.
		values = line.split(sep,9999);
		//防止行中包含换行符
		while(values.length<fieldNum) {
			next = reader.readLine();
			if(next==null) {
				throw new BusinessException("数据中含有错误的换行符！");
			}
			line += next;
			values = line.split(sep,9999);
		}
		// filePointer grows by the joined line's bytes in the default charset plus one line
		// ending.
		filePointer+=line.getBytes().length;
		filePointer+=FileConstants.ENTER_LENGTH;
		return values;
	}
	
	@Override
	public boolean insertBatch(Iterator it, int batchSize, Field[] fieldsArray, PreparedStatement ps)
			throws Exception {
		// This overload reads nothing and returns false.
		return false;
	}
}
