/*
 * Registers a shapefile-derived dataset in PostGIS. register saves the data record through the
 * DAO, opens a pooled connection with auto-commit off and stores it on the handler manager for
 * later steps, then createTableAndRegister builds the table. The table is created through a
 * GeoTools PostGIS data store from the manager's feature type; its geom column is then dropped and
 * added again with the record's SRID and geometry type. handle runs registration and hands the
 * same file to the next handler.
 */
package com.garralin.dataserver.process.handler.register.impl;

import com.garralin.dataserver.dbmeta.bean.Field;
import com.garralin.dataserver.dbmeta.pool.DataSourcePoolManager;
import com.garralin.dataserver.mvc.dao.TbimeCustomDataDao;
import com.garralin.dataserver.mvc.dto.TbimeCustomData;
import com.garralin.dataserver.process.handler.register.DataRegister;
import com.garralin.dataserver.process.manager.DataHandlerManager;
import com.garralin.dataserver.process.manager.impl.ShapeDataHandlerManager;

import java.io.File;
import java.sql.Connection;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.geotools.data.DataStore;
import org.geotools.data.DataStoreFinder;
import org.opengis.feature.simple.SimpleFeatureType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * geodatabase的shape文件文件注册类
 */
@Component("gShapeDataRegister")
@Scope("prototype")
public class GShapeDataRegister extends DataRegister{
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
		// Auto-commit is turned off before the connection is shared, so statements run here and by
		// later handlers stay uncommitted until a later step commits.
		conn.setAutoCommit(false);
		manager.setConn(conn);
		createTableAndRegister(sqlFile,conn);
	}
	
	/**创建表和注册数据*/
	public List<Field> createTableAndRegister(File sqlFile,Connection conn) throws Exception{
		ShapeDataHandlerManager manager = (ShapeDataHandlerManager) getManager();
		//自定义数据 实体bean
		TbimeCustomData data = manager.getData();
		//自定义属性表字段集合
		List<Field> fieldsList = manager.getFieldsList();
		//生成shapefile表用的schema
		SimpleFeatureType schema = manager.getSchema();
		
		String ip = data.getAddress();
		String dbIp = ip.substring(ip.indexOf("//")+2);
		String port = dbIp.substring(dbIp.indexOf(":")+1,dbIp.indexOf("/"));
		String db = dbIp.substring(dbIp.indexOf("/")+1,dbIp.indexOf("?")==-1?dbIp.length():dbIp.indexOf("?"));
		dbIp =  dbIp.substring(0,dbIp.indexOf(":"));
		
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("dbtype", "postgis");
		params.put("host", dbIp);
		params.put("port", port);
		params.put("schema", "public");
		params.put("database", db);
		params.put("user", data.getUser());
		params.put("passwd", data.getPassword());
		
		// GeoTools returns null when no data store factory accepts these parameters, which is
		// turned into a runtime error here.
		DataStore dataStore = DataStoreFinder.getDataStore(params);
		if(dataStore == null){
			throw new RuntimeException("shp数据处理失败");
		}
		
		//创建表和注册数据
	    try {
	        // The data store is disposed whether or not table creation succeeds.
	        dataStore.createSchema(schema);
	    } finally {
	        dataStore.dispose();
	    }
	    
	    //删除几何字段后按数据的坐标系和几何类型重新添加
	    String dropSql = "alter table " + data.getTableName() + " drop column " + "geom";
	    // The drop targets data.getTableName(), so the feature type's name must match it; the
	    // trailing 2 is the coordinate dimension passed to AddGeometryColumn.
	    String addSql = "SELECT AddGeometryColumn('','" + data.getTableName() + "','" + "geom" + "'," + data.getSrid() + ",'" + data.getGeometryType() + "',2)";
	    Statement st = conn.createStatement();
	    try {
	        st.execute(dropSql);
	        st.execute(addSql);
	    } finally {
	        st.close();
	    }
	    return fieldsList;
	}
	
}
