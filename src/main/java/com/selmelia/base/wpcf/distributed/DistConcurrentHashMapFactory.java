/*
 * Creates and caches one DistConcurrentHashMap per name and connects its key events to the
 * dispatcher's shared hashes. Each new map name is added to the "distMapList" hash. Each map's
 * keys go in a hash named "distMap-" followed by the map name, written through
 * hsetWithWpcfServerName. Removing a key not held locally looks up the server stored for it and
 * sends that server a RemoveDistMapKeyMessage. remoteRemoveMapKey clears both the hash entry and
 * the local copy.
 */
package com.selmelia.base.wpcf.distributed;

import com.selmelia.base.wpcf.message.RemoveDistMapKeyMessage;
import com.selmelia.base.wpcf.util.UUIDGenerator;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DistConcurrentHashMapFactory {
    private final Logger                                             logger                = LoggerFactory
                                                                                               .getLogger(getClass());
    private static final String                                      WPCF_DIST_MAP_NAME_LIST        = "distMapList";
    private static final String                                      WPCF_DIST_MAP_NAME_PREFIX      = "distMap-";

    // 分布式系统中，map对象
    private ConcurrentHashMap<String, DistConcurrentHashMap<String, Object>> distMaps             = new ConcurrentHashMap<>();

    private ReadWriteLock                                            lock                  = new ReentrantReadWriteLock();

    private final DistributedDispatcher                              dispatcher;

    public DistConcurrentHashMapFactory(DistributedDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    /**
     * 获取分布式系统中的map对象
     * @param mapName
     * @return
     */
    public DistConcurrentHashMap<String, Object> getDistMap(String mapName) {
        //读锁模式，增加map时，升级为写锁
        lock.readLock().lock();
        // This lookup runs under the read lock, so it never sees a map that getDistMap is still
        // setting up under the write lock.
        DistConcurrentHashMap<String, Object> map = distMaps.get(mapName);
        try {
            if (null == map) {
                // The read lock must be released before taking the write lock, because
                // ReentrantReadWriteLock cannot upgrade. A thread still holding the read lock
                // would block forever in writeLock().lock().
                lock.readLock().unlock();
                lock.writeLock().lock();
                try {
                    // 获得写锁后再次检查，避免并发时重复创建
                    map = distMaps.get(mapName);
                    if (null == map) {
                        map = new DistConcurrentHashMap<String, Object>();
                        distMaps.put(mapName, map);

                        map.setFactory(this);
                        map.setDistMapName(mapName);

                        // Runs once per name, because the null check above is repeated under the
                        // write lock before this point.
                        dispatcher.hsetWithWpcfServerName(WPCF_DIST_MAP_NAME_LIST, WPCF_DIST_MAP_NAME_PREFIX + mapName);
                    }
                } finally {
                    // Taking the read lock before releasing the write lock is an allowed
                    // downgrade. It keeps the outer finally's read unlock balanced on both paths.
                    lock.readLock().lock();
                    lock.writeLock().unlock();
                }
            }

            return map;
        } finally {
            lock.readLock().unlock();
        }
    }

    public void hsetMapKey(String mapName, String key) {

        // 将key的值添加到分布式集群的map对象中
        dispatcher.hsetWithWpcfServerName(WPCF_DIST_MAP_NAME_PREFIX + mapName, key);
    }

    public void localRemoveMapKey(String mapName, String key) {
        // 发送删除key的消息到集群
        RemoveDistMapKeyMessage message = new RemoveDistMapKeyMessage();
        message.setMapName(mapName);
        message.setKey(key);
        message.setSequence(UUIDGenerator.generateBytes());
        message.setWpcfVersion(20);
        
        // The target server is whatever the dispatcher stores for this key in the map's hash. The
        // message carries a fresh UUID sequence and protocol version 20.
        String toServerName=dispatcher.hget(WPCF_DIST_MAP_NAME_PREFIX+mapName, key);
        
        
        dispatcher.sendMessageToServer(message,toServerName);
    }

    public void remoteRemoveMapKey(String mapName, String key) {
        // 从分布式集群的map中删除
        dispatcher.hremove(WPCF_DIST_MAP_NAME_PREFIX + mapName, key);

        // 删除本地分布式map中缓存的对象
        Object o = getDistMap(mapName).remove(key);

        if (logger.isDebugEnabled()) {
            logger.debug("remoteRemoveMapKey:{},{},{}", mapName, key, o);
        }

    }

    public void simpleRemoveMapKey(String mapName, String key) {
        
        // Only deletes the key's entry in the shared hash; no message is sent and no local map is
        // touched.
        dispatcher.hremove(WPCF_DIST_MAP_NAME_PREFIX + mapName, key);

    }

}
