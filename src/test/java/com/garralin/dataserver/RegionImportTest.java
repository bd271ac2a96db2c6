package com.garralin.dataserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.garralin.application.framework.core.exception.BusinessException;
import com.garralin.dataserver.mvc.dto.TbimeCustomData;
import com.garralin.dataserver.mvc.service.IRegionDataService;
import com.garralin.dataserver.upload.impl.RegionDataUploadTask;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

public class RegionImportTest extends DataServerTestBase {

    static final String META = "{\"name\":\"population\",\"fields\":[{\"name\":\"省\",\"type\":\"String\",\"index\":0},"
            + "{\"name\":\"市\",\"type\":\"String\",\"index\":1},{\"name\":\"人口\",\"type\":\"Number\",\"index\":2}],"
            + "\"provinceIndex\":0,\"cityIndex\":1,\"sepType\":1}";

    static final String CONTENT = "省,市,人口\n湖北,,5800\n湖北,武汉,1100\n湖北,宜昌,400\n湖北,荆州,550\n";

    @Autowired
    private IRegionDataService regionService;

    @BeforeEach
    public void insertRegions() {
        script("region.sql");
    }

    @Test
    public void importsRegionText() throws Exception {
        TbimeCustomData data = awaitEnd(new RegionDataUploadTask(text("population.txt", CONTENT), META, null, null)
                .upload().getId());

        assertEquals(1, data.getStatus());
        assertEquals("1", data.getType());
        assertEquals("v_" + data.getRealTableName(), data.getTableName());
        assertEquals("112.0,31.0", data.getCenter());
        assertEquals(5, data.getZoom());
        List<Map<String, Object>> rows = jdbcTemplate.queryForList("select s2, f_custom_region_code from "
                + data.getRealTableName() + " order by gid");
        assertEquals("420000", rows.get(0).get("f_custom_region_code"));
        assertEquals("420100", rows.get(1).get("f_custom_region_code"));
        assertEquals("420500", rows.get(2).get("f_custom_region_code"));
        assertNull(rows.get(3).get("f_custom_region_code"));
        Map<String, Object> wuhan = jdbcTemplate.queryForMap("select vid, f_custom_region_wkt, f_custom_region_level, "
                + "f_custom_region_center, f_custom_region_text, st_srid(f_custom_region_shape) as srid from "
                + data.getTableName() + " where s2 = '武汉'");
        assertEquals(2, wuhan.get("vid"));
        assertEquals("MULTIPOLYGON(((113.7 29.9,115 29.9,115 31.3,113.7 31.3,113.7 29.9)))", wuhan.get("f_custom_region_wkt"));
        assertEquals(2, wuhan.get("f_custom_region_level"));
        assertEquals(jdbcTemplate.queryForObject("select st_astext(st_centroid(f_shape)) from tbime_custom_region "
                + "where f_code = '420100'", String.class), wuhan.get("f_custom_region_center"));
        assertEquals("湖北省武汉市", wuhan.get("f_custom_region_text"));
        assertEquals(4326, wuhan.get("srid"));
    }

    @Test
    public void refusesBadRegions() throws Exception {
        assertEquals("重复的行政区划！", assertThrows(BusinessException.class, () -> regionService.upload(
                text("population.txt", "省,市,人口\n湖北,武汉,1\n湖北,武汉,2\n"), META)).getMessage());
        assertEquals("行政区划字段选择错误！", assertThrows(BusinessException.class, () -> regionService.upload(
                text("population.txt", CONTENT), META.replace("\"provinceIndex\":0,", ""))).getMessage());
    }
}
