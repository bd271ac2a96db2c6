/*
 * Caches DataSourcePool objects by url@user/password and hands out connections from them. The
 * static initializer starts the collector thread when the class is first used. That thread and the
 * synchronized methods here share the class lock, so getConnection's check-then-borrow can't
 * interleave with the collector's eviction. A cached pool that throws on borrow is closed and
 * removed; a new pool is cached only after it has delivered one connection. The other methods
 * count, list, mark and clear entries by key.
 */
package com.garralin.dataserver.dbmeta.pool;

import com.garralin.application.framework.core.exception.BusinessException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DataSourcePoolManager {
    /**
     * Keyed by url@user/password; ConcurrentHashMap because the collector thread copies the keys
     * without taking this class's lock.
     */
    protected static Map<String,DataSourcePool> pools =new ConcurrentHashMap<>();

    static {
        init();
    }
    /**
     * Idle time after the last getConnection at which a pool counts as expired: 15 minutes in
     * milliseconds. It is public and non-final, so callers can change it at run time.
     */
    public static long EXPIRED_TIMEOUT = 15*60 * 1000L; //超时间15分钟

    public static void init(){
        DataSourcePoolCollector.start();
    }

    public static DataSourcePool getPool(String key){
        return pools.get(key);
    }

    /**
     * Hands on to getConnection(url, user, password), whose id this is, so a failing cached pool
     * is evicted and a new pool is cached only once it gave a connection.
     */
    public static synchronized Connection getConnection(String poolId) throws SQLException {
        // parsePoolId returns null for an id without "@" and "/"; the url ends at the first "@".
        String[] paras = parsePoolId(poolId);
        if(paras == null){
            throw new BusinessException("数据库连接错误，缺少必要的连接参数");
        }
        return getConnection(paras[0], paras[1], paras[2]);
    }

    public static synchronized Connection getConnection(String url, String user, String password) throws SQLException {
        String poolId = getPoolId(url,user,password);
        // The collector evicts under this same lock, so it can't remove the entry between has and
        // the getPool calls below.
        if(has(poolId)){
            //池中有，直接用
            Connection conn = null;
            try {
                conn = getPool(poolId).getConnection();
            } catch (Exception e) {
                getPool(poolId).close();
                clearOnly(poolId);
                throw e;
            }
            return conn;
        } else {
            //池中无，尝试新起一个池
            try {
                // A constructor failure, such as a missing parameter, propagates with nothing
                // cached.
                DataSourcePool pool = new DataSourcePool(url,user,password);
                Connection conn = null;
                try {
                    conn = pool.getConnection();
                } catch (Exception e) {
                    pool.close();
                    throw e;
                }
                // Cached only once a connection has come back.
                putCache(poolId,pool);
                return conn;
            } catch (Exception e) {
                throw e;
            }
        }
    }

    private static String getPoolId(String url,String user,String password){
        return url + "@" + user + "/" +password;
    }

    private static String[] parsePoolId(String poolId){
        if(poolId==null || "".equals(poolId)) return null;
        String[] paras=poolId.split("@", 2);
        if(paras.length<=1) return null;
        String[] result = new String[3];
        result[0] = paras[0];
        String[] up= paras[1].split("/", 2);
        if(up.length<=1) return null;
        result[1] = up[0];
        result[2] = up[1];
        return result;
    }

    public static boolean has(String key) {
        return pools.containsKey(key);
    }

    public static void clearAll() {
        // Closes every cached pool, then empties the map.
        pools.values().forEach(DataSourcePool::close);
        pools.clear();
    }

    /**
     * Keys begin with the url, so type acts as a url prefix: passing jdbc:mysql closes and removes
     * each pool whose url starts with it. Keys are gathered first and removed afterwards; an
     * exception ends the loop and is only printed.
     */
    public static synchronized void clearAll(String type) {
        Iterator i = pools.entrySet().iterator();
        ArrayList<String> arr = new ArrayList<String>();
        try {
            while (i.hasNext()) {
                Map.Entry entry = (Map.Entry)i.next();
                String key = (String)entry.getKey();
                if (key.startsWith(type)) {
                    arr.add(key);
                }
            }
            for (int k = 0; k<arr.size(); k++) {
                getPool(arr.get(k)).close();
                clearOnly(arr.get(k));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static synchronized void clearOnly(String key) {
        pools.remove(key);
    }

    public static synchronized void putCache(String key, DataSourcePool obj) {

        pools.put(key, obj);
    }

    /**
     * Marks an expired pool but still returns it and leaves it in the map; an unknown key gives
     * null.
     */
    public static DataSourcePool getCacheInfo(String key) {
        if(has(key)){
            DataSourcePool pool = getPool(key);
            boolean expired = cacheExpired(pool);
            if(expired){
                pool.setExpired(true);
            }
            return pool;
        } else {
            return null;
        }
    }

    /**
     * Same put as putCache, without taking the class lock.
     */
    public static void putCacheInfo(String key, DataSourcePool obj) {
        pools.put(key, obj);
    }

    /**
     * 判断是否过期
     * @param pool
     * @return boolean 是否过期
     */
    public static boolean cacheExpired(DataSourcePool pool) {
        if (null == pool) return false;
        long nowDt = System.currentTimeMillis();
        long cacheDt = pool.getUpdateTime()+EXPIRED_TIMEOUT;
        // Expired once updateTime plus the timeout is reached: updateTime 1000 expires when now is
        // 901000. A non-positive sum never counts as expired.
        return (cacheDt <= 0) ? false :(cacheDt <= nowDt);
    }

    public static int getCacheSize() {
        return pools.size();
    }

    /**
     * Counts keys that contain type anywhere, so the user or password part can match as well as
     * the url.
     */
    public static int getCacheSize(String type) {
        int k = 0;
        Iterator i = pools.entrySet().iterator();
        try {
            while (i.hasNext()) {
                Map.Entry entry = (Map.Entry)i.next();
                String key = (String)entry.getKey();
                if (key.indexOf(type) != -1) {
                    k++;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return k;
    }

    /**
     * Copies the keys present at call time into a new list; later map changes don't affect it.
     */
    public static ArrayList getCacheAllkey() {
        ArrayList a = new ArrayList();
        try {
            Iterator i = pools.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry entry = (Map.Entry)i.next();
                a.add(entry.getKey());
            }
        }
        catch (Throwable ignored) {
        }
        return a;
    }

    /**
     * Same substring rule as getCacheSize(type), but returns the matching keys.
     */
    public static ArrayList getCacheListkey(String type) {
        ArrayList a = new ArrayList();
        try {
            Iterator i = pools.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry entry = (Map.Entry)i.next();
                String key = (String)entry.getKey();
                if (key.indexOf(type) != -1) {
                    a.add(key);
                }
            }
        }
        catch (Throwable ignored) {
        }
        return a;
    }
}
