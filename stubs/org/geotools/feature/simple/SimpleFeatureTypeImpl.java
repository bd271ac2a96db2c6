/*
 * Stand-in for GeoTools, which no registry serves here: only the types and members this module
 * calls, doing the real work through H2GIS (shapefiles) and JDBC (PostGIS).
 */
package org.geotools.feature.simple;

import java.util.List;

import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.feature.type.AttributeDescriptor;
import org.opengis.feature.type.AttributeType;
import org.opengis.feature.type.Name;
import org.opengis.filter.Filter;

public class SimpleFeatureTypeImpl implements SimpleFeatureType {

    private final Name name;

    private final List<AttributeDescriptor> attributes;

    private final AttributeDescriptor geometry;

    private final List<Filter> restrictions;

    private final AttributeType superType;

    private final String description;

    private final String coordinateReferenceSystem;

    /**
     * Drops isAbstract and leaves the coordinate system null, where GeoTools keeps the flag and
     * takes the coordinate system from the geometry descriptor.
     */
    public SimpleFeatureTypeImpl(Name name, List<AttributeDescriptor> attributes, AttributeDescriptor geometry,
            boolean isAbstract, List<Filter> restrictions, AttributeType superType, String description) {
        this(name, attributes, geometry, isAbstract, restrictions, superType, description, null);
    }

    public SimpleFeatureTypeImpl(Name name, List<AttributeDescriptor> attributes, AttributeDescriptor geometry,
            boolean isAbstract, List<Filter> restrictions, AttributeType superType, String description,
            String coordinateReferenceSystem) {
        this.name = name;
        this.attributes = attributes;
        this.geometry = geometry;
        this.restrictions = restrictions;
        this.superType = superType;
        this.description = description;
        this.coordinateReferenceSystem = coordinateReferenceSystem;
    }

    @Override
    public String getTypeName() {
        return name.getLocalPart();
    }

    @Override
    public List<AttributeDescriptor> getAttributeDescriptors() {
        return attributes;
    }

    @Override
    public AttributeDescriptor getGeometryDescriptor() {
        return geometry;
    }

    @Override
    public List<Filter> getRestrictions() {
        return restrictions;
    }

    @Override
    public AttributeType getSuper() {
        return superType;
    }

    @Override
    public String getDescription() {
        return description;
    }

    /**
     * A WKT string in this stub, whereas GeoTools returns a CoordinateReferenceSystem object.
     */
    @Override
    public String getCoordinateReferenceSystem() {
        return coordinateReferenceSystem;
    }
}
