package com.garralin.dataserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garralin.application.framework.core.exception.BusinessException;
import com.garralin.dataserver.dbmeta.IDbMetaService;
import com.garralin.dataserver.dbmeta.Enum.PostgresIndexType;
import com.garralin.dataserver.dbmeta.bean.Field;
import com.garralin.dataserver.dbmeta.bean.query.DataDetailQueryBean;
import com.garralin.dataserver.dbmeta.datasource.impl.RelationDataSource;
import com.garralin.dataserver.dbmeta.pool.DataSourcePoolManager;

import java.sql.Connection;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

/**
 * Each test starts from tables freshly made by meta.sql.
 */
public class DbMetaServiceTest extends DataServerTestBase {

    @Value("${spring.datasource.url}")
    private String url;

    @Autowired
    private IDbMetaService dbMetaService;

    @BeforeEach
    public void createTables() {
        // Rerun before each test, so drops in one test do not affect the next.
        script("meta.sql");
    }

    @Test
    public void readsMetadataWithDefaultDataSource() {
        assertEquals("POINT", dbMetaService.getGeomTypeFromDb("geom", "meta_points"));
        assertEquals("LINESTRING", dbMetaService.getGeomTypeFromDb("geom", "meta_loose"));
        assertEquals(4326, dbMetaService.getSridFromDb("meta_points"));
        Map<String, Object> info = dbMetaService.getGeomInfoByTableName("meta_points");
        assertEquals("geom 4326 POINT", info.get("f_geometry_column") + " " + info.get("srid") + " " + info.get("type"));
        // Sorted because column order is not part of the check; geometry reports as USER-DEFINED.
        assertEquals(Arrays.asList("geom USER-DEFINED", "gid integer", "name text", "num integer"),
                describe(dbMetaService.getFieldInfo("meta_points")));
        assertEquals(Arrays.asList("geom", "gid", "name", "num"), sorted(dbMetaService.getFieldsByTableName("meta_points")));
        // The extent is the bounding box of all points.
        assertEquals("POLYGON((1 2,1 4,3 4,3 2,1 2))", dbMetaService.getSpatialExtentWkt("meta_points", "geom"));
        dbMetaService.dropView("meta_points_v");
        dbMetaService.dropTable("meta_loose");
        // Zero rows means both the view and the table are gone.
        assertEquals(0, jdbcTemplate.queryForObject(
                "select count(*) from information_schema.tables where table_name in ('meta_loose', 'meta_points_v')", Integer.class));
    }

    @Test
    public void readsMetadataOnConnection() throws Exception {
        try (Connection conn = DataSourcePoolManager.getConnection(url, "postgres", "postgres")) {
            assertEquals(4326, dbMetaService.getSridFromDb("meta_points", conn));
            Map<String, Object> loose = dbMetaService.getGeomInfoByTableName("meta_loose", conn);
            assertEquals("geom 3857 LINESTRING", loose.get("f_geometry_column") + " " + loose.get("srid") + " " + loose.get("type"));
            // A schema-qualified name works, and a column without a declared srid reports 0.
            Map<String, Object> nosrid = dbMetaService.getGeomInfoByTableName("meta_schema.meta_nosrid", conn);
            assertEquals("geom 0 POINT", nosrid.get("f_geometry_column") + " " + nosrid.get("srid") + " " + nosrid.get("type"));
            // Schema-qualified, it gives the same fields as the bare name.
            assertEquals(Arrays.asList("geom USER-DEFINED", "gid integer", "name text", "num integer"),
                    describe(dbMetaService.getFieldInfo("public.meta_points", conn)));
            assertEquals(Arrays.asList("geom", "gid", "name", "num"), sorted(dbMetaService.getFieldsByTableName("meta_points", conn)));
            assertEquals("gid", dbMetaService.getPkByTableName("meta_points", conn));
            assertEquals("POLYGON((1 2,1 4,3 4,3 2,1 2))", dbMetaService.getSpatialExtentWkt("meta_points", "geom", conn));
            assertTrue(dbMetaService.exist("meta_points", conn));
            assertFalse(dbMetaService.exist("meta_nothing", conn));
            assertTrue(dbMetaService.isView("meta_points_v", conn));
            assertFalse(dbMetaService.isView("meta_points", conn));
            dbMetaService.checkViewVid("meta_points_v", conn);
            // A null type still yields one gist index, checked at 1335.
            dbMetaService.buildSpatialIndex("public.meta_points", "geom", null, conn);
            dbMetaService.dropView("meta_points_novid", conn);
            dbMetaService.dropTable("meta_twice", conn);
        }
        // Checked after the connection has closed, through the default data source.
        assertEquals(1, gistIndexes("meta_points"));
        assertEquals(0, jdbcTemplate.queryForObject(
                "select count(*) from information_schema.tables where table_name in ('meta_twice', 'meta_points_novid')", Integer.class));
    }

