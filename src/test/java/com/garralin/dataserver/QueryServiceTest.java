package com.garralin.dataserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.garralin.application.framework.core.exception.BusinessException;
import com.garralin.dataserver.constants.ConfigConstants;
import com.garralin.dataserver.dbmeta.bean.Field;
import com.garralin.dataserver.mvc.dto.TbimeCustomData;
import com.garralin.dataserver.mvc.service.IQueryDataService;
import com.garralin.dataserver.upload.impl.RegionDataUploadTask;
import com.garralin.dataserver.upload.impl.TextVectorDataUploadTask;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
public class QueryServiceTest extends DataServerTestBase {

    static final String META = "{\"name\":\"points\",\"fields\":[{\"name\":\"名称\",\"type\":\"String\",\"index\":0},"
            + "{\"name\":\"x\",\"type\":\"Number\",\"index\":1},{\"name\":\"y\",\"type\":\"Number\",\"index\":2},"
            + "{\"name\":\"类别\",\"type\":\"String\",\"index\":3},{\"name\":\"数值\",\"type\":\"Number\",\"index\":4},"
            + "{\"name\":\"常量\",\"type\":\"Number\",\"index\":5}],\"xIndex\":1,\"yIndex\":2,\"sepType\":1}";

    @Autowired
    private IQueryDataService queryService;

    private Long points;

    private Long regions;

    @BeforeAll
    public void importLayers() throws Exception {
        StringBuilder content = new StringBuilder("名称,x,y,类别,数值,常量\n");
        for (int i = 0; i <= 100; i++) {
            content.append("P").append(i).append(',').append(110 + i / 10.0).append(",30,")
                    .append(i % 2 == 0 ? "A" : "B").append(',').append(i).append(",7\n");
        }
        points = awaitEnd(new TextVectorDataUploadTask(text("points.txt", content.toString()), META, null, null)
                .upload().getId()).getId();
        script("region.sql");
        regions = awaitEnd(new RegionDataUploadTask(text("population.txt", "省,市,人口\n湖北,,5800\n湖北,武汉,1100\n"
                + "湖北,宜昌,400\n"), RegionImportTest.META, null, null).upload().getId()).getId();
    }

    @Test
    public void getsPagesOfRows() throws Exception {
        Map<String, Object> page = data(queryService.getData(points, null, 1L, 10L));
        assertEquals(101L, page.get("count"));
        List<Map<String, Object>> rows = rows(page);
        assertEquals(10, rows.size());
        assertEquals("POINT(111 30)", rows.get(0).get("geom"));

        Map<String, Object> found = data(queryService.getData(points, "P10", 0L, 10L));
        assertEquals(2L, found.get("count"));
        assertEquals(Arrays.asList("P10", "P100"), rows(found).stream().map(row -> row.get("mc")).sorted().collect(Collectors.toList()));

        Map<String, Object> regionPage = data(queryService.getData(regions, null, 0L, 10L));
        assertEquals(3L, regionPage.get("count"));
        assertEquals("f_custom_region_wkt", regionPage.get("geometryField"));
    }

    @Test
    public void describesLayers() throws Exception {
        Map<String, String> fields = new HashMap<>();
        for (Field field : (List<Field>) queryService.getMetaDataById(points).get("fields")) {
            fields.put(field.getName(), field.getType() + " " + field.getAlias());
        }
        assertEquals("String 名称", fields.get("mc"));
        assertEquals("Number 数值", fields.get("sz"));
        assertEquals("Number 主键", fields.get("gid"));
        assertEquals(7, fields.size());
        assertEquals("points", queryService.getMetaData(points).getName());
    }

    @Test
    public void classifiesFields() throws Exception {
        assertEquals(Arrays.asList("A", "B"), queryService.getFieldDistinct(points, "lb"));
        assertEquals("该字段唯一值过多，不适用于分类!", assertThrows(Exception.class,
                () -> queryService.getFieldDistinct(points, "mc")).getMessage());
        assertEquals("该字段不存在！", assertThrows(BusinessException.class,
                () -> queryService.getFieldDistinct(points, "nothing")).getMessage());

        Map<String, Object> levels = queryService.getFieldLevels(points, "sz", 4);
        assertEquals(0, ((Number) levels.get("min")).intValue());
        assertEquals(100, ((Number) levels.get("max")).intValue());
        Map<Integer, String> expected = new HashMap<>();
        expected.put(1, "0.0-25.0");
        expected.put(2, "25.0-50.0");
        expected.put(3, "50.0-75.0");
        expected.put(4, "75.0-100.0");
        assertEquals(expected, levels.get("levels"));
        assertEquals("该字段没有数值，或仅有一个数值！", assertThrows(Exception.class,
                () -> queryService.getFieldLevels(points, "cl", 4)).getMessage());
    }

