/*
 * Stand-in for GeoTools, which no registry serves here: only the types and members this module
 * calls, doing the real work through H2GIS (shapefiles) and JDBC (PostGIS).
 */
package org.geotools.feature;

public interface FeatureCollection<T, F> {

    T getSchema();

    int size();

    FeatureIterator<F> features();
}
