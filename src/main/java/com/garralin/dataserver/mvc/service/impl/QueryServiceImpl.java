/*
 * Serves read queries over registered data sets. Most public methods look up a TbimeCustomData
 * record by id, open a pooled JDBC connection to the database that record names, and build SQL
 * from its table name and live column metadata. They return rows as maps, string arrays or value
 * lists, and close statements and connections in finally blocks. Records of type "1" are region
 * data: their rows come from getTableName() with geometry already stored as text in fixed
 * f_custom_region_* columns. Other records take their geometry column, type and srid from
 * dbMetaService.
 */
package com.garralin.dataserver.mvc.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.garralin.application.framework.core.exception.BusinessException;
import com.garralin.application.framework.core.orm.dialect.reflect.TypeReflectPostgreSql;
import com.garralin.dataserver.dbmeta.IDbMetaService;
import com.garralin.dataserver.dbmeta.bean.Field;
import com.garralin.dataserver.dbmeta.pool.DataSourcePoolManager;
import com.garralin.dataserver.mvc.dao.TbimeCustomDataDao;
import com.garralin.dataserver.mvc.dto.TbimeCustomData;
import com.garralin.dataserver.mvc.service.IQueryDataService;
import com.garralin.dataserver.utils.PreparedStatementUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("dataserverQueryService")
@Transactional
public class QueryServiceImpl implements IQueryDataService {
	
	/**
	 * Data-set repository; each lookup in this class turns an empty Optional into an exception
	 * before any connection is opened.
	 */
	@Autowired
	private TbimeCustomDataDao dataDao;
	
	/**
	 * Reads column lists and geometry metadata through the connection passed in, so results
	 * describe the data set's own database.
	 */
	@Autowired
	private IDbMetaService dbMetaService;
	
