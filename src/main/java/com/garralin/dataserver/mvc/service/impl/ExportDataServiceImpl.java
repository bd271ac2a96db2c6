/*
 * Exports a database table or view to a zipped shapefile and later serves that zip back by key.
 * export(String) uses a pooled JDBC connection for geometry metadata and a GeoTools PostGIS data
 * store built from the same access details. It dumps all features into a fresh folder under the
 * system temp directory, zips them and returns the Base64 of the zip path as the key. export(Long)
 * takes the same path through a stored record's access JSON. download accepts a key only if it
 * decodes to an existing zip laid out as export lays it out.
 */
package com.garralin.dataserver.mvc.service.impl;

import com.alibaba.fastjson.JSON;
import com.garralin.application.framework.core.exception.BusinessException;
import com.garralin.dataserver.dbmeta.IDbMetaService;
import com.garralin.dataserver.dbmeta.bean.access.VectorDataAccessBean;
import com.garralin.dataserver.dbmeta.pool.DataSourcePoolManager;
import com.garralin.dataserver.mvc.dao.TbimeCustomDataDao;
import com.garralin.dataserver.mvc.dto.TbimeCustomData;
import com.garralin.dataserver.mvc.service.IExportDataService;
import com.garralin.dataserver.utils.ZipUtils;

