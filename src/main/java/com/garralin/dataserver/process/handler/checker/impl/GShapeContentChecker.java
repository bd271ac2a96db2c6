/*
 * Validates a shapefile's geometries by opening it with GeoTools as a DataStore, using the manager
 * metadata's encoding as the charset. It reads the first feature type, rejects an empty collection
 * and runs each feature's default geometry through GarralinWkt. The first invalid geometry throws
 * GeometryInvalidException. The iterator and the store are released in finally blocks, and the
 * file is returned unchanged.
 */
package com.garralin.dataserver.process.handler.checker.impl;

import com.garralin.application.framework.core.exception.BusinessException;
import com.garralin.dataserver.dbmeta.wkt.GarralinWkt;
import com.garralin.dataserver.expetion.GeometryInvalidException;
import com.garralin.dataserver.process.handler.checker.DataChecker;
import com.garralin.dataserver.process.manager.impl.ShapeDataHandlerManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.lingala.zip4j.exception.ZipException;

import org.geotools.data.DataStore;
import org.geotools.data.DataStoreFinder;
import org.geotools.data.FeatureSource;
import org.geotools.feature.FeatureCollection;
import org.geotools.feature.FeatureIterator;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.filter.Filter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 类名: GShapeContentChecker<br>
 * 描述: 检查GShape压缩文件里的数据是否合法
 */
@Component("gShapeContentChecker")
@Scope("prototype")
public class GShapeContentChecker extends DataChecker {

	public static final String GEOM_FIELD_PREFIX = "SRID=";
	private Logger logger = LoggerFactory.getLogger(this.getClass());

	public File check(File file) throws ZipException, IOException {
		// The manager must be a ShapeDataHandlerManager, or this cast throws ClassCastException.
		ShapeDataHandlerManager manager = (ShapeDataHandlerManager) this.getManager();
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("url", file.toURI().toURL());
		map.put("charset", manager.getMeta().getEncoding());
		// Returns null when no registered factory accepts these parameters, which is turned into a
		// RuntimeException below.
		DataStore dataStore = DataStoreFinder.getDataStore(map);
		if (dataStore == null) {
			throw new RuntimeException("shp数据处理失败");
		}

		try {
			// Only the first type name is checked; an empty name array would throw
			// ArrayIndexOutOfBoundsException here.
			String typeName = dataStore.getTypeNames()[0];
			FeatureSource<SimpleFeatureType, SimpleFeature> source = dataStore.getFeatureSource(typeName);

			Filter filter = Filter.INCLUDE;
			FeatureCollection<SimpleFeatureType, SimpleFeature> collection = source.getFeatures(filter);
			int count = collection.size();
			if (count == 0) {
				throw new BusinessException("shape文件为空");
			}

			// 逐行检查
			FeatureIterator<SimpleFeature> it = collection.features();
			try {
				for (; it.hasNext();) {
					SimpleFeature feature = it.next();
					checkGeometry(feature);
				}
			} finally {
				if (it != null)
					it.close();
			}
		} finally {
			dataStore.dispose();
		}

		return file;
	}

	/**
	 * 检查空间是否合法
	 * 
	 * @param feature
	 */
	private void checkGeometry(SimpleFeature feature) {
		// Features with a null geometry are skipped and pass the check; for the rest, the
		// geometry's toString text is what GarralinWkt validates.
		Object val = feature.getDefaultGeometryProperty().getValue();
		String wkt = null;
		if (val != null) {
			wkt = val.toString();
			GarralinWkt gwkt = new GarralinWkt(wkt);
			if (!gwkt.isValid())
				throw new GeometryInvalidException(feature.toString());
		}
	}
}
