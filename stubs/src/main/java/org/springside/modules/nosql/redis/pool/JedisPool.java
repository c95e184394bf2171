package org.springside.modules.nosql.redis.pool;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

import redis.clients.jedis.Jedis;

/**
 * Stand-in for springside's JedisPool (not served by any registry): a jedis pool that knows the
 * address it connects to.
 */
public class JedisPool extends redis.clients.jedis.JedisPool {

    private final String address;

    public JedisPool(GenericObjectPoolConfig<Jedis> config, String host, int port, int timeout, String password) {
        super(config, host, port, timeout, password);
        this.address = host + ":" + port;
    }

    public String getAddress() {
        return address;
    }
}
