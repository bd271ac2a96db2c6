/*
 * Stand-in for GeoTools, which no registry serves here: only the types and members this module
 * calls, doing the real work through H2GIS (shapefiles) and JDBC (PostGIS).
 */
package org.geotools.data.collection;

import java.util.Iterator;
import java.util.List;

import org.geotools.data.FeatureSource;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.feature.FeatureCollection;
import org.geotools.feature.FeatureIterator;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.filter.Filter;

/**
 * The features of a layer, read in whole; it serves as the layer's feature source too.
 */
public class ListFeatureCollection implements SimpleFeatureCollection, FeatureSource<SimpleFeatureType, SimpleFeature> {

    private final SimpleFeatureType schema;

    private final List<SimpleFeature> features;

    public ListFeatureCollection(SimpleFeatureType schema, List<SimpleFeature> features) {
        this.schema = schema;
        this.features = features;
    }

    @Override
    public SimpleFeatureType getSchema() {
        return schema;
    }

    /**
     * This ignores the filter and returns every feature; a GeoTools feature source returns only
     * the features that match.
     */
    @Override
    public FeatureCollection<SimpleFeatureType, SimpleFeature> getFeatures(Filter filter) {
        return this;
    }

    @Override
    public int size() {
        return features.size();
    }

    @Override
    public FeatureIterator<SimpleFeature> features() {
        Iterator<SimpleFeature> it = features.iterator();
        return new FeatureIterator<SimpleFeature>() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public SimpleFeature next() {
                return it.next();
            }

            @Override
            public void close() {
            }
        };
    }
}
