/*
 * Reads PostgreSQL/PostGIS metadata about tables and views (geometry column, type, SRID, columns,
 * primary key, extent), pages through table or view rows with an optional keyword filter, drops
 * tables and views, and creates spatial indexes. Each operation comes in two forms: one runs
 * through the injected JdbcTemplate, the other runs on a Connection the caller passes in and does
 * not close. Several Connection methods accept "schema.table" and fall back to the public schema
 * when there is no dot. getTableDatas and getViewDatas gather column and geometry details first,
 * then hand them to the private list method, which builds both a count query and a paged select.
 */
package com.garralin.dataserver.dbmeta.impl;

import com.garralin.application.framework.core.exception.BusinessException;
import com.garralin.dataserver.dbmeta.Enum.PostgresIndexType;
import com.garralin.dataserver.dbmeta.IDbMetaService;
import com.garralin.dataserver.dbmeta.bean.Field;
import com.garralin.dataserver.dbmeta.bean.GeometryInfo;
import com.garralin.dataserver.dbmeta.bean.query.DataDetailQueryBean;
import com.garralin.dataserver.utils.PreparedStatementUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Every public method runs inside a Spring-managed transaction, which the jdbcTemplate calls join.
 */
@Service
@Transactional
public class DbMetaServiceImpl implements IDbMetaService {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Override
    public String getGeomTypeFromDb(String shapeField, String tableName) {
        // 先从geometry_columns读取类型。如果geometry_columns中类型为GEOMETRY，则实际读取表第一行数据类型进行填充 
        String sql = "select type from geometry_columns where  f_table_name = ?";
        // queryForObject needs exactly one row, so it throws when the table is absent from
        // geometry_columns or appears there more than once, for example in two schemas or with two
        // geometry columns.
        String geometryType = jdbcTemplate.queryForObject(sql, new Object[] {tableName}, String.class);
        if ("GEOMETRY".equals(geometryType) ) {
            // No ORDER BY is used, so the type comes from whichever row the database returns
            // first. On an empty table queryForObject throws.
            sql = "SELECT GeometryType(" + shapeField + ") from " + tableName + " limit  1  offset 0";
            geometryType = jdbcTemplate.queryForObject(sql, String.class);
        }
        return geometryType;
    }

    @Override
    public Integer getSridFromDb(String tableName) {
    	  StringBuffer sql = new StringBuffer();
          sql.append(
                  "select srid from geometry_columns where  f_table_name = ?");
          Object[] paramters = new Object[] {tableName};
          // The same one-row rule as getGeomTypeFromDb applies here, so a missing or duplicated
          // table name throws.
          Integer srid = jdbcTemplate.queryForObject(sql.toString(), paramters, Integer.class);
          
          return srid;
    }
    
    @Override
    public Map<String, Object> getGeomInfoByTableName(String tableName) {
        StringBuffer sql = new StringBuffer();
        sql.append(
                "select f_geometry_column,srid,type from geometry_columns where  f_table_name = ?");
        Object[] paramters = new Object[] {tableName};
        // The map keys are the selected column names f_geometry_column, srid and type. A table
        // with two geometry columns yields two rows, and queryForMap then throws.
        Map<String, Object> result = jdbcTemplate.queryForMap(sql.toString(), paramters);
        return result;
    }
    
    @Override
    public List<Field> getFieldInfo(String tableName) {
        // The table name is matched across all schemas. Same-named tables in different schemas
        // therefore all contribute their columns.
        String sql = "select column_name,data_type from information_schema.columns where  table_name = ?";
        Object[] paramters = new Object[] {tableName};
        List<Field> Fields = jdbcTemplate.query(sql, paramters, new RowMapper<Field>() {
            @Override
            public Field mapRow(ResultSet rs, int rowNum) throws SQLException {
                Field field = new Field();
                field.setName(rs.getString("column_name"));
                field.setType(rs.getString("data_type"));
                return field;
            }
        });
        return Fields;
    }
    
