package com.garralin.dataserver.dbmeta;

import com.garralin.dataserver.dbmeta.Enum.PostgresIndexType;
import com.garralin.dataserver.dbmeta.bean.Field;
import com.garralin.dataserver.dbmeta.bean.query.DataDetailQueryBean;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * 空间表元数据服务：不带连接的方法使用默认数据源，带连接的方法使用传入的连接
 */
public interface IDbMetaService {

    String getGeomTypeFromDb(String shapeField, String tableName);

    Integer getSridFromDb(String tableName);

    /**
     * Keys: f_geometry_column, srid and type. srid is 0 when the column declares none.
     */
    Map<String, Object> getGeomInfoByTableName(String tableName);

    List<Field> getFieldInfo(String tableName);

    List<String> getFieldsByTableName(String tableName);

    /**
     * Bounding box of the column as WKT, e.g. POLYGON((1 2,1 4,3 4,3 2,1 2)).
     */
    String getSpatialExtentWkt(String tableName, String field);

    void dropTable(String tableName);

    void dropView(String viewName);

    /**
     * Table names may carry a schema, e.g. meta_schema.meta_nosrid.
     */
    Integer getSridFromDb(String tableName, Connection conn) throws SQLException;

    Map<String, Object> getGeomInfoByTableName(String tableName, Connection conn) throws SQLException;

    List<Field> getFieldInfo(String tableName, Connection conn) throws SQLException;

    List<String> getFieldsByTableName(String tableName, Connection conn) throws SQLException;

    String getPkByTableName(String tableName, Connection conn) throws SQLException;

    String getSpatialExtentWkt(String tableName, String field, Connection conn) throws SQLException;

    void dropTable(String tableName, Connection conn) throws SQLException;

    void dropView(String viewName, Connection conn) throws SQLException;

    Boolean exist(String tableName, Connection conn) throws SQLException;

    /**
     * Returns a map whose "data" holds count, the page rows and geometryType. pageIndex is
     * zero-based, and geometry comes back as WKT.
     */
    Map<String, Object> getTableDatas(String tableName, DataDetailQueryBean filter, Connection conn) throws Exception;

    Map<String, Object> getViewDatas(String tableName, String viewName, String geomField, String geoType,
            DataDetailQueryBean filter, Connection conn) throws Exception;

    /**
     * A null type still builds a gist index. An empty tableName throws BusinessException.
     */
    void buildSpatialIndex(String tableName, String geometryField, PostgresIndexType type, Connection conn) throws SQLException;

    boolean isView(String viewName, Connection conn) throws SQLException;

    void checkViewVid(String viewName, Connection conn) throws SQLException;
}
