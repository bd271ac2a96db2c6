/*
 * Stand-in for GeoTools, which no registry serves here: only the types and members this module
 * calls, doing the real work through H2GIS (shapefiles) and JDBC (PostGIS).
 */
package org.geotools.feature;

import org.opengis.feature.type.Name;

public class NameImpl implements Name {

    private final String local;

    /**
     * The namespace and separator are ignored.
     */
    public NameImpl(String namespace, String separator, String local) {
        this.local = local;
    }

    @Override
    public String getLocalPart() {
        return local;
    }

    @Override
    public String toString() {
        return local;
    }
}
