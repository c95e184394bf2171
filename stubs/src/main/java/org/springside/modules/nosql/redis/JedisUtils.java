package org.springside.modules.nosql.redis;

import redis.clients.jedis.Jedis;

/**
 * Stand-in for springside's JedisUtils (not served by any registry): closes a connection that
 * could not go back to its pool.
 */
public class JedisUtils {

    private JedisUtils() {
    }

    public static void destroyJedis(Jedis jedis) {
        if (jedis != null && jedis.isConnected()) {
            try {
                jedis.disconnect();
            } catch (Exception e) {
                // the connection is being thrown away
            }
        }
    }
}
