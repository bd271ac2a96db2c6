/*
 * Completes an import by measuring the spatial extent of the imported data, storing the derived
 * level and zoom, the geometry column and a completed status on the manager's shared data record,
 * and then indexing the geometry. `supply` reads from the view's `f_custom_region_shape` column
 * when the record names a view, otherwise from the table's `geom` column. `buildSpatialIndex` runs
 * only for the table case and commits on the manager's connection. `handle` calls them in that
 * order and returns null rather than passing anything on.
 */
package com.garralin.dataserver.process.handler.meta;

import com.garralin.dataserver.dbmeta.Enum.PostgresIndexType;
import com.garralin.dataserver.dbmeta.IDbMetaService;
import com.garralin.dataserver.mvc.dto.TbimeCustomData;
import com.garralin.dataserver.process.handler.DataHandler;
import com.garralin.dataserver.process.manager.DataHandlerManager;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class MetaDataSupply extends DataHandler{

	@Autowired
	IDbMetaService dbMetaService;
	
	protected String description = "入库完成！";
	
	@Override
	public File handle(File file) throws Exception {
		// The status is marked completed here, before the index is built, so a failure in
		// `buildSpatialIndex` leaves the record already set to completed.
		supply();
		buildSpatialIndex();
		return null;
	}
	
	/**
	 *对基础数据进行范围补充
	 * @throws Exception 
	 */
	public void supply() throws Exception{
		DataHandlerManager manager = getManager();
		TbimeCustomData data = manager.getData();
		
		String tableName = data.getTableName();
		String geomtryField = "geom";
		
		// A non-empty view name switches both the source and its geometry column together.
		if(StringUtils.isNotEmpty(data.getViewName())){	
			tableName = data.getViewName();
			geomtryField = "f_custom_region_shape";
		}
		
		Connection conn = manager.getConn();
		
		String extentWkt = dbMetaService.getSpatialExtentWkt(tableName, geomtryField, conn);
		// The level and zoom are derived from the extent WKT computed over the chosen table or
		// view.
		data.setLevelAndZoom(extentWkt);
		data.setGeometryField(geomtryField);
		data.setStatus(TbimeCustomData.COMPLETED);
	}

	@Override
	public String getDescription() {
		return this.description;
	}

	public void buildSpatialIndex() throws SQLException{
		DataHandlerManager manager = getManager();
		TbimeCustomData data = manager.getData();
		
		String tableName = data.getTableName();
		String geomtryField = "geom";
		
		// A GiST index is built only on the base table's `geom` column when there is no view. The
		// commit applies to the manager's shared connection, so anything else pending on it is
		// committed as well.
		if(StringUtils.isEmpty(data.getViewName())){	
			Connection conn = manager.getConn();
			dbMetaService.buildSpatialIndex(tableName, geomtryField, PostgresIndexType.GIST, conn);
			conn.commit();
		}
	}
}