	/**
	 * Returns one page of a data set plus its total match count. It first counts the rows matching
	 * key, then fetches size rows starting at index*size, so index is a zero-based page number;
	 * index 2 with size 20 gives limit 20 offset 40.
	 */
	@Override
	public Map<String, Object> getData(Long dataid, String key, Long index, Long size) throws Exception {
		Map<String,Object> result=new HashMap<String, Object>();
		Optional<TbimeCustomData> optional=dataDao.findById(dataid);
		if(!optional.isPresent()) {
			throw new BusinessException("没有该数据");
		}
		TbimeCustomData data=optional.get();
		// A null index means the first page.
		if(index==null) {
			index=0L;
		}
		String searchTableName=null;
		// Column metadata is always read from the real table name, while the select target can
		// differ for region data (see the type check below).
		String tableName=data.getRealTableName();
		Map<String,Object> datas=new HashMap<String, Object>();

		String geomField=null;
		String geoType=null;
		Connection conn=DataSourcePoolManager.getConnection(data.getAddress(), data.getUser(), data.getPassword());
		// Autocommit is off and nothing here commits; every statement only reads.
		conn.setAutoCommit(false);
		PreparedStatement ps=null;
		try {
			List<Field> Fields=dbMetaService.getFieldInfo(tableName, conn);
			List<String> allFields=new ArrayList<String>();
			List<String> searchFields=new ArrayList<String>();
			// Types are matched with String.contains against this comma list, so any type that is
			// a substring of it also matches, for example "char" or "text".
			String searchType="text,integer,character varying,numeric";
			for (Field field : Fields) {
				String type= field.getType();
				String name=field.getName();
				allFields.add(name);
				if(searchType.contains(type)) {
					// COALESCE keeps a null column from making the whole concatenated search text
					// null; numeric columns fall back to 0 rather than ''.
					String notNullField ="COALESCE("+name+" ,'')";
					if("integer".equals(type) ||"numeric".equals(type)) {
						notNullField ="COALESCE("+name+" ,0)";
					}
					searchFields.add(notNullField);
				}
			}
			String allFieldsStr =null;
			// For region data the geometry is already WKT in f_custom_region_wkt, appended so it
			// is both selected and returned in "columns".
			if("1".equals(data.getType())) {
				geomField="f_custom_region_wkt";
				geoType="POLYGON";
				searchTableName=data.getTableName();
				allFields.add(geomField);
				allFieldsStr = StringUtils.join(allFields,",");
			}else {
				// For other data only the select list wraps the geometry in ST_AsText; allFields
				// keeps bare names, which serve as result keys.
				Map<String, Object> geoInfo = dbMetaService.getGeomInfoByTableName(tableName, conn);
				geomField=(String) geoInfo.get("f_geometry_column");
				geoType=(String) geoInfo.get("type");
				searchTableName=tableName;
				List<String> selectFields=new ArrayList<String>(allFields);
				// Only the geometry column itself is selected as WKT, under its own name.
				selectFields.set(allFields.indexOf(geomField), "ST_AsText("+geomField+") as "+geomField);
				allFieldsStr = StringUtils.join(selectFields,",");
			}
			// Joins search columns with '-' separators into one text expression, e.g. name and
			// code become '' || COALESCE(name ,'')||'-'||COALESCE(code ,0).
			String text=StringUtils.join(searchFields,"||'-'||");
			text="'' || "+text;
			StringBuffer sql=new StringBuffer();
			sql.append("select ");
			sql.append(allFieldsStr);
			sql.append(" from ");
			sql.append(searchTableName);
			Object[] paras = null;
			// Only a non-empty key adds a filter, matched anywhere in the joined text through
			// %key%; PostgreSQL LIKE is case-sensitive.
			if(key!=null && !"".equals(key)) {
				sql.append(" where ");
				sql.append(text);
				sql.append(" like ?");
				paras=new Object[] {"%"+key+"%"};
			}
			// The count query is the same SQL with the select list text replaced; replace acts on
			// every occurrence of that text in the statement.
			ps =conn.prepareStatement(sql.toString().replace(allFieldsStr, "count(*) as num"));
			ResultSet rs=PreparedStatementUtils.executeQuery(ps, paras!=null ? paras : new Object[] {});
			// count stays -1 only if the count query returns no row.
			long count=-1;
			while(rs.next()) {
				count=rs.getInt("num");
			}
			ps.close();
			// Parameters are rebuilt because limit and offset placeholders follow the optional
			// LIKE parameter, and binding is positional.
			if(paras!=null) {
				paras=new Object[] {"%"+key+"%",size,index*size};
			}else {
				paras=new Object[] {size,index*size};
			}
			sql.append(" limit ?");
			sql.append(" offset ?");
			ps =conn.prepareStatement(sql.toString());
			rs=PreparedStatementUtils.executeQuery(ps,paras);
			// Rows are read by allFields, so each row's keys equal the "columns" list.
			int fieldsNum=allFields.size();
			Map<String,Object> row=null;
			String field=null;
			List<Map<String,Object>> dataslist=new ArrayList<Map<String,Object>>();
			while(rs.next()) {
				row=new HashMap<String, Object>();
				for(int i=0;i<fieldsNum;i++) {
					field=allFields.get(i);
					// Rows are read by the bare column names, the geometry's included.
					row.put(field, rs.getObject(field));
				}
				dataslist.add(row);
			}
			datas.put("count", count);
			datas.put("columns", allFields);
			datas.put("data", dataslist);
			datas.put("geometryType", geoType);
			datas.put("geometryField", geomField);
			result.put("data", datas);
			result.put("dataMessage", data);
		}finally{
			if(ps!=null) ps.close();
			conn.close();
		}
		return result;
	}

	/**
	 * Runs the given SQL on the pooled connection for dburl and returns each row as a map keyed by
	 * column label. Two columns with the same label overwrite each other within a row.
	 */
	@Override
	public List query(String sql, String dburl) throws Exception {
		List<Map<String,Object>> result=new ArrayList<Map<String,Object>>();
		Connection conn=DataSourcePoolManager.getConnection(dburl);
		PreparedStatement ps=null;
		try {
			ps=conn.prepareStatement(sql);
			ResultSet rs=ps.executeQuery();
			ResultSetMetaData md=rs.getMetaData();
			while(rs.next()) {
				Map<String,Object> row=new HashMap<String, Object>();
				for(int i=1;i<=md.getColumnCount();i++) {
					row.put(md.getColumnLabel(i), rs.getObject(i));
				}
				result.add(row);
			}
		}finally {
			if(ps!=null) {
				ps.close();
			}
			conn.close();
		}
		return result;
	}
	
