/*
 * Prepares import metadata for administrative region data without reading the input file. The data
 * record gets its name, access JSON with a view name of `v_` plus the table name, status, source
 * and type, plus a fixed SRID and `POLYGON` geometry type. The declared fields come from the
 * metadata, each given a PostgreSQL type and then a database-legal name. An alias map, including
 * the fixed region columns, is stored as metadata. The column indexes for each region level, the
 * separator type and the encoding are copied onto the `RegionDataHandlerManager`. The file itself
 * is passed on to the next handler unchanged.
 */
package com.garralin.dataserver.process.handler.parser.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.garralin.dataserver.constants.ConfigConstants;
import com.garralin.dataserver.dbmeta.bean.Field;
import com.garralin.dataserver.dbmeta.bean.access.VectorDataAccessBean;
import com.garralin.dataserver.dbmeta.constants.CustomDataConstants;
import com.garralin.dataserver.dbmeta.reflector.PgTypeReflector;
import com.garralin.dataserver.mvc.dto.TbimeCustomData;
import com.garralin.dataserver.process.bean.meta.MetaBean;
import com.garralin.dataserver.process.handler.parser.DataInfoParser;
import com.garralin.dataserver.process.manager.DataHandlerManager;
import com.garralin.dataserver.process.manager.impl.RegionDataHandlerManager;
import com.garralin.dataserver.utils.DbFieldNameTranslater;

import java.io.File;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 解析行政区划数据
 */
@Component
@Scope("prototype")
public class RegionDataInfoParser extends DataInfoParser {

	private String encoding = "UTF-8";//文件编码默认utf-8
	private Long headerLength;//shp头文件的长度
	/**
	 * This prefix is joined to the table name to form the view name stored in the access JSON.
	 */
	private static final String VIEW_PREFIX = "v_";			//视图唯一标识
	
	@Override
	public File handle(File file) throws Exception {
		File nextFile = parse(file);
		return next(nextFile);
	}
	
	/**
	 * 解析行政区划元数据信息
	 * @param file
	 * @return 返回传入的文件
	 * @throws Exception
	 */
	@Override
	public File parse(File file) throws Exception {
		// The cast requires a `RegionDataHandlerManager`, because the index, separator and
		// encoding setters below exist only there.
		RegionDataHandlerManager manager = (RegionDataHandlerManager) getManager();
		MetaBean meta = manager.getMeta();
		
		//构造基础数据信息
		TbimeCustomData data = parseMetaData(manager, meta);
		
		manager.setData(data);
		
		//行政区划使用统一的srid,几何类型为Polygon
		data.setSrid(CustomDataConstants.srid);
		data.setGeometryType("POLYGON");
		manager.setData(data);
		
		
		//添加字段属性
		List<Field> fields = meta.getFields();
		// The metadata must supply a non-null field list. Each field's PostgreSQL type is
		// reflected from its declared type before names are translated.
		fields.stream().forEach(f->{
			f.setPgType(PgTypeReflector.reflect(f.getType()));
		});
		
		//转化字段名为数据库合法字段
		DbFieldNameTranslater translater = new DbFieldNameTranslater(fields);
		translater.translate();
		
		//设置字段别名到元数据
		JSONObject metaData = new JSONObject();
		JSONObject alias = translater.getAlias();
		// These fixed entries are written after translation, so they replace any translated alias
		// that has the same key.
		alias.put("gid","主键");
		alias.put("vid","主键");
		alias.put("f_custom_region_shape", "空间位置");
		alias.put("f_custom_region_wkt", "空间位置wkt");
		alias.put("f_custom_region_level", "行政区划级别");
		alias.put("f_custom_region_center", "中心点");
		alias.put("f_custom_region_text", "行政区划全称");
		alias.put("f_custom_region_code", "行政区划代码");
		metaData.put("alias", alias);
		data.setMetaData(metaData.toJSONString());
		
		manager.setFieldsList(fields);
	
		//设置字段索引信息
		manager.setProvinceIndex(meta.getProvinceIndex());
  		manager.setCityIndex(meta.getCityIndex());
  		manager.setCountyIndex(meta.getCountyIndex());
  		manager.setTownIndex(meta.getTownIndex());
  		manager.setVillageIndex(meta.getVillageIndex());
		//设置文本分隔类型
  		manager.setSepType(meta.getSepType());
  		
  		// 设置文件编码
  		manager.setEncoding(meta.getEncoding());
	
		return file;
	}
	
	
	/**
	 * 解析行政区划元数据信息
	 * @param manager
	 * @param meta
	 * @return
	 */
	public TbimeCustomData parseMetaData(DataHandlerManager manager, MetaBean meta){
		//构造基础数据信息
		TbimeCustomData data = manager.getData();
		data.setName(meta.getName());
		VectorDataAccessBean access = new VectorDataAccessBean();
		access.setTableName(manager.getTableName());

		//视图名
		access.setViewName(VIEW_PREFIX+access.getTableName());	
		
		// This uses the same connection fallback as the shapefile parser: an empty address means
		// the configured storage URL, user and password are used.
		if(StringUtils.isEmpty(meta.getAddress())){
			access.setAddress(ConfigConstants.storage_pgUrl);
			access.setUser(ConfigConstants.storage_pgUsername);
			access.setPassword(ConfigConstants.storage_pgPassword);
		}else{
			access.setAddress(meta.getAddress());
			access.setUser(meta.getUser());
			access.setPassword(meta.getPassword());
		}
		data.setAccess(JSON.toJSONString(access));
		
		data.setStatus(0);
		data.setSource(0);
		data.setType("1");
		
		return data;
	}

}
