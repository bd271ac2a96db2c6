/*
 * Stand-in for GeoTools, which no registry serves here: only the types and members this module
 * calls, doing the real work through H2GIS (shapefiles) and JDBC (PostGIS).
 */
package org.geotools.feature.type;

import org.opengis.feature.type.AttributeDescriptor;
import org.opengis.feature.type.AttributeType;
import org.opengis.feature.type.Name;

public class AttributeDescriptorImpl implements AttributeDescriptor {

    private final AttributeType type;

    private final Name name;

    private final int minOccurs;

    private final int maxOccurs;

    private final boolean nillable;

    private final Object defaultValue;

    public AttributeDescriptorImpl(AttributeType type, Name name, int minOccurs, int maxOccurs, boolean nillable,
            Object defaultValue) {
        this.type = type;
        this.name = name;
        this.minOccurs = minOccurs;
        this.maxOccurs = maxOccurs;
        this.nillable = nillable;
        this.defaultValue = defaultValue;
    }

    @Override
    public String getLocalName() {
        return name.getLocalPart();
    }

    @Override
    public AttributeType getType() {
        return type;
    }

    @Override
    public int getMinOccurs() {
        return minOccurs;
    }

    @Override
    public int getMaxOccurs() {
        return maxOccurs;
    }

    @Override
    public boolean isNillable() {
        return nillable;
    }

    @Override
    public Object getDefaultValue() {
        return defaultValue;
    }
}