	/**
	 * 根据数据id，获取：
	 * 1.基本信息
	 * 2.字段信息
	 */
	@Override
	public Map<String, Object> getMetaDataById(Long id) throws Exception {
		// Returns the table name and its columns, with types mapped through TypeReflectPostgreSql
		// and display labels taken from the record's alias JSON. A column named geom is left out.
		Map<String,Object> result=new HashMap<String, Object>();
		Optional<TbimeCustomData> optional =dataDao.findById(id);
		if(!optional.isPresent()) {
			throw new Exception("该数据不存在！");
		}
		TbimeCustomData data=optional.get();
		JSONObject alias=JSON.parseObject(data.getAlias());
		Connection conn=DataSourcePoolManager.getConnection(data.getAddress(), data.getUser(), data.getPassword());
		conn.setAutoCommit(false);
		PreparedStatement ps=null;
		try {
			StringBuffer columnSql=new StringBuffer();
			columnSql
			.append("select column_name,data_type from information_schema.columns where  table_name = ? and column_name!='geom'");
			ps=conn.prepareStatement(columnSql.toString());
			List<Field> Fields=new ArrayList<Field>();
			Field field=null;
			// Columns are looked up by getTableName(), whereas getData reads metadata from
			// getRealTableName().
			ResultSet rs=PreparedStatementUtils.executeQuery(ps, new Object[] {data.getTableName()});
			while(rs.next()) {
				field=new Field();
				field.setName(rs.getString("column_name"));
				field.setType(TypeReflectPostgreSql.getTypeName(rs.getString("data_type")));
				field.setAlias(alias.getString(field.getName()));
				Fields.add(field);
			}
			result.put("tableName", data.getTableName());
			result.put("fields", Fields);
		}finally{
			ps.close();
			conn.close();
		}
		return result;
	}
	
	/**
	 * 根据数据id和字段名，查询该字段下的所有值（无重复）
	 */
	@Override
	public List<String> getFieldDistinct(Long id, final String field) throws Exception {
		Optional<TbimeCustomData> optional =dataDao.findById(id);
		if(!optional.isPresent()) {
			throw new Exception("该数据不存在！");
		}
		TbimeCustomData data=optional.get();
		String countSql="SELECT count(DISTINCT( "+field+" )) as num from "+data.getTableName();
		Connection conn=DataSourcePoolManager.getConnection(data.getAddress(), data.getUser(), data.getPassword());
		conn.setAutoCommit(false);
		// The field is spliced into SQL text, so it must first be confirmed as a column. The
		// connection is closed by hand here because the try/finally only starts later.
		if(!hasColumn(conn, data.getTableName(), field)) {
			conn.close();
			throw new BusinessException("该字段不存在！");
		}
		PreparedStatement ps=null;
		ps=conn.prepareStatement(countSql);
		List<String> result=null;
		try {
			ResultSet rs=ps.executeQuery();
			long count=-1;
			while(rs.next()) {
				count=rs.getLong("num");
			}
			// More than 100 distinct values rejects the field. count(DISTINCT) skips nulls, yet
			// the select below can still return one null value.
			if(count>100) {
				throw new Exception("该字段唯一值过多，不适用于分类!");
			}
			// Values are sorted by the column's own type, then read back as strings.
			String sql="select DISTINCT( "+field+" ) as value from "+data.getTableName()+ " order by value";
			ps.close();
			ps=conn.prepareStatement(sql);
			rs=ps.executeQuery();
			result=new ArrayList<String>();
			while(rs.next()) {
				result.add(rs.getString("value"));
			}
		}finally {
			ps.close();
			conn.close();
		}	
		return result;
	}
	
	
	/**
	 * 根据字段名，和分级数量，求出分段结果
	 */
	@Override
	public Map<String,Object> getFieldLevels(Long id, String field, Integer num) throws Exception {
		// Splits the column's [min, max] into num equal-width bands keyed 1..num as "low-high".
		// With min 0, max 100 and num 4 the interval is 25, giving 1:"0.0-25.0" through
		// 4:"75.0-100.0". A num of 0 yields an empty levels map.
		Map<String,Object> result=new HashMap<String, Object>();
		Optional<TbimeCustomData> optional =dataDao.findById(id);
		if(!optional.isPresent()) {
			throw new Exception("该数据不存在！");
		}
		TbimeCustomData data=optional.get();
		Connection conn=DataSourcePoolManager.getConnection(data.getAddress(), data.getUser(), data.getPassword());
		conn.setAutoCommit(false);
		if(!hasColumn(conn, data.getTableName(), field)) {
			conn.close();
			throw new BusinessException("该字段不存在！");
		}
		String countSql="SELECT max( "+field+" ) as maxvalue, min( "+field+" ) as minvalue from "+data.getTableName();
		PreparedStatement ps=conn.prepareStatement(countSql);
		try {
			ResultSet rs=ps.executeQuery();
			Object maxObj=null;
			Object minObj=null;
			while(rs.next()) {
				maxObj=rs.getObject("maxvalue");
				minObj=rs.getObject("minvalue");
			}
			// Rejects an all-null column or one holding a single value, where the interval would
			// be zero. Otherwise min and max are parsed from their toString, so they must read as
			// numbers.
			if(maxObj==null || minObj==null ||maxObj.equals(minObj)) {
				throw new Exception("该字段没有数值，或仅有一个数值！");
			}
			//计算最大最小值
			double maxd=new Double(maxObj.toString());
			double mind=new Double(minObj.toString());
			//每个分级之间的值域
			double interval=(maxd-mind)/num;
			Map<Integer,String> levels=new HashMap<Integer, String>();
			//计算每级的上下限，组成map [key:levelnum(int) value:min-max(string)]
			for(int i=0;i<num;i++) {
				double min=mind+i*interval;
				double max=mind+(i+1)*interval;
				levels.put(i+1,min+"-"+max);
			}
			result.put("min", minObj);
			result.put("max", maxObj);
			result.put("levels", levels);
		}finally {
			ps.close();
			conn.close();
		}
		return result;
	}

