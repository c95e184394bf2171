/*
 * Checks how EnvironmentTools picks the base host and metadata URL from the tenant's or user's
 * channel, which sits in two Redis hashes keyed by ID, against a running Redis. Each test sets the
 * caller through InvocationInfoProxy and writes hash entries either directly or through
 * putCustomerChannel. An after-each step wipes both hashes and the caller context.
 */
package com.lorlalio.framework.cache;

import static org.assertj.core.api.Assertions.assertThat;

import com.lorlalio.framework.core.context.InvocationInfoProxy;
import com.lorlalio.framework.core.util.EnvironmentTools;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.test.util.ReflectionTestUtils;

@SpringBootTest(properties = {"common.env.base-host=http://base/", "ejc.metadata.web.serverName=http://meta/",
        "common.env.dingding-domain=http://ding"})
class EnvironmentToolsTest {

    @Autowired
    private EnvironmentTools environmentTools;

    @Autowired
    private RedisTemplate<String, Object> redisTemplate;

    @AfterEach
    void clear() {
        // Clears the thread's tenant and user so the next test starts with none; the two deletes
        // keep channels from leaking between tests.
        InvocationInfoProxy.reset();
        redisTemplate.delete(EnvironmentTools.CUSTOM_CHANNEL);
        redisTemplate.delete(EnvironmentTools.CUSTOM_BASE_HOST);
    }

    // Stores the channel under the ID as a string field. A null host writes no host entry and
    // leaves any earlier one in place.
    private void channel(long id, String channel, String host) {
        redisTemplate.opsForHash().put(EnvironmentTools.CUSTOM_CHANNEL, id + "", channel);
        if (host != null) {
            redisTemplate.opsForHash().put(EnvironmentTools.CUSTOM_BASE_HOST, id + "", host);
        }
    }

    @Test
    void theTenantsChannelChoosesTheHost() {
        assertThat(environmentTools.getBaseHost()).isEqualTo("http://base/");
        InvocationInfoProxy.setTenantid(1001L);
        InvocationInfoProxy.setUserid(7L);
        assertThat(environmentTools.getBaseHost()).isEqualTo("http://base/");
        assertThat(environmentTools.getMetaDataBaseUrl()).isEqualTo("http://meta/");

        // User 7's OEM channel applies while the tenant has none, and its host gains a trailing
        // slash.
        channel(7L, EnvironmentTools.OEM_CHANNEL, "http://user-oem");
        assertThat(environmentTools.getBaseHost()).isEqualTo("http://user-oem/");
        assertThat(environmentTools.getMetaDataBaseUrl()).isEqualTo("http://user-oem/");

        // With both entries set, the tenant's entry wins over the user's.
        channel(1001L, EnvironmentTools.OEM_CHANNEL, "http://tenant-oem");
        assertThat(environmentTools.getBaseHost()).isEqualTo("http://tenant-oem/");
        assertThat(environmentTools.getBaseHost(1001L)).isEqualTo("http://tenant-oem/");

        // The tenant's old OEM host is still in the host hash, yet the dingding channel decides,
        // so the answer is the dingding domain.
        channel(1001L, EnvironmentTools.DINGDING_CHANNEL, null);
        assertThat(environmentTools.getBaseHost()).isEqualTo("http://ding/");
        assertThat(environmentTools.getMetaDataBaseUrl(1001L)).isEqualTo("http://ding/");

        channel(1001L, EnvironmentTools.SELF_CHANNEL, null);
        // The self channel falls back to the setting, while user 7's own entries still give its
        // OEM host.
        assertThat(environmentTools.getBaseHost()).isEqualTo("http://base/");
        assertThat(environmentTools.getMetaDataBaseUrl(7L)).isEqualTo("http://user-oem/");
    }

    @Test
    void theFirstChannelStaysUntilCleared() {
        // The second put leaves the first channel, so putCustomerChannel does not overwrite an
        // existing field.
        environmentTools.putCustomerChannel(5L, EnvironmentTools.DINGDING_CHANNEL);
        environmentTools.putCustomerChannel(5L, EnvironmentTools.OEM_CHANNEL);
        assertThat(redisTemplate.opsForHash().get(EnvironmentTools.CUSTOM_CHANNEL, "5")).isEqualTo(EnvironmentTools.DINGDING_CHANNEL);

        environmentTools.clearCustomerChannel("5");
        // After clearing, a blank channel stores nothing.
        environmentTools.putCustomerChannel(5L, " ");
        assertThat(redisTemplate.opsForHash().get(EnvironmentTools.CUSTOM_CHANNEL, "5")).isNull();
    }

    @Test
    void aRedisFailureFallsBackToTheSettings() {
        JedisConnectionFactory closedPort = new JedisConnectionFactory(new RedisStandaloneConfiguration("127.0.0.1", 1));
        closedPort.afterPropertiesSet();
        RedisTemplate<String, Object> broken = new RedisTemplate<>();
        broken.setConnectionFactory(closedPort);
        broken.afterPropertiesSet();
        ReflectionTestUtils.setField(environmentTools, "redisTemplate", broken);
        try {
            InvocationInfoProxy.setTenantid(1001L);
            assertThat(environmentTools.getBaseHost()).isEqualTo("http://base/");
            assertThat(environmentTools.getMetaDataBaseUrl(1001L)).isEqualTo("http://meta/");
        } finally {
            // Restores the shared template so that later tests in the same cached context see a
            // working Redis.
            ReflectionTestUtils.setField(environmentTools, "redisTemplate", redisTemplate);
            closedPort.destroy();
        }
    }
}