    @Override
    public List<String> getFieldsByTableName(String tableName) {
        StringBuffer columnSql = new StringBuffer();
        // The name is matched in any schema and no "schema.table" split is done, so a qualified
        // name matches no row.
        columnSql.append("select column_name from information_schema.columns where  table_name = ? ");
        Object[] paremeters = new Object[]{tableName};
        List<String> Fields = jdbcTemplate.query(columnSql.toString(), paremeters, new RowMapper<String>() {
            @Override
            public String mapRow(ResultSet rs, int rowNum) throws SQLException {
               return rs.getString("column_name");
            }
        });
        return Fields;
    }
    
    
    @Override
    public String getSpatialExtentWkt(String tableName,String field) {
    	StringBuffer sql = new StringBuffer();
      // ST_Extent aggregates the bounding box over all rows, so exactly one row comes back. On an
      // empty table or all-null geometries the aggregate is null and the method returns null.
      sql.append("select ST_ASTEXT(ST_extent("+field+")) as wkt from "+tableName);
      Map<String, Object> extent = jdbcTemplate.queryForMap(sql.toString());
      return (String) extent.get("wkt");
  }

	@Override
	public void dropTable(String tableName) {
		// A null or empty name does nothing. With "if exists", a missing table is a no-op rather
		// than an error.
		if(StringUtils.isEmpty(tableName)) {
			return;
		}
		jdbcTemplate.execute("drop table  if exists "+tableName);
		
	}

	@Override
	public void dropView(String viewName) {
		if(StringUtils.isEmpty(viewName)) {
			return;
		}
		jdbcTemplate.execute("drop view  if exists "+viewName);
	}

	@Override
	public Integer getSridFromDb(String tableName, Connection conn) throws SQLException {
		StringBuffer sql = new StringBuffer();
        sql.append(
                "select srid from geometry_columns where  f_table_name = ?");
        // The caller's connection is used, and only the statement is closed here.
        PreparedStatement ps = conn.prepareStatement(sql.toString());
        ps.setString(1, tableName);
        ResultSet rs = ps.executeQuery();
        Integer srid = null;
        // When several rows match, the last row wins. getInt turns a SQL null into 0, and null is
        // returned only when no row matches.
        while(rs.next()) {
            srid = rs.getInt("srid");
        }
        ps.close();
        return srid;
	}

	@Override
	public Map<String, Object> getGeomInfoByTableName(String tableName, Connection conn) throws SQLException {
		StringBuffer sql = new StringBuffer();
		String schema = "public";
		// The string is split on dots and only the first two parts are used: "gis.roads" gives
		// schema gis and table roads, while "roads" stays in public.
		if(tableName.indexOf(".") != -1) {
			String[] arr = tableName.split("\\.");
			schema = arr[0];
			tableName = arr[1];
		}
        Map<String, Object> result = new HashMap<String, Object>();
        sql.append("select f_geometry_column,srid,type from geometry_columns where  f_table_name = ? and f_table_schema = ?");
        PreparedStatement ps = conn.prepareStatement(sql.toString());
        ps.setString(1, tableName);
        ps.setString(2, schema);
        int geoFieldsNum = 0;
        try (ResultSet rs = ps.executeQuery();) {
            while (rs.next()) {
                String shapeField = rs.getString("f_geometry_column");
                String geometryType = rs.getString("type");
                Integer srid = rs.getInt("srid");
                
                // An untyped column is listed as GEOMETRY, and srid 0 means no SRID is recorded.
                // In either case the type and SRID are taken from the table's first data row
                // instead.
                if ("GEOMETRY".equals(geometryType) || srid == 0) {
                    GeometryInfo info = getGeometryInfoByRow(schema + "." + tableName, conn, shapeField);
                    geometryType = info.getType();
                    srid = info.getSrid();
                }
                
                // Each row overwrites the same three keys. Because more than one row is rejected
                // after the loop, a returned map describes exactly one geometry column, or is
                // empty when the table has none.
                result.put("f_geometry_column", shapeField);
                result.put("type", geometryType);
                result.put("srid", srid);
                
                geoFieldsNum++;
            }
        }finally {
        	ps.close();
        }
        
        // The check runs only after all rows have been read and the statement closed.
        if(geoFieldsNum > 1) {
        	throw new BusinessException("\u4e0d\u652f\u6301\u591a\u7a7a\u95f4\u5b57\u6bb5");
        }
        return result;
	}