import java.io.File;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.geotools.data.DataStore;
import org.geotools.data.DataStoreFinder;
import org.geotools.data.FeatureSource;
import org.geotools.data.shapefile.ShapefileDumper;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.feature.FeatureCollection;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.filter.Filter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class ExportDataServiceImpl implements IExportDataService {
	@Autowired
	TbimeCustomDataDao dataDao;

	@Autowired
	IDbMetaService dbMetaService;

	@Override
	public String export(String json) throws Exception {
		VectorDataAccessBean access = JSON.parseObject(json, VectorDataAccessBean.class);
		//处理shp

		String tableName = access.getTableName();
		// A view name, when set, replaces the table name for both the geometry lookup and the
		// feature export.
		if (StringUtils.isNotEmpty(access.getViewName())) {
			tableName = access.getViewName();
		}
		Connection conn = DataSourcePoolManager.getConnection(access.getAddress(), access.getUser(), access.getPassword());
		DataStore dataStore = null;
		//导出到临时目录并压缩为zip，返回zip路径的base64作为下载key
		String dataPath;
		String dataName;
		try {
			conn.setAutoCommit(false);

			// This srid is checked only after the data store and temp folder exist. A missing or
			// non-positive value ends in a BusinessException, and the finally block still releases
			// the store and connection.
			Map<String, Object> geoInfo = dbMetaService.getGeomInfoByTableName(tableName, conn);
			Integer srid = (Integer) geoInfo.get("srid");

			String userName = access.getUser();
			String password = access.getPassword();
			//jdbc:postgresql://203.0.113.10:5432/gisdb
			String ip = access.getAddress();
			// The address must contain "//", an explicit ":port" and "/database", and any trailing
			// "?" query is dropped. Without a colon, the last substring call throws.
			String dbIp = ip.substring(ip.indexOf("//") + 2);// 203.0.113.10:5432/gisdb
			String port = dbIp.substring(dbIp.indexOf(":") + 1, dbIp.indexOf("/"));// 5432
			String db = dbIp.substring(dbIp.indexOf("/") + 1, dbIp.indexOf("?") == -1 ? dbIp.length() : dbIp.indexOf("?"));// gisdb
			dbIp = dbIp.substring(0, dbIp.indexOf(":"));// 203.0.113.10

			Map<String, Object> params = new HashMap<>();
			params.put("dbtype", "postgis");
			params.put("host", dbIp);
			params.put("port", port);
			params.put("schema", "public");// postgis 默认的public schema
			params.put("database", db);
			params.put("user", userName);
			params.put("passwd", password);
			params.put("charset", " UTF-8");
			dataStore = DataStoreFinder.getDataStore(params);

			// Both names come from random UUIDs, which is the layout isInExportDir requires when
			// the key comes back.
			dataPath = System.getProperty("java.io.tmpdir") + File.separator + UUID.randomUUID().toString();
			dataName = UUID.randomUUID().toString() + ".zip";
			File folderTmp = new File(dataPath);
			if (folderTmp.exists() == false) {
				folderTmp.mkdirs();
			}
			//取得坐标参考
			if (srid != null && srid > 0) {
				// COORDINATE REFERENCE
				FeatureSource<SimpleFeatureType, SimpleFeature> source = dataStore.getFeatureSource(tableName);
				Filter filter = Filter.INCLUDE;
				FeatureCollection<SimpleFeatureType, SimpleFeature> collection = source.getFeatures(filter);

				ShapefileDumper dumper = new ShapefileDumper(folderTmp);

				// // 设置shpfile文件大小
				int maxSize = 100 * 1024 * 1024; // 100M
				// Caps each .shp and .dbf at 100 MB, which is 104,857,600 bytes.
				dumper.setMaxShpSize(maxSize);
				dumper.setMaxDbfSize(maxSize);
				//依次尝试各字符集，直到导出成功
				String[] charsets = new String[]{"GBK", "ISO-8859-1", "UTF-8"};
				int index = 0;
				boolean isSuccess = false;
				// Each failed dump moves on to the next charset. A failure with UTF-8, the last
				// one, is rethrown to the caller.
				while (!isSuccess) {
					try {
						dumper.setCharset(Charset.forName(charsets[index]));
						dumper.dump((SimpleFeatureCollection) collection);
						isSuccess = true;
					} catch (Exception e) {
						if (index < charsets.length - 1) {
							index++;
						} else {
							throw e;
						}
					}
				}
			} else {
				throw new BusinessException("缺少空间参考");
			}

		} finally {
			// dataStore is still null if setup failed before the lookup, hence the guard; the JDBC
			// connection is closed after it.
			if (dataStore != null) {
				dataStore.dispose();
			}
			conn.close();
		}
		//压缩文件夹
		File[] files = new File(dataPath).listFiles();
		String zipName = dataPath + File.separator + dataName + ".zip";
		// dataName already ends in ".zip", so the zip path becomes <tmp>/<uuid>/<uuid>.zip.
		if (dataName.indexOf(".zip") > -1) {
			zipName = dataPath + File.separator + dataName;
		}
		//压缩文件夹
		ZipUtils.compress(files, zipName);
		//删除 shp生成缓存 文件
		for (int i = 0; i < files.length; i++) {
			files[i].delete();
		}
		// base64
		return Base64.getEncoder().encodeToString(zipName.getBytes());
	}

	/**
	 * 导出矢量服务
	 */
	@Override
	public String export(Long id) throws Exception {
		// A missing record ends in a BusinessException. Otherwise the record's stored access JSON
		// is exported exactly as in export(String).
		Optional<TbimeCustomData> optional = dataDao.findById(id);
		if (!optional.isPresent()) {
			throw new BusinessException("没有该数据");
		}
		TbimeCustomData data = optional.get();
		return export(data.getAccess());
	}

	/**
	 * 下载 矢量服务
	 * base64
	 */
	@Override
	public File download(String key) throws Exception {
		//解析 base64
		String filePath = new String(Base64.getDecoder().decode(key.getBytes("UTF-8")));
		File file = new File(filePath);
		// Only an existing export zip under the temp directory can be returned.
		if (!isInExportDir(file) || file.exists() == false) {
			throw new BusinessException("您要下载的数据不存在！");
		}
		return file;
	}

	/**
	 * 判断文件是否位于导出使用的临时目录下
	 */
	private boolean isInExportDir(File file) throws java.io.IOException {
		File base = new File(System.getProperty("java.io.tmpdir")).getCanonicalFile();
		File target = file.getCanonicalFile();
		// UUID.toString yields 36 lowercase hex and dash characters, so every path export builds
		// matches. A path such as <tmp>/x.zip, or one nested deeper, does not.
		File folder = target.getParentFile();
		// Canonical paths resolve ".." and links first. Export output is a zip named by a random
		// UUID, in a folder of its own named by another, right under the temp directory.
		return folder != null && base.equals(folder.getParentFile())
				&& (folder.getName() + "/" + target.getName()).matches("[0-9a-f-]{36}/[0-9a-f-]{36}\\.zip");
	}
}
