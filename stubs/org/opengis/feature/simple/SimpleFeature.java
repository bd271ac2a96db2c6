/*
 * Stand-in for GeoTools, which no registry serves here: only the types and members this module
 * calls, doing the real work through H2GIS (shapefiles) and JDBC (PostGIS).
 */
package org.opengis.feature.simple;

import java.util.List;

import org.opengis.feature.Property;

public interface SimpleFeature {

    /**
     * The values in the order of the type's attributes.
     */
    List<Object> getAttributes();

    Property getDefaultGeometryProperty();
}