	/**
	 * 从数据库第一行中获得几何信息
	 * @param tableName
	 * @param conn
	 * @param shapeField
	 * @return
	 * @throws SQLException
	 */
	private GeometryInfo getGeometryInfoByRow(String tableName, Connection conn, String shapeField) throws SQLException {
		GeometryInfo info = new GeometryInfo();
		// One row is read, which gives its geometry type and its EWKT (the SRID-prefixed text). On
		// an empty table the loop never runs, so both type and SRID stay null.
		String typeSql = "SELECT GeometryType(" + shapeField + ") as type, st_asewkt("+shapeField+") as ewkt from " + tableName + " limit  1  offset 0";
		String geometryType = null;
		String ewkt = null;
		Integer srid = null;
		// 获取srid
		try(PreparedStatement nps = conn.prepareStatement(typeSql);){
			try (ResultSet nrs = nps.executeQuery();) {
				while (nrs.next()) {
					geometryType = nrs.getString("type");
					ewkt = nrs.getString("ewkt");
					// A geometry without an srid has no "SRID=" prefix, and a null one no text: both give 0.
					String sridStr = ewkt == null ? "" : ewkt.split(";")[0];
					// Example: "SRID=4326;POINT(1 2)" splits on ";" to "SRID=4326", then on "=" to
					// give 4326.
					srid = sridStr.startsWith("SRID=") ? Integer.valueOf(sridStr.split("=")[1]) : 0;
				}
			}
		}
		
		info.setType(geometryType);
		info.setSrid(srid);
		return info;
	}

	@Override
	public List<Field> getFieldInfo(String tableName, Connection conn) throws SQLException {
		// This uses the same schema split as getGeomInfoByTableName, so unlike the JdbcTemplate
		// overload only the named schema's columns are returned.
		String schema = "public";
		if(tableName.indexOf(".") != -1) {
			String[] arr = tableName.split("\\.");
			schema = arr[0];
			tableName = arr[1];
		}
		String sql = "select column_name,data_type from information_schema.columns where  table_name = ? and table_schema = ?";
		PreparedStatement ps = conn.prepareStatement(sql);
		ps.setString(1, tableName);
		ps.setString(2, schema);
        ResultSet rs = ps.executeQuery();
        
        Field field = null;
        List<Field> fields = new ArrayList<Field>();
        // The query has no ORDER BY, so column order is whatever information_schema returns. list
        // later relies on this order both for the select list and for the columns it returns.
        while(rs.next()) {
        	field = new Field();
        	 field.setName(rs.getString("column_name"));
             field.setType(rs.getString("data_type"));
             fields.add(field);
        }
        ps.close();
        return fields;
	}

	@Override
	public List<String> getFieldsByTableName(String tableName, Connection conn) throws SQLException {
		StringBuffer columnSql = new StringBuffer();
        columnSql.append("select column_name from information_schema.columns where  table_name = ? ");
        PreparedStatement ps = conn.prepareStatement(columnSql.toString());
        ps.setString(1, tableName);
        ResultSet rs = ps.executeQuery();
        List<String> fields = new ArrayList<String>();
        while(rs.next()) {
            fields.add(rs.getString("column_name"));
        }
        ps.close();
        return fields;
	}

