/*
 * Background sweeper that evicts and closes pools nobody has used for
 * DataSourcePoolManager.EXPIRED_TIMEOUT. start runs it on a daemon thread, so it never keeps the
 * JVM alive. run loops forever: it copies the current keys, checks each pool under the manager's
 * class lock, then sleeps a minute. With the 15-minute timeout, an idle pool is closed roughly 15
 * to 16 minutes after its last getConnection call.
 */
package com.garralin.dataserver.dbmeta.pool;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataSourcePoolCollector implements Runnable {
    private final Logger logger = LoggerFactory.getLogger(DataSourcePoolCollector.class);
    /**
     * Pause between sweeps: one minute.
     */
    private static final long IDLE_TIME = 60 * 1000L;

    protected static void start() {
        Thread t = new Thread(new DataSourcePoolCollector());
        t.setDaemon(true);
        t.start();
    }

    @Override
    public void run() {
        DataSourcePool pool = null;
        String key = null;
        while (true) {
            Map<String, DataSourcePool> pools = DataSourcePoolManager.pools;
            // Copying the keys lets entries be removed during the loop without touching the live
            // key set.
            Set<String> poolsKeys = pools.keySet().stream().collect(Collectors.toSet());
            for (Iterator<String> it = poolsKeys.iterator();it.hasNext();){
                key = it.next();
                // Under the manager's lock, so no connection is borrowed from the pool meanwhile.
                synchronized (DataSourcePoolManager.class) {
                    // Re-read under the lock because the key may have gone since the copy was
                    // taken; null then skips it.
                    pool = DataSourcePoolManager.getPool(key);
                    // Strict comparison: with updateTime 0 and the 900000 ms timeout, the pool is
                    // evicted only once now exceeds 900000.
                    if(pool != null && pool.getUpdateTime()+DataSourcePoolManager.EXPIRED_TIMEOUT<System.currentTimeMillis()){ //连接池是否超时无空闲
                        logger.warn(pool.getUrl() + "/r/n连接池过期，已经回收！");
                        // Removed from the map before closing, so a caller that gets the lock next
                        // won't find a closed pool.
                        DataSourcePoolManager.clearOnly(key);
                        pool.close();
                    }
                }
            }
            try {
                Thread.sleep(IDLE_TIME);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
