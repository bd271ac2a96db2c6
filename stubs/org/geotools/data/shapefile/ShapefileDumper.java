/*
 * Stand-in for GeoTools, which no registry serves here: only the types and members this module
 * calls, doing the real work through H2GIS (shapefiles) and JDBC (PostGIS).
 */
package org.geotools.data.shapefile;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.feature.FeatureIterator;
import org.h2gis.functions.io.dbf.internal.DbaseFileException;
import org.h2gis.functions.io.dbf.internal.DbaseFileHeader;
import org.h2gis.functions.io.shp.internal.SHPDriver;
import org.h2gis.functions.io.shp.internal.ShapeType;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.MultiPoint;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygonal;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.type.AttributeDescriptor;

/**
 * Writes a feature collection as name.shp/.shx/.dbf in a folder, the name being the type's, and
 * name.prj where the type has a coordinate system.
 */
public class ShapefileDumper {

    private static final int DBF_NAME_LENGTH = 10;

    private final File folder;

    private Charset charset = Charset.defaultCharset();

    public ShapefileDumper(File folder) {
        this.folder = folder;
    }

    /**
     * Kept for the callers, as is setMaxDbfSize; this stand-in writes one file set whatever the size.
     */
    public void setMaxShpSize(int maxShpSize) {
    }

    public void setMaxDbfSize(int maxDbfSize) {
    }

    public void setCharset(Charset charset) {
        this.charset = charset;
    }

    /**
     * A charset that the dbf writer cannot take fails the dump.
     */
    public void dump(SimpleFeatureCollection collection) throws IOException, DbaseFileException {
        List<AttributeDescriptor> attributes = collection.getSchema().getAttributeDescriptors();
        DbaseFileHeader header = new DbaseFileHeader();
        if (!setEncoding(header)) {
            throw new IOException("dbf can not be written in " + charset);
        }
        int geometryIndex = -1;
        Set<String> names = new HashSet<>();
        for (int i = 0; i < attributes.size(); i++) {
            Class<?> binding = attributes.get(i).getType().getBinding();
            if (Geometry.class.isAssignableFrom(binding)) {
                geometryIndex = geometryIndex == -1 ? i : geometryIndex;
                continue;
            }
            String name = dbfName(attributes.get(i).getLocalName(), names);
            if (Integer.class.equals(binding) || Short.class.equals(binding) || Long.class.equals(binding)) {
                header.addColumn(name, 'N', 19, 0);
            } else if (Number.class.isAssignableFrom(binding)) {
                header.addColumn(name, 'N', 33, 15);
            } else if (Date.class.isAssignableFrom(binding)) {
                header.addColumn(name, 'D', 8, 0);
            } else if (Boolean.class.equals(binding)) {
                header.addColumn(name, 'L', 1, 0);
            } else {
                header.addColumn(name, 'C', 254, 0);
            }
        }
        header.setNumRecords(collection.size());
        List<Object[]> rows = new ArrayList<>();
        Geometry first = null;
        FeatureIterator<SimpleFeature> it = collection.features();
        try {
            while (it.hasNext()) {
                List<Object> values = new ArrayList<>(it.next().getAttributes());
                Object geometry = geometryIndex == -1 ? null : values.remove(geometryIndex);
                first = first == null ? (Geometry) geometry : first;
                values.add(0, geometry);
                rows.add(values.toArray());
            }
        } finally {
            it.close();
        }
        SHPDriver driver = new SHPDriver();
        // Only the first geometry picks the shape type, whereas the GeoTools dumper writes a
        // separate file set for each geometry type.
        driver.initDriver(new File(folder, collection.getSchema().getTypeName() + ".shp"), shapeType(first), header);
        try {
            for (Object[] row : rows) {
                driver.insertRow(row);
            }
        } finally {
            driver.close();
        }
        String crs = collection.getSchema().getCoordinateReferenceSystem();
        if (crs != null) {
            Files.write(new File(folder, collection.getSchema().getTypeName() + ".prj").toPath(), crs.getBytes());
        }
    }

    /**
     * Tries the charset's name, then its aliases, since the dbf writer knows some charsets by an
     * alias only (GBK as cp936).
     */
    private boolean setEncoding(DbaseFileHeader header) {
        if (header.setEncoding(charset.name())) {
            return true;
        }
        for (String alias : charset.aliases()) {
            if (header.setEncoding(alias)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Cuts the name to the dbf's 10 characters and numbers it where the cut name is taken.
     */
    private static String dbfName(String name, Set<String> names) {
        String dbfName = name.length() > DBF_NAME_LENGTH ? name.substring(0, DBF_NAME_LENGTH) : name;
        for (int i = 1; names.contains(dbfName); i++) {
            String suffix = String.valueOf(i);
            dbfName = name.substring(0, Math.min(name.length(), DBF_NAME_LENGTH - suffix.length())) + suffix;
        }
        names.add(dbfName);
        return dbfName;
    }

    private static ShapeType shapeType(Geometry geometry) {
        if (geometry instanceof Point) {
            return ShapeType.POINT;
        } else if (geometry instanceof MultiPoint) {
            return ShapeType.MULTIPOINT;
        } else if (geometry instanceof Polygonal) {
            return ShapeType.POLYGON;
        }
        return ShapeType.ARC;
    }
}
