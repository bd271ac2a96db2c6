/*
 * Parses a zipped shapefile upload into import metadata held on the shared manager. `parse` first
 * fills the data record with its name, connection access JSON and status. It then unzips the
 * upload into the manager's workspace, reads the SRID from a `.prj` file and reads the `.shp`
 * attribute schema into `Field` objects. Those field names are translated to database-legal names,
 * and a renamed feature type is built from them. The manager must be a `ShapeDataHandlerManager`,
 * because the rebuilt schema is stored there. `handle` passes the `.shp` file on to the next
 * handler.
 */
package com.garralin.dataserver.process.handler.parser.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.garralin.application.framework.core.exception.BusinessException;
import com.garralin.dataserver.constants.ConfigConstants;
import com.garralin.dataserver.dbmeta.bean.Field;
import com.garralin.dataserver.dbmeta.bean.GeometryField;
import com.garralin.dataserver.dbmeta.bean.access.VectorDataAccessBean;
import com.garralin.dataserver.mvc.dto.TbimeCustomData;
import com.garralin.dataserver.process.bean.meta.MetaBean;
import com.garralin.dataserver.process.handler.parser.DataInfoParser;
import com.garralin.dataserver.process.manager.DataHandlerManager;
import com.garralin.dataserver.process.manager.impl.ShapeDataHandlerManager;
import com.garralin.dataserver.process.projection.ProjectionManager;
import com.garralin.dataserver.process.projection.exception.ProjectNotFoundException;
import com.garralin.dataserver.utils.DbFieldNameTranslater;
import com.garralin.dataserver.utils.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.lang.StringUtils;
import org.geotools.data.DataStore;
import org.geotools.data.DataStoreFinder;
import org.geotools.data.FeatureSource;
import org.geotools.feature.NameImpl;
import org.geotools.feature.simple.SimpleFeatureTypeImpl;
import org.geotools.feature.type.AttributeDescriptorImpl;
import org.locationtech.jts.geom.Geometry;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.feature.type.AttributeDescriptor;
import org.opengis.feature.type.Name;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * g格式解析
 */
@Component("gShapeDataInfoParser")
@Scope("prototype")
public class GShapeDataInfoParser extends DataInfoParser {

	private String encoding = "UTF-8";//文件编码默认utf-8
	private Long headerLength;//shp头文件的长度
	
	@Override
	public File handle(File file) throws Exception {
		// The next handler receives the `.shp` file returned by `parse`, not the original archive.
		File nextFile = parse(file);
		return next(nextFile);
	}
	
