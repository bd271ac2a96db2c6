/*
 * Prepares the metadata for a delimited text upload of points without reading the file. It fills
 * the manager's data record with the name, access JSON, the constant SRID and POINT geometry type,
 * and gives each declared field a PostgreSQL type. It then appends a geom field, stores the alias
 * metadata, and copies the x and y column indexes, separator type and encoding from the meta onto
 * the manager. The file itself is returned unchanged for the next handler.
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
import com.garralin.dataserver.process.manager.impl.TextVectorDataHandlerManager;
import com.garralin.dataserver.utils.DbFieldNameTranslater;

import java.io.File;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Component;

/**
 * This parser is a singleton, unlike the prototype shape parser; its encoding and headerLength
 * fields are never written.
 */
@Component
public class TextVectorDataInfoParser extends DataInfoParser {

	private String encoding = "UTF-8";

	private Long headerLength;

	@Override
	public File handle(File file) throws Exception {
		File nextFile = parse(file);
		return next(nextFile);
	}

	@Override
	public File parse(File file) throws Exception {
		// The manager must be a TextVectorDataHandlerManager, otherwise this cast throws
		// ClassCastException.
		TextVectorDataHandlerManager manager = (TextVectorDataHandlerManager) getManager();
		MetaBean meta = manager.getMeta();
		TbimeCustomData data = parseMetaData(manager, meta);
		manager.setData(data);
		// The SRID and geometry type are fixed here rather than read from the file.
		data.setSrid(CustomDataConstants.srid);
		data.setGeometryType("POINT");

		manager.setData(data);

		List<Field> fields = meta.getFields();
		// The field types come from the upload's meta, and each is mapped to a PostgreSQL type by
		// PgTypeReflector.
		fields.stream().forEach(field -> field.setPgType(PgTypeReflector.reflect(field.getType())));

		// 添加空间字段
		Field geomField = new Field();
		geomField.setAlias("geom");
		geomField.setName("geom");
		geomField.setType("GEOMETRY");
		// The geom field is appended after the mapping loop, so it gets no pgType.
		fields.add(geomField);

		DbFieldNameTranslater translater = new DbFieldNameTranslater(fields);
		translater.translate();

		// 设置字段别名
		JSONObject metaData = new JSONObject();
		JSONObject alias = translater.getAlias();
		// gid is given the alias 主键 (primary key), although no gid field is in the list.
		alias.put("gid", "主键");
		metaData.put("alias", alias);
		data.setMetaData(metaData.toJSONString());

		manager.setFieldsList(fields);
		manager.setxIndex(meta.getxIndex());
		manager.setyIndex(meta.getyIndex());
		manager.setSepType(meta.getSepType());
		manager.setEncoding(meta.getEncoding());
		return file;
	}

	/**
	 * Fills the manager's existing data record in place. The configured storage connection is used
	 * when the meta address is null or empty, and the meta's own connection otherwise.
	 */
	public TbimeCustomData parseMetaData(DataHandlerManager manager, MetaBean meta) {
		TbimeCustomData data = manager.getData();
		data.setName(meta.getName());

		VectorDataAccessBean access = new VectorDataAccessBean();
		access.setTableName(manager.getTableName());
		access.setViewName(data.getViewName());
		if (StringUtils.isEmpty(meta.getAddress())) {
			access.setAddress(ConfigConstants.storage_pgUrl);
			access.setUser(ConfigConstants.storage_pgUsername);
			access.setPassword(ConfigConstants.storage_pgPassword);
		} else {
			access.setAddress(meta.getAddress());
			access.setUser(meta.getUser());
			access.setPassword(meta.getPassword());
		}
		data.setAccess(JSON.toJSONString(access));
		data.setStatus(0);
		data.setSource(0);
		return data;
	}

}
