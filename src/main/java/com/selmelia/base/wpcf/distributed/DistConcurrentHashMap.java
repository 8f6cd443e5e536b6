/*
 * Keeps an in-memory concurrent map whose key changes are mirrored to a cluster-wide registry
 * through a factory. Both the factory and the map name must be set before any write. Puts record
 * the key under the map name. Removals either drop the registry entry or, for a key not held here,
 * send a removal message to the server recorded for it.
 */
package com.selmelia.base.wpcf.distributed;

import java.util.concurrent.ConcurrentHashMap;

public class DistConcurrentHashMap<K, V> extends ConcurrentHashMap<K, V> {

    private static final long    serialVersionUID = 5844217328073718634L;

    private DistConcurrentHashMapFactory factory;

    // 分布式系统中，map名称，全局唯一
    private String              distMapName;

    public void setDistMapName(String distMapName) {
        this.distMapName = distMapName;
    }

    public void setFactory(DistConcurrentHashMapFactory factory) {
        this.factory = factory;
    }

    protected DistConcurrentHashMap() {
        super();
    }

    @Override
    public V put(K key, V value) {
        factory.hsetMapKey(this.distMapName, key.toString());
        return super.put(key, value);
    }

    @Override
    public V putIfAbsent(K key, V value) {
        V v = super.putIfAbsent(key, value);
        // Registers the key only when this call actually inserted it, so a key that already had a
        // mapping is not registered again.
        if (null == v) {
            factory.hsetMapKey(this.distMapName, key.toString());
        }
        return v;
    }

    @Override
    public V remove(Object key) {
        V v = super.remove(key);
        if (v == null) {
            factory.localRemoveMapKey(distMapName, key.toString());
        } else {
            factory.simpleRemoveMapKey(distMapName, key.toString());
        }
        return v;
    }
}
