package org.springside.modules.nosql.redis;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;

/**
 * Stand-in for springside's JedisTemplate (not served by any registry): only the callback types
 * that SessionManager hands to its own execute methods.
 */
public class JedisTemplate {

    public interface JedisAction<T> {
        T action(Jedis jedis);
    }

    public interface JedisActionNoResult {
        void action(Jedis jedis);
    }

    public interface PipelineActionNoResult {
        void action(Pipeline pipeline);
    }
}
