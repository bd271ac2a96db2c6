/*
 * Stand-in for GeoTools, which no registry serves here: only the types and members this module
 * calls, doing the real work through H2GIS (shapefiles) and JDBC (PostGIS).
 */
package org.geotools.data;

import java.io.IOException;
import java.net.URL;
import java.util.Map;

import org.geotools.data.shapefile.ShapefileDataStore;
import org.geotools.jdbc.JDBCDataStore;

public class DataStoreFinder {

    /**
     * A "url" opens a shapefile store (with "charset"); dbtype "postgis" opens a store on
     * host/port/database/user/passwd. Other parameters find no store and give null.
     */
    public static DataStore getDataStore(Map<String, ?> params) throws IOException {
        if (params.get("url") != null) {
            Object charset = params.get("charset");
            return new ShapefileDataStore((URL) params.get("url"), charset == null ? null : charset.toString());
        }
        if ("postgis".equals(params.get("dbtype"))) {
            return new JDBCDataStore(params);
        }
        return null;
    }
}
