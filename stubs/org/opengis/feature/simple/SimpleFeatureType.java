/*
 * Stand-in for GeoTools, which no registry serves here: only the types and members this module
 * calls, doing the real work through H2GIS (shapefiles) and JDBC (PostGIS).
 */
package org.opengis.feature.simple;

import java.util.List;

import org.opengis.feature.type.AttributeDescriptor;
import org.opengis.feature.type.AttributeType;
import org.opengis.filter.Filter;

public interface SimpleFeatureType {

    String getTypeName();

    List<AttributeDescriptor> getAttributeDescriptors();

    /**
     * The default geometry attribute, or null when the type has none.
     */
    AttributeDescriptor getGeometryDescriptor();

    List<Filter> getRestrictions();

    AttributeType getSuper();

    String getDescription();

    /**
     * The WKT of the coordinate system, or null when it is not known.
     */
    String getCoordinateReferenceSystem();
}
