/*
 * Stand-in for GeoTools, which no registry serves here: only the types and members this module
 * calls, doing the real work through H2GIS (shapefiles) and JDBC (PostGIS).
 */
package org.geotools.jdbc;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.geotools.data.DataStore;
import org.geotools.data.FeatureSource;
import org.geotools.data.collection.ListFeatureCollection;
import org.geotools.feature.NameImpl;
import org.geotools.feature.simple.SimpleFeatureImpl;
import org.geotools.feature.simple.SimpleFeatureTypeImpl;
import org.geotools.feature.type.AttributeDescriptorImpl;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKBReader;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.feature.type.AttributeDescriptor;

/**
 * A PostGIS database: its tables and views read as features, and tables created from feature
 * types.
 */
public class JDBCDataStore implements DataStore {

    private static final Map<Class<?>, String> SQL_TYPES = new HashMap<>();
    static {
        SQL_TYPES.put(String.class, "varchar");
        SQL_TYPES.put(Integer.class, "integer");
        SQL_TYPES.put(Long.class, "bigint");
        SQL_TYPES.put(Double.class, "double precision");
        SQL_TYPES.put(Date.class, "date");
        SQL_TYPES.put(Boolean.class, "boolean");
    }

    private final Connection conn;

    private final String schema;

    /**
     * Opens one JDBC connection straight from the params, with schema defaulting to public, where
     * GeoTools builds the store through its factory and a connection pool.
     */
    public JDBCDataStore(Map<String, ?> params) throws IOException {
        String url = "jdbc:postgresql://" + params.get("host") + ":" + params.get("port") + "/" + params.get("database");
        this.schema = params.get("schema") == null ? "public" : params.get("schema").toString();
        try {
            this.conn = DriverManager.getConnection(url, (String) params.get("user"), (String) params.get("passwd"));
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

    @Override
    public String[] getTypeNames() {
        // Throws in this stub, whereas GeoTools lists the tables and views of the schema.
        throw new UnsupportedOperationException("the module names its tables and views");
    }

    /**
     * Reads every row of the table or view; primary key columns are no attributes, geometry columns
     * become JTS geometries, and the srid of the first geometry gives the type its coordinate system.
     */
    @Override
    public FeatureSource<SimpleFeatureType, SimpleFeature> getFeatureSource(String typeName) throws IOException {
        // Reads every row at once and leaves the schema and table names unquoted, where GeoTools
        // queries lazily and quotes identifiers, so mixed-case names resolve differently.
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("select * from " + schema + "." + typeName)) {
            Set<String> keys = new HashSet<>();
            try (ResultSet pk = conn.getMetaData().getPrimaryKeys(null, schema, typeName)) {
                while (pk.next()) {
                    keys.add(pk.getString("COLUMN_NAME"));
                }
            }
            ResultSetMetaData md = rs.getMetaData();
            List<AttributeDescriptor> attributes = new ArrayList<>();
            List<Integer> columns = new ArrayList<>();
            AttributeDescriptor geometry = null;
            for (int i = 1; i <= md.getColumnCount(); i++) {
                if (keys.contains(md.getColumnName(i))) {
                    continue;
                }
                columns.add(i);
                Class<?> binding = "geometry".equals(md.getColumnTypeName(i)) ? Geometry.class : Class.forName(md.getColumnClassName(i));
                AttributeDescriptor attribute = new AttributeDescriptorImpl(() -> binding, new NameImpl(null, null, md.getColumnLabel(i)), 0, 1, true, null);
                attributes.add(attribute);
                if (geometry == null && binding == Geometry.class) {
                    geometry = attribute;
                }
            }
            List<SimpleFeature> features = new ArrayList<>();
            WKBReader reader = new WKBReader();
            int srid = 0;
            while (rs.next()) {
                List<Object> values = new ArrayList<>();
                for (int j = 0; j < columns.size(); j++) {
                    Object value = rs.getObject(columns.get(j));
                    if (value != null && attributes.get(j).getType().getBinding() == Geometry.class) {
                        value = reader.read(WKBReader.hexToBytes(rs.getString(columns.get(j))));
                        srid = srid == 0 ? ((Geometry) value).getSRID() : srid;
                    }
                    values.add(value);
                }
                // Ids number the rows from 1 in read order, where GeoTools builds them from the
                // primary key values.
                features.add(new SimpleFeatureImpl(values, typeName + "." + (features.size() + 1)));
            }
            // The coordinate system is the spatial_ref_sys text of the first non-zero srid read,
            // not a GeoTools CoordinateReferenceSystem.
            SimpleFeatureType type = new SimpleFeatureTypeImpl(new NameImpl(null, null, typeName), attributes, geometry,
                    false, new ArrayList<>(), null, null, coordinateSystem(srid));
            return new ListFeatureCollection(type, features);
        } catch (SQLException | ClassNotFoundException | ParseException e) {
            throw new IOException(e);
        }
    }

    /**
     * The text that spatial_ref_sys holds for the srid, or null when it holds none.
     */
    private String coordinateSystem(int srid) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("select srtext from spatial_ref_sys where srid = ?")) {
            ps.setInt(1, srid);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    /**
     * Creates the table named by the type, with fid serial primary key and a column for each
     * attribute.
     */
    @Override
    public void createSchema(SimpleFeatureType type) throws IOException {
        // Names stay unquoted and geometry columns get plain geometry with no geometry type or
        // srid, unlike the PostGIS dialect of GeoTools.
        StringBuilder sql = new StringBuilder("create table " + schema + "." + type.getTypeName() + " (fid serial primary key");
        for (AttributeDescriptor attribute : type.getAttributeDescriptors()) {
            Class<?> binding = attribute.getType().getBinding();
            sql.append(", ").append(attribute.getLocalName()).append(' ')
                    .append(Geometry.class.isAssignableFrom(binding) ? "geometry" : SQL_TYPES.get(binding));
        }
        try (Statement st = conn.createStatement()) {
            st.execute(sql.append(")").toString());
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void dispose() {
        try {
            conn.close();
        } catch (SQLException ignored) {
        }
    }
}