	@Override
	public String getPkByTableName(String tableName, Connection conn) throws SQLException {
		StringBuffer columnSql = new StringBuffer();
        // Only primary-key constraints (contype 'p') are joined, and each is joined to its first
        // key column, conkey[1]. For a composite key only that first column is returned. relname
        // is matched in any schema.
        columnSql.append("SELECT"+
        		"	pg_attribute.attname AS colname "+
        		"FROM"+
        		"	pg_constraint"+
        		"	INNER JOIN pg_class ON pg_constraint.conrelid = pg_class.oid"+
        		"	INNER JOIN pg_attribute ON pg_attribute.attrelid = pg_class.oid "+
        		"	AND pg_attribute.attnum = pg_constraint.conkey [ 1 ] "+
        		"WHERE pg_class.relname = ? AND pg_constraint.contype = 'p'");
        PreparedStatement ps = conn.prepareStatement(columnSql.toString());
        ps.setString(1, tableName);
        ResultSet rs = ps.executeQuery();
        String pk = null;
        // The loop stops at the first non-null name, so if several tables share the name, one of
        // their keys is returned.
        while(pk == null && rs.next()) {
            pk = rs.getString("colname");
        }
        ps.close();
        return pk;
	}

	@Override
	public String getSpatialExtentWkt(String tableName, String field, Connection conn) throws SQLException {
		StringBuffer sql = new StringBuffer();
	    sql.append("select ST_ASTEXT(ST_extent("+field+")) as wkt from "+tableName);
	    PreparedStatement ps = conn.prepareStatement(sql.toString());
	    String wkt = null;
	    try {
	        ResultSet rs = ps.executeQuery();
	        while(rs.next()) {
	        	wkt = rs.getString("wkt");
	        }
	    } finally {
	        ps.close();
	    }
	    return wkt;
	}

	@Override
	public void dropTable(String tableName, Connection conn) throws SQLException {
		if(StringUtils.isEmpty(tableName)) {
			return;
		}
		// A plain Statement is used because table names cannot be bound as PreparedStatement
		// parameters.
		Statement st = conn.createStatement();
		st.executeUpdate("drop table  if exists "+tableName);
		st.close();
	}

	@Override
	public void dropView(String viewName, Connection conn) throws SQLException {
		if(StringUtils.isEmpty(viewName)) {
			return;
		}
		Statement st = conn.createStatement();
		st.executeUpdate("drop view  if exists "+viewName);
		st.close();
	}

	@Override
	public Boolean exist(String tableName, Connection conn) throws SQLException {
		// Only the public schema is searched, and the name is compared as given, so "schema.table"
		// never matches.
		String sql = "select 1 as exist from information_schema.tables "+" where table_schema = 'public' and table_name = ?";
		PreparedStatement ps = conn.prepareStatement(sql);
		ResultSet rs = PreparedStatementUtils.executeQuery(ps, new Object[] {tableName});
		Boolean exist = false;
		while(rs.next()) {
			if(rs.getInt("exist")==1) {
				exist = true;
			}
		}
		ps.close();
		return exist;
	}

	@Override
	public Map<String, Object> getTableDatas(String tableName, DataDetailQueryBean filter, Connection conn)
			throws Exception {
		Integer pageIndex = filter.getPageIndex();
        Integer rows = filter.getRows();
        String keyWord = filter.getKeyWord();
        Map<String, Object> result = new HashMap<>();
        // Both helpers accept "schema.table". The unsplit name then goes to list as the FROM
        // target.
        List<Field> Fields = this.getFieldInfo(tableName,conn);
        Map<String, Object> geoInfo = this.getGeomInfoByTableName(tableName, conn);
        String geomField = (String) geoInfo.get("f_geometry_column");
        String geoType = (String) geoInfo.get("type");
        Map<String, Object> datas = list(tableName,conn,pageIndex,rows,keyWord,geomField,Fields);
		datas.put("geometryType", geoType);
		datas.put("geometryField", geomField);
		result.put("data", datas);
        return result;
	}

