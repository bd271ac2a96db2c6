package com.garralin.dataserver.constants;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 默认的PostGIS存储库，取自配置
 */
@Component
public class ConfigConstants {

    /**
     * Static, so these stay null until Spring creates this bean.
     */
    public static String storage_pgUrl;

    public static String storage_pgUsername;

    public static String storage_pgPassword;

    /**
     * Runs once, when Spring creates the component, and copies the datasource settings into the
     * static fields.
     */
    public ConfigConstants(@Value("${spring.datasource.url}") String url,
            @Value("${spring.datasource.username}") String username,
            @Value("${spring.datasource.password}") String password) {
        storage_pgUrl = url;
        storage_pgUsername = username;
        storage_pgPassword = password;
    }
}
