/*
 * Stand-in for GeoTools, which no registry serves here: only the types and members this module
 * calls, doing the real work through H2GIS (shapefiles) and JDBC (PostGIS).
 */
package org.opengis.filter;

/**
 * A feature filter; the module only reads whole layers, with INCLUDE.
 */
public interface Filter {

    /**
     * GeoTools' INCLUDE evaluates to true for every feature; this one has no methods.
     */
    Filter INCLUDE = new Filter() {
    };
}