	/**
	 * 获取行政区划统计时，指定级别下的行政区划数据
	 */
	@Override
	public List<Map<String, Object>> getRegionDatasByLevel(String dataid, Integer level) throws Exception {
		// Returns the rows of a type "1" data set at one region level, with the real table's
		// columns plus the five region columns. dataid must parse as a long.
		Optional<TbimeCustomData> optional=dataDao.findById(new Long(dataid));
		if(!optional.isPresent()) {
			throw new BusinessException("没有该数据");
		}
		TbimeCustomData data=optional.get();
		Connection conn=DataSourcePoolManager.getConnection(data.getAddress(),
				data.getUser(),data.getPassword());
		conn.setAutoCommit(false);
		PreparedStatement ps=null;
		List<Map<String,Object>> result = null; 
		try {
			// The type check sits inside try so the connection opened above is still closed.
			if(!"1".equals(data.getType())) {
				throw new BusinessException("该数据不支持按行政区划统计！");
			}
			// Column names come from the real table, but rows are selected from getTableName(), so
			// that table must hold both sets of columns.
			List<String> fields=dbMetaService.getFieldsByTableName(data.getRealTableName(),conn);
			fields.add("f_custom_region_wkt");
			fields.add("f_custom_region_center");
			fields.add("f_custom_region_code");
			fields.add("f_custom_region_level");
			fields.add("f_custom_region_text");
			String tableName=data.getTableName();
			String sql="select "+StringUtils.join(fields, ",")+" from "+tableName+" where f_custom_region_level = ?";
			ps=conn.prepareStatement(sql);
			ResultSet rs=PreparedStatementUtils.executeQuery(ps, new Object[] {level});
			result=new ArrayList<Map<String,Object>>();
			Map<String,Object> row=null;
			String field=null;
			int fieldsNum=fields.size();
			while(rs.next()) {
				row=new HashMap<String,Object>();
				for(int i=0;i<fieldsNum;i++) {
					field=fields.get(i);
					row.put(field, rs.getObject(field));
				}
				result.add(row);
			}
		}finally {
			if(ps!=null) ps.close();
			conn.close();
		}
		return result;
	}


	/**
	 * 获取行政区划统计时可以展示的级别
	 */
	@Override
	public List<Integer> getStatisLevelsById(String dataid) throws Exception {
		List<Integer> levels=new ArrayList<Integer>();
		// Lists the distinct region levels present; a null level comes back as 0 from getInt.
		Optional<TbimeCustomData> optional=dataDao.findById(new Long(dataid));
		if(!optional.isPresent()) {
			throw new BusinessException("没有该数据");
		}
		TbimeCustomData data=optional.get();
		if(!"1".equals(data.getType())) {
			throw new BusinessException("该数据不支持按行政区划统计！");
		}
		String tableName=data.getTableName();
		Connection conn=DataSourcePoolManager.getConnection(data.getAddress(),
				data.getUser(),data.getPassword());
		conn.setAutoCommit(false);
		PreparedStatement ps=null;
		List<Integer> result;
		try {
			String sql="select distinct(f_custom_region_level) from "+tableName;
			ps=conn.prepareStatement(sql);
			ResultSet rs=ps.executeQuery();
			result =new ArrayList<Integer>();
			while(rs.next()) {
				result.add(rs.getInt(1));
			}
		}finally {
			ps.close();
			conn.close();
		}
		return result;
	}
	
