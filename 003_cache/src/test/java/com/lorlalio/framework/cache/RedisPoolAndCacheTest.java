package com.lorlalio.framework.cache;

import static org.assertj.core.api.Assertions.assertThat;

import com.lorlalio.framework.cache.redis.CacheManager;
import com.lorlalio.framework.cache.redis.RedisPoolFactory;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;
import org.springside.modules.nosql.redis.pool.JedisPool;

import redis.clients.jedis.Jedis;

@SpringBootTest(properties = "common.env.base-host=http://base/")
class RedisPoolAndCacheTest {

    @Autowired
    private CacheManager cacheManager;

    @Autowired
    private RedisTemplate<String, Object> redisTemplate;

    @Test
    void thePoolFromAUrlWorksAndHoldsItsSize() {
        // poolSize=2 sizes the pool; taking two connections shows two active, and returning them
        // shows two idle.
        JedisPool pool = new RedisPoolFactory().createJedisPool("direct://127.0.0.1:6379?poolSize=2&poolName=testpool");
        try {
            assertThat(pool.getAddress()).isEqualTo("127.0.0.1:6379");
            List<Jedis> taken = new ArrayList<>();
            taken.add(pool.getResource());
            taken.add(pool.getResource());
            taken.get(0).set("pool-test", "v");
            // The value is written on one connection and read on the other, so both reach the same
            // server.
            assertThat(taken.get(1).get("pool-test")).isEqualTo("v");
            assertThat(pool.getNumActive()).isEqualTo(2);
            taken.forEach(pool::returnResource);
            assertThat(pool.getNumIdle()).isEqualTo(2);
        } finally {
            pool.destroy();
        }
    }

    @Test
    void cachedValuesComeBackAsTheyWereAndExpire() {
        List<String> value = new ArrayList<>(List.of("a", "b"));
        // The value is stored with JDK serialization, so the list comes back as an equal list.
        cacheManager.setex("cache-test", (java.io.Serializable) value, 30);

        assertThat(cacheManager.get("cache-test")).isEqualTo(value);
        // Right after setting 30 seconds, the remaining TTL lies between 1 and 30.
        assertThat(redisTemplate.getExpire("cache-test")).isBetween(1L, 30L);
        assertThat(cacheManager.get("cache-missing")).isNull();
    }
}
