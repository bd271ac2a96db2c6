package com.garralin.dataserver;

import com.garralin.dataserver.mvc.dao.TbimeCustomDataDao;
import com.garralin.dataserver.mvc.dto.TbimeCustomData;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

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
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    protected void script(String name) {
        new ResourceDatabasePopulator(new ClassPathResource("data/" + name)).execute(jdbcTemplate.getDataSource());
    }

    protected int gistIndexes(String table) {
        return jdbcTemplate.queryForObject("select count(*) from pg_indexes where tablename = ? "
                + "and indexdef like '%USING gist (geom)%'", Integer.class, table);
    }

    /**
     * Waits for the import of the record to end.
     */
    protected TbimeCustomData awaitEnd(Long id) throws Exception {
        for (int i = 0; i < 300; i++) {
            TbimeCustomData data = dataDao.findById(id).get();
            if (data.getStatus() != 0) {
                return data;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("import " + id + " did not end");
    }
}
