package com.garralin.dataserver.process.iterator;

import java.util.Iterator;

import org.geotools.feature.FeatureIterator;
import org.opengis.feature.simple.SimpleFeature;

/**
 * 要素迭代器，关闭时释放底层的FeatureIterator
 */
public class ShapeDataIterator implements Iterator<SimpleFeature>, AutoCloseable {

    /**
     * Close this after reading, e.g. with try-with-resources, so the underlying reader is
     * released.
     */
    private final FeatureIterator<SimpleFeature> features;

    public ShapeDataIterator(FeatureIterator<SimpleFeature> features) {
        this.features = features;
    }

    @Override
    public boolean hasNext() {
        return features.hasNext();
    }

    /**
     * remove keeps the Iterator default and throws UnsupportedOperationException.
     */
    @Override
    public SimpleFeature next() {
        return features.next();
    }

    @Override
    public void close() {
        features.close();
    }
}
