package com.garralin.dataserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.garralin.application.framework.core.exception.BusinessException;
import com.garralin.dataserver.dbmeta.wkt.GarralinWkt;
import com.garralin.dataserver.mvc.dto.TbimeCustomData;
import com.garralin.dataserver.mvc.service.IShapeDataService;
import com.garralin.dataserver.process.projection.ProjectionManager;
import com.garralin.dataserver.process.projection.exception.ProjectNotFoundException;
import com.garralin.dataserver.upload.impl.ShapeDataUploadTask;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.opengis.feature.simple.SimpleFeature;
import org.springframework.beans.factory.annotation.Autowired;

public class ShapeImportTest extends DataServerTestBase {

    @Autowired
    private IShapeDataService shapeService;

    @Test
    public void importsZippedShapefile() throws Exception {
        ShapeDataUploadTask task = new ShapeDataUploadTask(resource("roads.zip"), "{\"encoding\":\"UTF-8\"}", null, null);
        task.setName("roads");
        TbimeCustomData data = awaitEnd(task.upload().getId());

        assertEquals(1, data.getStatus());
        assertEquals("roads", data.getName());
        assertEquals(4326, data.getSrid());
        assertEquals("MULTILINESTRING", data.getGeometryType());
        assertEquals(JSON.parseObject("{\"geom\":\"geom\",\"name\":\"NAME\",\"lanes\":\"LANES\",\"dj\":\"等级\",\"fid\":\"主键\"}"),
                JSON.parseObject(data.getAlias()));
        assertEquals("116.4,39.92", data.getCenter());
        assertEquals(10, data.getZoom());
        List<Map<String, Object>> rows = jdbcTemplate.queryForList(
                "select name, lanes, dj, st_astext(geom) as wkt from " + data.getTableName() + " order by fid");
        assertEquals(2, rows.size());
        assertEquals("Main", rows.get(0).get("name"));
        assertEquals(2L, rows.get(0).get("lanes"));
        assertEquals("一级", rows.get(0).get("dj"));
        assertEquals("MULTILINESTRING((116.3 39.9,116.4 39.95))", rows.get(0).get("wkt"));
        assertEquals("二级", rows.get(1).get("dj"));
        assertEquals(1, gistIndexes(data.getTableName()));
    }

    @Test
    public void refusesBadShapeZips() throws Exception {
        assertEquals("文件中包含多个shapefile文件!", assertThrows(BusinessException.class,
                () -> shapeService.upload(resource("roads-two.zip"), "{\"name\":\"two\"}")).getMessage());
        assertEquals("缺少.prj文件!", assertThrows(ProjectNotFoundException.class,
                () -> shapeService.upload(resource("roads-noprj.zip"), "{\"name\":\"noprj\"}")).getMessage());
        assertThrows(ProjectNotFoundException.class,
                () -> shapeService.upload(resource("roads-unknownprj.zip"), "{\"name\":\"unknown\"}"));
    }

    @Test
    public void checksGeometriesAndProjections() throws Exception {
        for (SimpleFeature feature : shapefileFeatures(resource("roads.zip"))) {
            assertTrue(new GarralinWkt(feature.getDefaultGeometryProperty().getValue().toString()).isValid());
        }
        assertFalse(new GarralinWkt("LINESTRING (1 1)").isValid());
        assertFalse(new GarralinWkt("POLYGON ((0 0, 1 1, 0 0))").isValid());
        assertTrue(new GarralinWkt("MULTIPOLYGON (((0 0, 1 1, 1 0, 0 0)))").isValid());
        assertFalse(new GarralinWkt("CIRCLE (0 0, 1)").isValid());
        assertFalse(new GarralinWkt("POINT").isValid());

        assertEquals(4326, ProjectionManager.verify("GEOGCS[\"WGS 84\",DATUM[\"WGS_1984\",SPHEROID[\"WGS 84\",6378137,"
                + "298.257223563,AUTHORITY[\"EPSG\",\"7030\"]],AUTHORITY[\"EPSG\",\"6326\"]],AUTHORITY[\"EPSG\",\"4326\"]]"));
        assertEquals(4490, ProjectionManager.verify("GEOGCS[\"CGCS2000\",DATUM[\"China_2000\",SPHEROID[\"CGCS2000\","
                + "6378137,298.257222101]],PRIMEM[\"Greenwich\",0],UNIT[\"Degree\",0.017453292519943295]]"));
        assertThrows(ProjectNotFoundException.class, () -> ProjectionManager.verify("PROJCS[\"Local_Grid\",GEOGCS["
                + "\"WGS 84\",DATUM[\"WGS_1984\",SPHEROID[\"WGS 84\",6378137,298.257223563]]]]"));
    }
}
