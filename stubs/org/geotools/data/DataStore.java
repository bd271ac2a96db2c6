/*
 * Stand-in for GeoTools, which no registry serves here: only the types and members this module
 * calls, doing the real work through H2GIS (shapefiles) and JDBC (PostGIS).
 */
package org.geotools.data;

import java.io.IOException;

import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;

public interface DataStore {

    String[] getTypeNames() throws IOException;

    FeatureSource<SimpleFeatureType, SimpleFeature> getFeatureSource(String typeName) throws IOException;

    void createSchema(SimpleFeatureType type) throws IOException;

    void dispose();
}
