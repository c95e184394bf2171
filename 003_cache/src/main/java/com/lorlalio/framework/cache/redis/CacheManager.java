/*
 * Reads and writes single Redis values through the shared RedisTemplate; setex stores a value that
 * Redis drops after the given number of seconds.
 */
package com.lorlalio.framework.cache.redis;

import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Component;

/**
 * Values cached in Redis for a time.
 */
@Component
public class CacheManager {

    @Autowired
    private RedisTemplate<String, Object> redisTemplate;

    public Object get(String key) {
        // Null when the key is missing or has expired.
        return redisTemplate.opsForValue().get(key);
    }

    public void setex(String key, Object value, int seconds) {
        redisTemplate.opsForValue().set(key, value, seconds, TimeUnit.SECONDS);
    }
}