    @Test
    public void findsPointsInPolygon() throws Exception {
        Map<String, Object> result = queryService.getPointDatas(points.toString(), "mc",
                "POLYGON((109.95 29, 110.45 29, 110.45 31, 109.95 31, 109.95 29))");
        List<String[]> found = (List<String[]>) result.get("data");
        assertEquals(Arrays.asList("P0", "P1", "P2", "P3", "P4"), found.stream().map(values -> values[1]).sorted().collect(Collectors.toList()));
        assertEquals("POINT(110 30)", found.stream().filter(values -> "P0".equals(values[1])).findFirst().get()[0]);
        assertEquals("115.0,30.0", result.get("center"));
        assertEquals(5, result.get("level"));
    }

    @Test
    public void readsRegionLevels() throws Exception {
        assertEquals(Arrays.asList(1, 2), queryService.getStatisLevelsById(regions.toString()).stream().sorted().collect(Collectors.toList()));
        List<Map<String, Object>> cities = queryService.getRegionDatasByLevel(regions.toString(), 2);
        assertEquals(Arrays.asList("420100", "420500"), cities.stream().map(row -> (String) row.get("f_custom_region_code")).sorted().collect(Collectors.toList()));
        assertEquals("湖北省武汉市", cities.stream().filter(row -> "武汉".equals(row.get("s2"))).findFirst().get().get("f_custom_region_text"));

        assertEquals("该数据不支持按行政区划统计！", assertThrows(BusinessException.class,
                () -> queryService.getStatisLevelsById(points.toString())).getMessage());
        assertEquals("该数据不支持按行政区划统计！", assertThrows(BusinessException.class,
                () -> queryService.getRegionDatasByLevel(points.toString(), 1)).getMessage());
    }

    @Test
    public void runsQueriesOnGivenDatabase() throws Exception {
        String dburl = ConfigConstants.storage_pgUrl + "@" + ConfigConstants.storage_pgUsername + "/" + ConfigConstants.storage_pgPassword;
        List<Map<String, Object>> rows = queryService.query(
                "select f_code from tbime_custom_region where f_level = 2 and f_code like '42%' order by f_code", dburl);
        assertEquals(Arrays.asList("420100", "420500"), rows.stream().map(row -> row.get("f_code")).collect(Collectors.toList()));
    }

    @Test
    public void readsOtherLayersByTheirOwnColumns() throws Exception {
        script("meta.sql");
        Map<String, Object> row = rows(data(queryService.getData(layer("meta_shapes"), null, 0L, 10L))).get(0);
        assertEquals("a POINT(1 2)", row.get("shape_name") + " " + row.get("shape"));
        Long twice = layer("meta_twice");
        String refusal = "\u4e0d\u652f\u6301\u591a\u7a7a\u95f4\u5b57\u6bb5";
        assertEquals(refusal, assertThrows(BusinessException.class, () -> queryService.getData(twice, null, 0L, 10L)).getMessage());
        assertEquals(refusal, assertThrows(BusinessException.class, () -> queryService.getPointDatas(twice.toString(), null, null)).getMessage());
    }

    @Test
    public void refusesMissingData() {
        assertEquals("没有该数据", assertThrows(BusinessException.class, () -> queryService.getData(-1L, null, 0L, 10L)).getMessage());
        assertEquals("该数据不存在！", assertThrows(Exception.class, () -> queryService.getMetaDataById(-1L)).getMessage());
        assertEquals("没有该数据", assertThrows(BusinessException.class, () -> queryService.getPointDatas("-1", null, null)).getMessage());
    }

    /**
     * A record for a table made outside the imports, on the point layer's database.
     */
    private Long layer(String table) {
        TbimeCustomData data = new TbimeCustomData();
        data.setAccess(dataDao.findById(points).get().getAccess().replaceAll("textvector_\\w+", table));
        return dataDao.save(data).getId();
    }

    private static Map<String, Object> data(Map<String, Object> result) {
        return (Map<String, Object>) result.get("data");
    }

    private static List<Map<String, Object>> rows(Map<String, Object> data) {
        return (List<Map<String, Object>>) data.get("data");
    }
}