	@Override
	public Map<String,Object> getPointDatas(String dataid, final String field, String wkt) throws Exception {
		// Returns the geometry WKT, plus one attribute when field is given, per row as string
		// arrays, along with the map center and zoom. A non-empty wkt keeps only rows that
		// intersect it.
		Map<String,Object> result=new HashMap<String, Object>();
		Optional<TbimeCustomData> optional =dataDao.findById(new Long(dataid));
		if(!optional.isPresent()) {
			throw new BusinessException("没有该数据");
		}
		TbimeCustomData data=optional.get();
		String tableName=data.getTableName();
		Connection conn=DataSourcePoolManager.getConnection(data.getAddress(),
				data.getUser(),data.getPassword());
		conn.setAutoCommit(false);
		if(StringUtils.isNotEmpty(field) && !hasColumn(conn, tableName, field)) {
			conn.close();
			throw new BusinessException("该字段不存在！");
		}
		PreparedStatement ps = null;
		try {
			Map<String, Object> geoInfo=dbMetaService.getGeomInfoByTableName(tableName, conn);
			String geomField=(String) geoInfo.get("f_geometry_column");
			// When the record has no zoom yet, center and zoom are set on it from the layer's
			// spatial extent, before they are read below.
			if(data.getZoom()==null) {
				String extentWkt= dbMetaService.getSpatialExtentWkt(tableName,geomField,conn);
				data.setLevelAndZoom(extentWkt);
			}
			// srid goes into the SQL text as a number, while wkt is bound as a parameter.
			int srid=(Integer) geoInfo.get("srid");
			List<String> fields=new ArrayList<String>();
			List<String> fieldsName=new ArrayList<String>(); 
			fields.add("st_astext("+geomField+") as "+geomField);
			fieldsName.add(geomField);
			int fieldNum=1;
			if(StringUtils.isNotEmpty(field)) {
				fields.add(field);
				fieldsName.add(field);
				fieldNum=2;
			}
			// Results are read by bare names, which match the ST_AsText alias; fieldNum is 1 or 2.
			String[] fieldArray =new String[fieldsName.size()];
			fieldArray=fieldsName.toArray(fieldArray);
			String sql="select "+StringUtils.join(fields, ",")+" from "+tableName;
			List<Object> paraList = new ArrayList<Object>();
			if(StringUtils.isNotEmpty(wkt)) {
				sql=sql+" where ST_Intersects (" +geomField+", ST_GeomFromText(?,"+srid+"))";
				paraList.add(wkt);
			}
			Object[] paraArr =new Object[paraList.size()];
			paraArr=paraList.toArray(paraArr);
			ps =conn.prepareStatement(sql);
			List<String[]> dataList=new ArrayList<String[]>();
			String[]values=null;
			ResultSet rs=PreparedStatementUtils.executeQuery(ps, paraArr);
			while(rs.next()) {
				values=new String[fieldNum];
				for(int i=0;i<fieldNum;i++) {
					values[i]=rs.getString(fieldArray[i]);
				}
				dataList.add(values);
			}
			result.put("center",data.getCenter());
			result.put("level", data.getZoom());
			result.put("data",dataList);
		}finally{
			if(ps!=null) ps.close();
			conn.close();
		}
		return result;
	}


	/**
	 * True when information_schema lists a column of exactly that name for a table of that name in
	 * any schema.
	 */
	private static boolean hasColumn(Connection conn, String tableName, String column) throws Exception {
		PreparedStatement ps=conn.prepareStatement(
				"select 1 from information_schema.columns where table_name = ? and column_name = ?");
		try {
			ResultSet rs=PreparedStatementUtils.executeQuery(ps, new Object[] {tableName, column});
			return rs.next();
		}finally {
			ps.close();
		}
	}

	@Override
	public TbimeCustomData getMetaData(Long id) {
		// Returns the record without opening a connection; a missing id throws BusinessException.
		Optional<TbimeCustomData> optional = dataDao.findById(id);
		if(!optional.isPresent()) {
			throw new BusinessException("没有该数据");
		}
		return optional.get();
	}
	
}
