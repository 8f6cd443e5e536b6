/*
 * Abstract generic pool built on the Jedis library's pool base class; its one constructor hands
 * the commons-pool settings and object factory straight to it.
 */
package com.selmelia.base.wpcf.util;

import org.apache.commons.pool.PoolableObjectFactory;
import org.apache.commons.pool.impl.GenericObjectPool;

/**
 * commons-pool对象池，借出用getResource()，归还用returnResource(T)
 */
public abstract class Pool<T> extends redis.clients.util.Pool<T> {

	public Pool(GenericObjectPool.Config poolConfig, PoolableObjectFactory factory) {
		super(poolConfig, factory);
	}
}
