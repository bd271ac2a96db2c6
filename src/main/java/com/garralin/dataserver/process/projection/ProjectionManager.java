package com.garralin.dataserver.process.projection;

import com.garralin.dataserver.process.projection.exception.ProjectNotFoundException;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 从prj文件内容中识别srid
 */
public class ProjectionManager {

    /**
     * The quotes around the code are optional, e.g. AUTHORITY["EPSG",4326] or
     * AUTHORITY["EPSG","4326"].
     */
    private static final Pattern AUTHORITY = Pattern.compile("AUTHORITY\\[\\s*\"EPSG\"\\s*,\\s*\"?(\\d+)\"?\\s*\\]");

    /**
     * Anchored at the start, so only the outermost PROJCS or GEOGCS name is read.
     */
    private static final Pattern NAME = Pattern.compile("^\\s*(?:PROJCS|GEOGCS)\\[\\s*\"([^\"]*)\"");

    /**
     * Common coordinate system names found in prj files without an EPSG authority.
     */
    private static final Map<String, Integer> names = new HashMap<>();
    static {
        names.put("WGS 84", 4326);
        names.put("GCS_WGS_1984", 4326);
        names.put("CGCS2000", 4490);
        names.put("GCS_China_Geodetic_Coordinate_System_2000", 4490);
        names.put("WGS 84 / Pseudo-Mercator", 3857);
        names.put("WGS_1984_Web_Mercator_Auxiliary_Sphere", 3857);
    }

    /**
     * The last EPSG authority belongs to the whole system; without one, the outer system name is
     * looked up.
     */
    public static int verify(String prj) {
        Matcher authority = AUTHORITY.matcher(prj);
        String code = null;
        // Nested datums and systems carry their own AUTHORITY before the outer one, so the last
        // match wins.
        while (authority.find()) {
            code = authority.group(1);
        }
        if (code != null) {
            // A code too large for int throws NumberFormatException.
            return Integer.parseInt(code);
        }
        Matcher name = NAME.matcher(prj);
        if (name.find() && names.containsKey(name.group(1))) {
            return names.get(name.group(1));
        }
        // The message carries the whole prj text.
        throw new ProjectNotFoundException("无法识别的坐标系：" + prj);
    }
}
