/*
 * Registers a shapefile dataset. register saves the data record, opens a pooled connection with
 * auto-commit off and stores it on the handler manager. createTableAndRegister renders
 * template/shapeTable.vm with the table name, a geometry column named geom, the record's geometry
 * type and SRID, and the manager's fields, and runs the output on that shared connection. handle
 * registers and then hands the same file on; no commit happens in this class.
 */
package com.garralin.dataserver.process.handler.register.impl;

import com.garralin.dataserver.dbmeta.bean.Field;
import com.garralin.dataserver.dbmeta.pool.DataSourcePoolManager;
import com.garralin.dataserver.mvc.dao.TbimeCustomDataDao;
import com.garralin.dataserver.mvc.dto.TbimeCustomData;
import com.garralin.dataserver.process.handler.register.DataRegister;
import com.garralin.dataserver.process.manager.DataHandlerManager;
import com.garralin.dataserver.support.velocity.VelocityManager;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;

import java.io.File;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Shape文件注册类
 */
@Component
@Scope("prototype")
public class ShapeDataRegister extends DataRegister{
	@Autowired
	TbimeCustomDataDao dataDao;

	@Override
	public File handle(File file) throws Exception {
		register(file);
		return next(file);
	}

	/**注册自定义数据*/
	@Override
	public void register(File sqlFile) throws Exception {
		DataHandlerManager manager = getManager();
		//自定义数据 实体bean
		TbimeCustomData data = manager.getData();
		dataDao.save(data);
		Connection conn;
		conn = DataSourcePoolManager.getConnection(data.getAddress(), data.getUser(), data.getPassword());
		conn.setAutoCommit(false);
		manager.setConn(conn);
		createTableAndRegister(sqlFile,conn);
	}
	
	/**创建表和注册数据*/
	public List<Field> createTableAndRegister(File sqlFile,Connection conn) throws Exception{
		DataHandlerManager manager = getManager();
		//自定义数据 实体bean
		TbimeCustomData data = manager.getData();
		//自定义属性表字段集合
		List<Field> fieldsList = manager.getFieldsList();
		
		//获取velocity
		Template template = VelocityManager.getVelocity().getTemplate("template/shapeTable.vm");
		
		VelocityContext ctx = new VelocityContext();
		ctx.put("tableName", data.getTableName());
		ctx.put("geomFieldName", "geom");
		ctx.put("geometryType", data.getGeometryType());
		ctx.put("srid", data.getSrid());
		ctx.put("fields", manager.getFieldsList());
		// nums is the last index of the field list, e.g. 2 for three fields; an empty list gives
		// -1.
		ctx.put("nums", fieldsList.size()-1);
		
		StringWriter sw = new StringWriter();
		template.merge(ctx, sw);
		
		String sqlStr = sw.toString();
		// Splitting on semicolons means each rendered statement must end with one and contain none
		// inside literals; pieces are flattened and executed in order, and the statement is closed
		// even if one fails.
		String[] sqls = sqlStr.split(";");
		
		int num = sqls.length;
		Statement st = conn.createStatement();
		try {
			for(int i=0;i<num;i++){
				sqls[i] = sqls[i].trim().replace("\r","").replace("\n","").replace("\t","");
				st.execute(sqls[i]);
			}
		} finally {
			st.close();
		}
		return fieldsList;
	}
}
