package com.garralin.dataserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.garralin.application.framework.core.exception.BusinessException;
import com.garralin.dataserver.download.ExportDataProcess;
import com.garralin.dataserver.mvc.dto.TbimeCustomData;
import com.garralin.dataserver.upload.impl.RegionDataUploadTask;
import com.garralin.dataserver.upload.impl.ShapeDataUploadTask;
import com.garralin.dataserver.upload.impl.TextVectorDataUploadTask;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.opengis.feature.simple.SimpleFeature;
import org.springframework.beans.factory.annotation.Autowired;

public class ExportTest extends DataServerTestBase {

    @Autowired
    private ExportDataProcess exportProcess;

    @Test
    public void exportsLayersAsZippedShapefiles() throws Exception {
        TbimeCustomData points = awaitEnd(new TextVectorDataUploadTask(text("points.txt", TextVectorImportTest.CONTENT),
                String.format(TextVectorImportTest.META, 1), null, null).upload().getId());
        List<SimpleFeature> features = shapefileFeatures(exportProcess.download(exportProcess.export(points.getId())));
        assertEquals(3, features.size());
        assertEquals("[甲, 116.3, 39.9, 10.0]", features.get(0).getAttributes().subList(1, 5).toString());
        assertEquals("POINT (-70.25 -33.5)", features.get(2).getDefaultGeometryProperty().getValue().toString());

        TbimeCustomData roads = awaitEnd(new ShapeDataUploadTask(resource("roads.zip"), "{}", null, null).upload().getId());
        TbimeCustomData again = awaitEnd(new ShapeDataUploadTask(exportProcess.download(exportProcess.export(roads.getId())),
                "{\"encoding\":\"GBK\"}", null, null).upload().getId());
        assertEquals(1, again.getStatus());
        assertEquals(4326, again.getSrid());

        script("region.sql");
        TbimeCustomData regions = awaitEnd(new RegionDataUploadTask(text("population.txt", RegionImportTest.CONTENT),
                RegionImportTest.META, null, null).upload().getId());
        Map<String, Object> wuhan = new HashMap<>();
        for (SimpleFeature feature : shapefileFeatures(exportProcess.download(exportProcess.export(regions.getAccess())))) {
            if ("武汉".equals(feature.getAttributes().get(3))) {
                wuhan.put("text", feature.getAttributes().get(10));
                wuhan.put("shape", feature.getDefaultGeometryProperty().getValue().toString());
            }
        }
        assertEquals("湖北省武汉市", wuhan.get("text"));
        assertEquals("MULTIPOLYGON (((113.7 29.9, 113.7 31.3, 115 31.3, 115 29.9, 113.7 29.9)))", wuhan.get("shape"));
    }

    @Test
    public void refusesMissingDataAndFiles() throws Exception {
        assertEquals("没有该数据", assertThrows(BusinessException.class, () -> exportProcess.export(-1L)).getMessage());
        String outside = Base64.getEncoder().encodeToString("/etc/passwd".getBytes());
        assertEquals("您要下载的数据不存在！", assertThrows(BusinessException.class, () -> exportProcess.download(outside)).getMessage());
        String missing = Base64.getEncoder().encodeToString(
                new File(System.getProperty("java.io.tmpdir"), "missing.zip").getPath().getBytes());
        assertEquals("您要下载的数据不存在！", assertThrows(BusinessException.class, () -> exportProcess.download(missing)).getMessage());
        String other = Base64.getEncoder().encodeToString(Files.createTempFile("other", ".zip").toString().getBytes());
        assertEquals("您要下载的数据不存在！", assertThrows(BusinessException.class, () -> exportProcess.download(other)).getMessage());
    }
}