    @Test
    public void pagesTableAndViewRows() throws Exception {
        try (Connection conn = DataSourcePoolManager.getConnection(url, "postgres", "postgres")) {
            // Page 0, one row, keyword "b": count is the one match, and geometry comes back as
            // WKT.
            Map<String, Object> table = (Map<String, Object>) dbMetaService.getTableDatas("meta_points", filter(0, 1, "b"), conn).get("data");
            assertEquals(1L, table.get("count"));
            Map<String, Object> row = ((List<Map<String, Object>>) table.get("data")).get(0);
            assertEquals("b 2 POINT(3 4)", row.get("name") + " " + row.get("num") + " " + row.get("geom"));
            assertEquals("POINT", table.get("geometryType"));

            // Page 1 of size 1 on the view: count covers both rows and the page holds the second.
            Map<String, Object> view = (Map<String, Object>) dbMetaService.getViewDatas("meta_points", "meta_points_v",
                    "geom", "POINT", filter(1, 1, null), conn).get("data");
            assertEquals(2L, view.get("count"));
            assertEquals(1, ((List<?>) view.get("data")).size());
        }
    }

    @Test
    public void refusesBadTablesAndViews() throws Exception {
        try (Connection conn = DataSourcePoolManager.getConnection(url, "postgres", "postgres")) {
            // Messages are compared exactly, so any change of wording fails these checks.
            assertEquals("\u4e0d\u652f\u6301\u591a\u7a7a\u95f4\u5b57\u6bb5", assertThrows(BusinessException.class,
                    () -> dbMetaService.getGeomInfoByTableName("meta_twice", conn)).getMessage());
            // assertThrows accepts subclasses, so any RuntimeException passes here.
            assertEquals("\u89c6\u56fe\u5fc5\u987b\u5305\u542bvid\u5b57\u6bb5", assertThrows(RuntimeException.class,
                    () -> dbMetaService.checkViewVid("meta_points_novid", conn)).getMessage());
            // An empty table name is refused with a BusinessException.
            assertEquals("\u7f3a\u5c11\u53c2\u6570tableName", assertThrows(BusinessException.class,
                    () -> dbMetaService.buildSpatialIndex("", "geom", PostgresIndexType.GIST, conn)).getMessage());
        }
    }

    @Test
    public void checksDataSources() {
        assertTrue(new RelationDataSource(url, "postgres", "postgres", null).isValid());
        assertTrue(new RelationDataSource(url, "postgres", "postgres", null).isExist("meta_points"));
        // The message is the prefix, the url, four spaces, then the driver's reason.
        String refusal = assertThrows(BusinessException.class,
                () -> new RelationDataSource(url, "postgres", "wrong", null).isValid()).getMessage();
        assertTrue(refusal.startsWith("连接失败，" + url + "    原因：") && refusal.contains("password authentication failed"), refusal);
        // isExist throws for a missing table rather than returning false.
        assertTrue(assertThrows(BusinessException.class, () -> new RelationDataSource(url, "postgres", "postgres", null)
                .isExist("meta_nothing")).getMessage().contains("\"meta_nothing\" does not exist"));
    }

    @Test
    public void poolsConnections() throws Exception {
        // ApplicationName lets pg_stat_activity find this pool's sessions.
        String pooled = url + "?ApplicationName=pooltest";
        // Pool id format: url@user/password.
        String poolId = pooled + "@postgres/postgres";
        int pools = DataSourcePoolManager.getCacheSize();
        DataSourcePoolManager.getConnection(pooled, "postgres", "postgres").close();
        // A second connection with the same url, user and password reuses the pool, so the cache
        // grows by exactly one.
        DataSourcePoolManager.getConnection(pooled, "postgres", "postgres").close();
        // The id alone reaches the existing pool.
        try (Connection conn = DataSourcePoolManager.getConnection(poolId)) {
            assertTrue(conn.isValid(1));
        }
        assertEquals(pools + 1, DataSourcePoolManager.getCacheSize());
        assertTrue(DataSourcePoolManager.has(poolId));
        DataSourcePoolManager.clearAll(pooled);
        assertFalse(DataSourcePoolManager.has(poolId));
        // Gives the server time to end the closed sessions before they are counted.
        Thread.sleep(500);
        assertEquals(0, jdbcTemplate.queryForObject(
                "select count(*) from pg_stat_activity where application_name = 'pooltest'", Integer.class));

        // Guarded by NOT EXISTS so reruns do not fail on an existing role.
        jdbcTemplate.execute("DO $$BEGIN IF NOT EXISTS (SELECT FROM pg_roles WHERE rolname = 'meta_slash') THEN "
                + "CREATE ROLE meta_slash LOGIN PASSWORD 'pa/ss'; END IF; END$$");
        // Splits at the first slash after @, so the password keeps its own slash.
        try (Connection conn = DataSourcePoolManager.getConnection(url + "@meta_slash/pa/ss")) {
            assertTrue(conn.isValid(1));
        }
        // A url without @user/password is refused.
        assertEquals("数据库连接错误，缺少必要的连接参数", assertThrows(BusinessException.class,
                () -> DataSourcePoolManager.getConnection(url)).getMessage());
    }

    private static List<String> describe(List<Field> fields) {
        return sorted(fields.stream().map(field -> field.getName() + " " + field.getType()).collect(Collectors.toList()));
    }

    private static List<String> sorted(List<String> names) {
        return names.stream().sorted().collect(Collectors.toList());
    }

    private static DataDetailQueryBean filter(int pageIndex, int rows, String keyWord) {
        DataDetailQueryBean filter = new DataDetailQueryBean();
        filter.setPageIndex(pageIndex);
        filter.setRows(rows);
        filter.setKeyWord(keyWord);
        return filter;
    }
}
