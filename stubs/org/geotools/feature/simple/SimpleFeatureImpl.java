/*
 * Stand-in for GeoTools, which no registry serves here: only the types and members this module
 * calls, doing the real work through H2GIS (shapefiles) and JDBC (PostGIS).
 */
package org.geotools.feature.simple;

import java.util.List;

import org.locationtech.jts.geom.Geometry;
import org.opengis.feature.Property;
import org.opengis.feature.simple.SimpleFeature;

public class SimpleFeatureImpl implements SimpleFeature {

    private final String id;

    private final List<Object> values;

    public SimpleFeatureImpl(List<Object> values, String id) {
        this.values = values;
        this.id = id;
    }

    @Override
    public List<Object> getAttributes() {
        return values;
    }

    /**
     * The value of the first geometry attribute.
     */
    @Override
    public Property getDefaultGeometryProperty() {
        Object geometry = values.stream().filter(value -> value instanceof Geometry).findFirst().orElse(null);
        return () -> geometry;
    }

    @Override
    public String toString() {
        return "SimpleFeatureImpl:" + id + "=" + values;
    }
}