	/**
	 * 解析通用shape文件元数据信息
	 * @param file
	 * @return
	 * @throws Exception
	 */
	@Override
	public File parse(File file) throws Exception {
		DataHandlerManager manager = getManager();
		MetaBean meta = manager.getMeta();
		
		// This must come first, because later steps read the table name and write the SRID,
		// geometry type and alias metadata onto this same data record.
		TbimeCustomData data = parseMetaData(manager, meta);
		manager.setData(data);
			
		//解压至工作空间
		File shpFolder = release(file);
		
		//解析prj文件
		int srid = parseSrid(shpFolder);
		// `release` throws if the workspace folder is missing, so the -1 return of `parseSrid`
		// does not reach this call.
		data.setSrid(srid);
		
		//取出shp文件
		Collection<File> files = FileUtils.listFiles(shpFolder, new String[]{"shp"}, true);
		// Only the first `.shp` found in the recursive listing is used; if there is none, `next()`
		// throws `NoSuchElementException`.
		File shpFile = files.iterator().next();//取出xxx.shp文件
	
		//解析字段信息
		List<Field> fields = parseFieldsInfo(shpFile);
		manager.setFieldsList(fields);
		return shpFile;
	}
	
	
	/**
	 * 解析入库基础数据信息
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
		
		access.setViewName(data.getViewName());
		// An empty address falls back to the configured storage PostgreSQL URL, user and password
		// as a set; otherwise all three come from the metadata.
		if(StringUtils.isEmpty(meta.getAddress())){
			access.setAddress(ConfigConstants.storage_pgUrl);
			access.setUser(ConfigConstants.storage_pgUsername);
			access.setPassword(ConfigConstants.storage_pgPassword);
		}else{
			access.setAddress(meta.getAddress());
			access.setUser(meta.getUser());
			access.setPassword(meta.getPassword());
		}
		// The access bean is stored on the record as a JSON string.
		data.setAccess(JSON.toJSONString(access));
		
		data.setStatus(0);
		data.setSource(0);
		
		return data;
	}

	private List<Field> parseFieldsInfo(File shpFile) throws IOException {
		TbimeCustomData data = getManager().getData();
		List<Field> fieldsList = new ArrayList<Field>();
	
		DataStore dataStore = null;
		Field field = null;
		String typeName = "";
		SimpleFeatureType type = null;
		FeatureSource<SimpleFeatureType, SimpleFeature> source = null;
		Map<String, Object> map = new HashMap<>();
		// The keys `url` and `charset` are the GeoTools shapefile data store parameters, so
		// attribute text is decoded with the encoding given in the metadata.
		map.put("url", shpFile.toURI().toURL());
		//按元数据指定的编码读取属性
		map.put("charset", getManager().getMeta().getEncoding());
		dataStore = DataStoreFinder.getDataStore(map);
		
		try {
			// A shapefile data store exposes a single feature type, so the first type name is the
			// one wanted.
			typeName = dataStore.getTypeNames()[0];
			source = dataStore.getFeatureSource(typeName);
			type = source.getSchema();
			
			List<AttributeDescriptor> attrDescs = type.getAttributeDescriptors();
			
			for (AttributeDescriptor attributeDescriptor : attrDescs) {
				field = getFieldAttr(attributeDescriptor);
				//解析geometry类型,设置几何类型
				if(field instanceof GeometryField){
					// If several geometry attributes were present, the last one would set the
					// record's geometry type.
					data.setGeometryType(((GeometryField) field).getGeometryType());
				}
				fieldsList.add(field);
			}
			
			//转化字段名为数据库合法字段
			DbFieldNameTranslater translater = new DbFieldNameTranslater(fieldsList);
			// `createUserSchema` later takes its names from these same `Field` objects, so it
			// relies on the translated names being set on them.
			translater.translate();
			
			//设置字段别名到元数据
			JSONObject metaData = new JSONObject();
			JSONObject alias = translater.getAlias();
			// The fixed `fid` alias is added after translation, so it replaces any translated
			// entry with that key.
			alias.put("fid","主键");
			metaData.put("alias", alias);
			data.setMetaData(metaData.toJSONString());
			
			
			//创建用户自己定义的features
			SimpleFeatureType schema = createUserSchema(type, fieldsList, data.getTableName());
			((ShapeDataHandlerManager)getManager()).setSchema(schema);
			
		} finally{
			// Disposing in `finally` releases the data store even when reading the schema fails.
			dataStore.dispose();
		}
		
		System.out.println(Thread.currentThread().getId());
		
		return fieldsList;
	}
	
	private Field getFieldAttr(AttributeDescriptor attr) {
		Field field = new Field();
		String fieldName = attr.getLocalName();
		String fieldType = null;
		
		//属性类型转换
		Class<?> type = attr.getType().getBinding();
		if(type.isAssignableFrom(String.class)){
			fieldType = "STRING";
		}else if(type.isAssignableFrom(Integer.class)){
			fieldType = "INTEGER";
		}else if(type.isAssignableFrom(Double.class)){
			fieldType = "NUMERIC";
		}else if(Geometry.class.isAssignableFrom(type)){
			field = new GeometryField();
			fieldType = "GEOMETRY";
			// `MetaDataSupply` reads its extent and builds its index on a column of this name.
			fieldName = "geom";	//默认几何列命名为geom
			((GeometryField)field).setGeometryType(type.getSimpleName().toUpperCase());//设置属性类型
		}else if(type.isAssignableFrom(Boolean.class)){
			
		}else if(type.isAssignableFrom(Date.class)){
			//暂不支持
		}
		
		field.setName(fieldName);
		field.setType(fieldType);
		
		return field;
	}
	
	/**
	 * 从shp文件夹中解析prj文件，获取srid
	 * @param shpFolder
	 * @return
	 * @throws Exception 
	 */
	public int parseSrid(File shpFolder) throws Exception {
		//自定义的工作空间
		if(shpFolder == null || !shpFolder.exists()) return -1;
		
		//获取prj文件
		Collection<File> listFiles = FileUtils.listFiles(shpFolder, FileFilterUtils.suffixFileFilter("prj"), TrueFileFilter.INSTANCE);					
		// A missing `.prj` file aborts the import, because no SRID can be derived without it.
		if(listFiles.isEmpty()){
			throw new ProjectNotFoundException("缺少.prj文件!");
		}
		File prj = listFiles.iterator().next();//只取一次，其实可能有多个prj文件
		//获取prj文件srid
		String prjContent = FileUtils.readFileToString(prj);
	
		// The SRID is obtained by passing the `.prj` text to `ProjectionManager.verify`.
		return ProjectionManager.verify(prjContent);
	}
	
	public File release(File file) throws Exception{
		//解压至工作空间
		String unzipFile = getManager().getWorkspace();
		ZipUtils.uncompressWithoutFolder(file, unzipFile);
		File shpFolder = new File(unzipFile);
		// The workspace directory must exist after unzipping; otherwise a `BusinessException` is
		// thrown.
		if(!shpFolder.exists()){
			throw new BusinessException("文件解压失败!");
		}
		return shpFolder;
	}
	

	/**
	 * 依据转换后的数据库合法字段名，重建要素类型，并以tableName命名
	 * @param old
	 * @param fieldsList
	 * @param tableName
	 * @return
	 */
	public SimpleFeatureType createUserSchema(SimpleFeatureType old, List<Field> fieldsList, String tableName) {
		// Old descriptors are paired with `fieldsList` by position, so the list must have the same
		// order and length. That holds here because `parseFieldsInfo` builds one `Field` per
		// descriptor, in order.
		List<AttributeDescriptor> fields = old.getAttributeDescriptors();
		List<AttributeDescriptor> newFields = new ArrayList<AttributeDescriptor>();

		Name name = null;
		Field field = null;
		AttributeDescriptor geometry = null;
		int size = fields.size();
		for(int i = 0;i < size;i++){
			AttributeDescriptor attr = fields.get(i);
			field = fieldsList.get(i);
			
			name = new NameImpl("", "", field.getName());
			// Only the name changes, and it gets an empty namespace; type, occurrence bounds,
			// nillability and default are copied unchanged.
			newFields.add(new AttributeDescriptorImpl(attr.getType(), name, attr.getMinOccurs(), attr.getMaxOccurs(), attr.isNillable(), attr.getDefaultValue()));
			// The default geometry is the renamed one, geom.
			if(attr == old.getGeometryDescriptor()){
				geometry = newFields.get(i);
			}
		}			
		
		name = new NameImpl("", "", tableName);
		// `false` marks the type as not abstract; restrictions, super type and description are
		// carried over from the original schema.
		SimpleFeatureTypeImpl userSchema = new SimpleFeatureTypeImpl(name, newFields, geometry, false, old.getRestrictions(), old.getSuper(), old.getDescription());
		return userSchema;
	}
	
	
}
