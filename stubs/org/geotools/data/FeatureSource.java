/*
 * Stand-in for GeoTools, which no registry serves here: only the types and members this module
 * calls, doing the real work through H2GIS (shapefiles) and JDBC (PostGIS).
 */
package org.geotools.data;

import java.io.IOException;

import org.geotools.feature.FeatureCollection;
import org.opengis.filter.Filter;

public interface FeatureSource<T, F> {

    T getSchema();

    FeatureCollection<T, F> getFeatures(Filter filter) throws IOException;
}