	@Override
	public Map<String, Object> getViewDatas(String tableName,String viewName,String geomField,String geoType,
			DataDetailQueryBean filter, Connection conn) throws Exception {
		Integer pageIndex = filter.getPageIndex();
        Integer rows = filter.getRows();
        String keyWord = filter.getKeyWord();
        Map<String, Object> result = new HashMap<>();
        // The columns are read from tableName. The geometry column is appended with type GEOMETRY,
        // so list selects it as text but leaves it out of the keyword search, and it queries
        // viewName.
        List<Field> Fields = this.getFieldInfo(tableName,conn);
        Field geom = new Field();
        geom.setName(geomField);
        geom.setType("GEOMETRY");
        Fields.add(geom);
        Map<String, Object> datas = list(viewName,conn,pageIndex,rows,keyWord,geomField,Fields);
		datas.put("geometryType", geoType);
		datas.put("geometryField", geomField);
		result.put("data", datas);
        return result;
	}
	
	/**
	 * Returns a map with "count" (rows matching the keyword), "columns" (names, with geometry last
	 * as "geom") and "data" (one map per row of the requested page). The geometry is converted to
	 * WKT by ST_AsText.
	 */
	private Map<String, Object> list(String tableName,Connection conn,Integer pageIndex,Integer rows,String keyWord,String geomField,List<Field> Fields) throws SQLException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		Map<String, Object> datas = new HashMap<String, Object>();
		List<String> allFields = new ArrayList<String>();
		List<Map<String, Object>> dataslist = new ArrayList<Map<String, Object>>();
		try {
			List<String> searchFields = new ArrayList<String>();
			// contains is a substring test on this comma-joined string. A data_type such as
			// "character" therefore matches as well, because it lies inside "character varying".
			String searchType = "text,integer,character varying,numeric";
			// 查询
			for (Field field : Fields) {
				String type = field.getType();
				String name = field.getName();
				allFields.add(name);
				if (searchType.contains(type)) {
					// COALESCE stops a null column from nulling the whole || chain, which would
					// make LIKE drop the row. Example: name 'a', code null, id 5 gives the text
					// "a--5".
					String notNullField = "COALESCE(" + name + " ,'')";
					if ("integer".equals(type) || "numeric".equals(type)) {
						notNullField = "COALESCE(" + name + " ,0)";
					}
					searchFields.add(notNullField);
				}
			}
			List<String> fieldsList = new ArrayList<String>(allFields);
			// The raw geometry column is dropped from the select list and re-added at the end as
			// its WKT under the alias geom.
			fieldsList.remove(geomField);
			fieldsList.add("ST_AsText(" + geomField + ") as geom");

			String allFieldsStr = StringUtils.join(fieldsList, ",");
			String text = StringUtils.join(searchFields, "||'-'||");
			// Starting the chain with a text literal makes the concatenation text from its first
			// operand, even when the first searchable column is numeric.
			text = "'' || " + text;

			StringBuffer sql = new StringBuffer();
			sql.append("select ");
			sql.append(allFieldsStr);
			sql.append(" from ");
			sql.append(tableName);

			Object[] paras = null;
			if (keyWord != null && !"".equals(keyWord)) {
				sql.append(" where ");
				sql.append(text);
				sql.append(" like ?");
				paras = new Object[] { "%" + keyWord + "%" };
			}

			// The count query reuses the same FROM and keyword WHERE, with the select list swapped
			// for count(*). The count therefore covers all matching rows, not just one page.
			ps = conn.prepareStatement(sql.toString().replace(allFieldsStr, "count(*) as num"));
			if (paras != null) {
				rs = PreparedStatementUtils.executeQuery(ps, paras);
			} else {
				rs = PreparedStatementUtils.executeQuery(ps, new Object[] {});
			}

			// count(*) always returns one row, so -1 remains only if the query returns nothing at
			// all.
			long count = -1;
			while (rs.next()) {
				count = rs.getInt("num");
			}
			ps.close();
			if (paras != null) {
				// The offset is pageIndex * rows, so pageIndex starts at 0: pageIndex 2 with rows
				// 20 returns rows 40 to 59. A null pageIndex or rows throws NullPointerException
				// on unboxing.
				paras = new Object[] { "%" + keyWord + "%", rows, pageIndex * rows };
			} else {
				paras = new Object[] { rows, pageIndex * rows };
			}
			sql.append(" limit ?");
			sql.append(" offset ?");
			ps = conn.prepareStatement(sql.toString());
			rs = PreparedStatementUtils.executeQuery(ps, paras);

			// fieldsNum is taken before the swap below. Replacing the geometry name with "geom"
			// keeps the size the same, so the loop reads every selected column by its alias.
			int fieldsNum = allFields.size();
			allFields.remove(geomField);
			allFields.add("geom");
			Map<String, Object> row = null;
			String field = null;
			dataslist = new ArrayList<Map<String, Object>>();

			while (rs.next()) {
				row = new HashMap<String, Object>();
				for (int i = 0; i < fieldsNum; i++) {
					field = allFields.get(i);
					// Each row map is keyed by column name. The geometry value is the WKT string
					// stored under "geom".
					row.put(field, rs.getObject(field));
				}
				dataslist.add(row);
			}
			datas.put("count", count);
			datas.put("columns", allFields);
			datas.put("data", dataslist);
		}finally {
			if(ps != null) {
				ps.close();
			}
		}
		return datas;
	}
	
    @Override
    public void buildSpatialIndex(String tableName,String geometryField,PostgresIndexType type,Connection conn) throws SQLException {
        // Each required argument is checked in turn, and a missing one throws BusinessException
        // before any SQL runs.
        if(StringUtils.isEmpty(tableName)) {
            throw new BusinessException("\u7f3a\u5c11\u53c2\u6570tableName");
        }
        if(StringUtils.isEmpty(geometryField)) {
            throw new BusinessException("\u7f3a\u5c11\u53c2\u6570geometryField");
        }
        
        if(conn == null) {
            throw new BusinessException("\u7f3a\u5c11\u53c2\u6570 conn");
        }
        
        if(type == null) {
            // A null index type falls back to GIST.
            type = PostgresIndexType.GIST;
        }
        String schema = "public";
        if(tableName.indexOf(".") != -1) {
            String[] arr = tableName.split("\\.");
            schema = arr[0];
            tableName = arr[1];
        }
        // The index name joins table, column and the enum's string form with underscores.
        // Identifiers are double-quoted, so their case is kept exactly as given.
        String indexName = tableName+ "_" + geometryField+ "_" + type;
        String sql = "CREATE INDEX \"" + indexName + "\" ON \"" + schema + "\".\"" + tableName + "\" USING "
                + type.getName() + " (\"" + geometryField + "\");";
        Statement st = conn.createStatement();
        try {
            st.executeUpdate(sql);
        } finally {
            st.close();
        }
    }
    
    @Override
    public boolean isView(String viewName,Connection conn) throws SQLException {
    	String schema = "public";
    	if(viewName.indexOf(".") != -1) {
            String[] arr = viewName.split("\\.");
            schema = arr[0];
            viewName = arr[1];
        }
    	// The method returns true only when exactly one view matches both name and schema.
    	String sql = "select count(*) from pg_views where viewname = ? and schemaname = ?";
    	PreparedStatement st = conn.prepareStatement(sql);
    	st.setString(1, viewName);
    	st.setString(2, schema);
        ResultSet rs = st.executeQuery();
		Integer count = null;
        while(rs.next()) {
            count = rs.getInt("count");
        }
        st.close();
        return Integer.valueOf(1).equals(count);
    }
    
    @Override
    public void checkViewVid(String viewName,Connection conn) throws SQLException {
    	Statement st = conn.createStatement();
    	// This probes the view by selecting its vid column. Any SQLException, whether from a
    	// missing column or a missing view, is rethrown as RuntimeException with the original
    	// exception as its cause.
    	String sql = "select vid from "+viewName;
    	try {
    	st.execute(sql);	
    	}catch(SQLException e) {
    		throw new RuntimeException("\u89c6\u56fe\u5fc5\u987b\u5305\u542bvid\u5b57\u6bb5", e);
    	}finally {
    		st.close();
    	}
    }
    
}
