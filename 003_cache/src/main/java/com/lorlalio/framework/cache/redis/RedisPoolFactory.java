/*
 * Builds a springside Jedis connection pool from one connection URL, leaving all parsing and pool
 * settings to JedisPoolBuilder.
 */
package com.lorlalio.framework.cache.redis;

import org.springside.modules.nosql.redis.pool.JedisPool;
import org.springside.modules.nosql.redis.pool.JedisPoolBuilder;

public class RedisPoolFactory {

  public JedisPool createJedisPool(String url) {
    return new JedisPoolBuilder().setUrl(url).buildPool();
  }

}
