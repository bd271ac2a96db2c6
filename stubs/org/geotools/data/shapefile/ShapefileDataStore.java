/*
 * Stand-in for GeoTools, which no registry serves here: only the types and members this module
 * calls, doing the real work through H2GIS (shapefiles) and JDBC (PostGIS).
 */
package org.geotools.data.shapefile;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.geotools.data.DataStore;
import org.geotools.data.FeatureSource;
import org.geotools.data.collection.ListFeatureCollection;
import org.geotools.feature.NameImpl;
import org.geotools.feature.simple.SimpleFeatureImpl;
import org.geotools.feature.simple.SimpleFeatureTypeImpl;
import org.geotools.feature.type.AttributeDescriptorImpl;
import org.h2.value.Value;
import org.h2.value.ValueNull;
import org.h2.value.ValueToObjectConverter;
import org.h2gis.functions.io.dbf.internal.DbaseFileHeader;
import org.h2gis.functions.io.shp.internal.SHPDriver;
import org.h2gis.functions.io.shp.internal.ShapeType;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPoint;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.feature.type.AttributeDescriptor;

/**
 * One shapefile: a single type named after the file, the geometry first, then the dbf fields.
 */
public class ShapefileDataStore implements DataStore {

    private final File file;

    private final String charset;

    public ShapefileDataStore(URL url, String charset) throws IOException {
        try {
            this.file = new File(url.toURI());
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
        this.charset = charset;
    }

    @Override
    public String[] getTypeNames() {
        return new String[] {file.getName().replaceFirst("\\.[^.]*$", "")};
    }

    /**
     * Reads every row into memory and closes the driver before returning, unlike GeoTools, which
     * reads features lazily. The type name is not checked against getTypeNames and only names the
     * schema, whereas GeoTools refuses an unknown name.
     */
    @Override
    public FeatureSource<SimpleFeatureType, SimpleFeature> getFeatureSource(String typeName) throws IOException {
        SHPDriver driver = new SHPDriver();
        driver.initDriverFromFile(file, charset);
        try {
            DbaseFileHeader header = driver.getDbaseFileHeader();
            List<AttributeDescriptor> attributes = new ArrayList<>();
            attributes.add(attribute("the_geom", geometryBinding(driver.getShapeFileHeader().getShapeType())));
            for (int i = 0; i < header.getNumFields(); i++) {
                attributes.add(attribute(header.getFieldName(i), fieldBinding(header, i)));
            }
            SimpleFeatureType schema = new SimpleFeatureTypeImpl(new NameImpl(null, null, typeName), attributes,
                    attributes.get(0), false, new ArrayList<>(), null, null);
            List<SimpleFeature> features = new ArrayList<>();
            for (long row = 0; row < driver.getRowCount(); row++) {
                List<Object> values = new ArrayList<>();
                for (int column = 0; column < attributes.size(); column++) {
                    values.add(read(driver.getField(row, column), attributes.get(column).getType().getBinding()));
                }
                features.add(new SimpleFeatureImpl(values, typeName + "." + (row + 1)));
            }
            return new ListFeatureCollection(schema, features);
        } finally {
            driver.close();
        }
    }

    /**
     * Always throws here, unlike GeoTools, where createSchema writes a new shapefile.
     */
    @Override
    public void createSchema(SimpleFeatureType type) {
        throw new UnsupportedOperationException("shapefile store is read only");
    }

    /**
     * Releases nothing, unlike GeoTools, which frees the store's resources here.
     */
    @Override
    public void dispose() {
    }

    private static AttributeDescriptor attribute(String name, Class<?> binding) {
        return new AttributeDescriptorImpl(() -> binding, new NameImpl(null, null, name), 0, 1, true, null);
    }

    private static Class<?> geometryBinding(ShapeType type) {
        if (type.isMultiPointType()) {
            return MultiPoint.class;
        } else if (type.isPointType()) {
            return Point.class;
        } else if (type.isLineType()) {
            return MultiLineString.class;
        }
        return MultiPolygon.class;
    }

    private static Class<?> fieldBinding(DbaseFileHeader header, int field) {
        switch (header.getFieldType(field)) {
            case 'N':
            case 'F':
                if (header.getFieldDecimalCount(field) > 0) {
                    return Double.class;
                }
                return header.getFieldLength(field) < 10 ? Integer.class : Long.class;
            case 'D':
                return Date.class;
            case 'L':
                return Boolean.class;
            default:
                return String.class;
        }
    }

    private static Object read(Value value, Class<?> binding) {
        if (value == ValueNull.INSTANCE) {
            return null;
        } else if (binding == Integer.class) {
            return value.getInt();
        } else if (binding == Long.class) {
            return value.getLong();
        } else if (binding == Double.class) {
            return value.getDouble();
        } else if (binding == String.class) {
            return value.getString();
        }
        return ValueToObjectConverter.valueToDefaultObject(value, null, true);
    }
}
