/*
 * Pools DistributedClient connections to one server, using the Pool base and commons-pool's
 * GenericObjectPool. Each pooled object is already connected when created and is destroyed by
 * close(). It counts as valid only while its login flag is set, so validation fails for a client
 * whose login failed or that has since disconnected.
 */
package com.selmelia.base.wpcf.distributed;

import com.selmelia.base.wpcf.entity.CommServer;
import com.selmelia.base.wpcf.entity.CommUser;
import com.selmelia.base.wpcf.util.Pool;

import org.apache.commons.pool.BasePoolableObjectFactory;
import org.apache.commons.pool.impl.GenericObjectPool;

public class DistributedClientPool extends Pool<DistributedClient> {

    public DistributedClientPool(CommServer commServer, CommUser commUser, DistributedDispatcher dispatcher) {
        // Uses a default GenericObjectPool.Config, so the library's default size limits and test
        // settings apply.
        this(new GenericObjectPool.Config(), commServer, commUser, dispatcher);
    }

    @Override
    public DistributedClient getResource() {
        return super.getResource();
    }

    public DistributedClientPool(final GenericObjectPool.Config poolConfig, CommServer commServer, CommUser commUser,
            DistributedDispatcher dispatcher) {
        super(poolConfig, new DistributedClientFactory(commServer, commUser, dispatcher));
    }

    private static class DistributedClientFactory extends BasePoolableObjectFactory {
        private final CommServer         commServer;
        private final CommUser         commUser;
        private final DistributedDispatcher dispatcher;

        public DistributedClientFactory(CommServer commServer, CommUser commUser,
                                        DistributedDispatcher dispatcher) {
            this.commServer = commServer;
            this.dispatcher = dispatcher;
            this.commUser = commUser;
        }

        @Override
        public Object makeObject() throws Exception {
            DistributedClient client = new DistributedClient(commServer, commUser, dispatcher);
            // An exception from connect() propagates, so the pool gets no object from this call.
            client.connect();
            return client;
        }

        public void destroyObject(final Object obj) throws Exception {
            // Objects of any other type are ignored, with no error.
            if (obj instanceof DistributedClient) {
                DistributedClient client = (DistributedClient) obj;
                client.close();
            }
        }

        public boolean validateObject(final Object obj) {
            if (obj instanceof DistributedClient) {
                DistributedClient client = (DistributedClient) obj;
                return client.isLogined();
            }
            // Anything that is not a DistributedClient is reported invalid.
            return false;
        }

    }
}
