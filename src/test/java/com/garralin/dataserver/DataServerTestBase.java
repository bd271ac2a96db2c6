package com.garralin.dataserver;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garralin.dataserver.mvc.dao.TbimeCustomDataDao;
import com.garralin.dataserver.mvc.dto.TbimeCustomData;
import com.garralin.dataserver.process.projection.ProjectionManager;
import com.garralin.dataserver.utils.ZipUtils;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.geotools.data.DataStoreFinder;
import org.geotools.feature.FeatureIterator;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.filter.Filter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

/**
 * The module's context on the local PostGIS, and input files each in a folder of its own, since an
 * import deletes the folder of its input.
 */
@SpringBootTest
public abstract class DataServerTestBase {

    @Autowired
    protected TbimeCustomDataDao dataDao;

    @Autowired
    protected JdbcTemplate jdbcTemplate;

    protected static File resource(String name) throws Exception {
        File file = new File(Files.createTempDirectory("dataserver-test").toFile(), name);
        try (InputStream in = DataServerTestBase.class.getResourceAsStream("/data/" + name)) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    protected static File text(String name, String content) throws Exception {
        File file = new File(Files.createTempDirectory("dataserver-test").toFile(), name);
        // UTF-8 bytes, matching MetaBean's default encoding.
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    protected void script(String name) {
        // Runs the SQL file from classpath data/ on the default data source.
        new ResourceDatabasePopulator(new ClassPathResource("data/" + name)).execute(jdbcTemplate.getDataSource());
    }

    protected int gistIndexes(String table) {
        // Counts only indexes whose definition reads exactly "USING gist (geom)", as pg_indexes
        // prints it.
        return jdbcTemplate.queryForObject("select count(*) from pg_indexes where tablename = ? "
                + "and indexdef like '%USING gist (geom)%'", Integer.class, table);
    }

    /**
     * Waits for the import of the record to end.
     */
    protected TbimeCustomData awaitEnd(Long id) throws Exception {
        // 300 polls at 100 ms allow about 30 seconds.
        for (int i = 0; i < 300; i++) {
            TbimeCustomData data = dataDao.findById(id).get();
            // Status 0 means still importing; any other value ends the wait.
            if (data.getStatus() != 0) {
                return data;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("import " + id + " did not end");
    }

    /**
     * The features of the one shapefile in the zip, its dbf read as GBK, the first charset the
     * export tries; its .prj must name srid 4326, as every layer here has.
     */
    protected static List<SimpleFeature> shapefileFeatures(File zip) throws Exception {
        File folder = Files.createTempDirectory("dataserver-export").toFile();
        ZipUtils.uncompressWithoutFolder(zip, folder.getPath());
        // listFiles order is unspecified, so the zip must hold a single shapefile.
        File shp = folder.listFiles((dir, name) -> name.endsWith(".shp"))[0];
        Map<String, Object> params = new HashMap<>();
        params.put("url", shp.toURI().toURL());
        // Decodes dbf strings with this charset.
        params.put("charset", "GBK");
        String typeName = shp.getName().replace(".shp", "");
        File prj = new File(folder, typeName + ".prj");
        assertEquals(4326, ProjectionManager.verify(new String(Files.readAllBytes(prj.toPath()))));
        FeatureIterator<SimpleFeature> it = DataStoreFinder.getDataStore(params).getFeatureSource(typeName)
                .getFeatures(Filter.INCLUDE).features();
        // Reads every feature before returning.
        List<SimpleFeature> features = new ArrayList<>();
        while (it.hasNext()) {
            features.add(it.next());
        }
        return features;
    }
}
