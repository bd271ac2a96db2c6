/*
 * Wraps one Druid connection pool for a single url/user/password triple and records when it was
 * created and when it was last asked for a connection. The constructor sets the pool to wait at
 * most 3 s to borrow and to hold up to 100 active connections, tries one connection, and derives
 * the pool id and the database type from the url. Each getConnection call runs the
 * RelationDataSource check before borrowing. updateTime is refreshed on each getConnection call
 * and is what DataSourcePoolManager and its collector compare against the expiry timeout.
 */
package com.garralin.dataserver.dbmeta.pool;

import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.druid.pool.DruidPooledConnection;
import com.alibaba.druid.pool.GetConnectionTimeoutException;
import com.garralin.application.framework.core.exception.BusinessException;
import com.garralin.dataserver.dbmeta.constants.RelationDbTypeConstants;
import com.garralin.dataserver.dbmeta.datasource.impl.RelationDataSource;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.lang.StringUtils;

public class DataSourcePool {
    private String poolId;
    private String url;
    private final String user;
    private final String password;
    protected Integer dbType;
    private DruidDataSource datasource;
    private long createTime;
    private long updateTime;
    private boolean expired;
    /**
     * Milliseconds Druid waits for a free connection before a borrow fails with a timeout.
     */
    public static final long MAX_WAIT = 3000;

    public DataSourcePool(String url, String user, String password) throws SQLException {
        // A null or empty url, user or password stops construction before any Druid pool exists.
        if (StringUtils.isEmpty(url) || StringUtils.isEmpty(user) || StringUtils.isEmpty(password)) {
            throw new BusinessException("数据库连接错误，缺少必要的连接参数");
        } else {
            DruidDataSource dataSource = new DruidDataSource();
            dataSource.setUrl(url);
            dataSource.setUsername(user);
            dataSource.setPassword(password);
            dataSource.setMaxWait(MAX_WAIT);
            dataSource.setMaxActive(100);
            try {
                // A failed first connection is only printed; the pool is still built, so errors
                // are left to later calls.
                dataSource.tryGetConnection();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Same url@user/password form as DataSourcePoolManager.getPoolId, so this id equals
            // the manager's map key.
            this.poolId = url + "@" + user + "/" + password;
            this.user = user;
            this.url = url;
            this.password = password;
            this.datasource = dataSource;
            // Must come after the url assignment, since getDbType reads this.url.
            this.dbType = getDbType();
            this.createTime = System.currentTimeMillis();
            this.updateTime = System.currentTimeMillis();
        }
    }

    public Connection getConnection() throws SQLException {
        // Stamped before validation, so even a failed attempt counts as use for the expiry check.
        this.updateTime = System.currentTimeMillis();
        DruidPooledConnection connection = null;
        // Runs before the borrow; whatever it throws leaves the Druid pool untouched.
        this.isValid();
        try {
            connection = datasource.getConnection();
        } catch (GetConnectionTimeoutException e) {
            if (connection != null) {
                connection.close();
            }
            this.datasource.close();
            this.datasource = null;
            throw new GetConnectionTimeoutException("连接超时");
        }
        return connection;
    }

    private Integer getDbType() {
        if (this.url.contains("postgresql")) {
            return RelationDbTypeConstants.DB_TYPE_POSTGRES;
        } else if (this.url.contains("mysql")) {
            return RelationDbTypeConstants.DB_TYPE_MYSQL;
        } else if (this.url.contains("oracle")) {
            return RelationDbTypeConstants.DB_TYPE_ORACLE;
        } else if (this.url.contains("sqlite")) {
            return RelationDbTypeConstants.DB_TYPE_SQLITE;
        } else {
            return null;
        }
    }

    /**
     * Delegates to a new RelationDataSource built from this pool's settings and lets whatever it
     * throws reach the caller.
     */
    public void isValid(){
        RelationDataSource dataSource = new RelationDataSource(url,user,password,dbType);
        dataSource.isValid();
    }

    public void close() {
        // datasource is null after a borrow timeout, which has already closed it.
        if (this.datasource != null) {
            this.datasource.close();
        }
    }

    public String getPoolId() {
        return poolId;
    }

    public void setPoolId(String poolId) {
        this.poolId = poolId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }


    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public boolean isExpired() {
        return expired;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }
}
