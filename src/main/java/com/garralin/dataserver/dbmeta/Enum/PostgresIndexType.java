package com.garralin.dataserver.dbmeta.Enum;

/**
 * PostgreSQL 索引类型，name为建索引时的索引方法
 */
public enum PostgresIndexType {
    /**
     * Only value; getName gives the lowercase index method.
     */
    GIST("gist");

    private final String name;

    PostgresIndexType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
