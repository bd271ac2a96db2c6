package com.garralin.dataserver.support.velocity;

import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

/**
 * 从classpath加载模板的velocity引擎
 */
public class VelocityManager {

    /**
     * One engine, initialised once at class load and shared by all callers.
     */
    private static final VelocityEngine velocity = new VelocityEngine();
    static {
        // "classpath" must match the segment in the next property key.
        velocity.setProperty(RuntimeConstants.RESOURCE_LOADERS, "classpath");
        velocity.setProperty("resource.loader.classpath.class", ClasspathResourceLoader.class.getName());
        velocity.init();
    }

    public static VelocityEngine getVelocity() {
        return velocity;
    }
}
