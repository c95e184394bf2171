package org.springside.modules.nosql.redis.pool;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Protocol;

/**
 * Stand-in for springside's JedisPoolBuilder (not served by any registry). It builds a pool from
 * a URL of the form direct://host:port?poolSize=N&amp;poolName=X, with an optional trailing
 * password=P.
 */
public class JedisPoolBuilder {

    private String url;

    public JedisPoolBuilder setUrl(String url) {
        this.url = url;
        return this;
    }

    public JedisPool buildPool() {
        String rest = url.substring(url.indexOf("://") + 3);
        String hostPort = rest.contains("?") ? rest.substring(0, rest.indexOf('?')) : rest;
        Map<String, String> params = new HashMap<>();
        if (rest.contains("?")) {
            String query = rest.substring(rest.indexOf('?') + 1);
            int passwordAt = query.indexOf("password=");
            if (passwordAt >= 0) {
                params.put("password", query.substring(passwordAt + "password=".length()));
                query = query.substring(0, passwordAt);
            }
            for (String pair : query.split("&")) {
                if (pair.contains("=")) {
                    params.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
                }
            }
        }
        GenericObjectPoolConfig<Jedis> config = new GenericObjectPoolConfig<>();
        if (params.containsKey("poolSize")) {
            config.setMaxTotal(Integer.parseInt(params.get("poolSize")));
            config.setMaxIdle(config.getMaxTotal());
        }
        if (params.containsKey("poolName")) {
            config.setJmxNamePrefix(params.get("poolName"));
        }
        String host = hostPort.contains(":") ? hostPort.substring(0, hostPort.lastIndexOf(':')) : hostPort;
        int port = hostPort.contains(":") ? Integer.parseInt(hostPort.substring(hostPort.lastIndexOf(':') + 1))
                : Protocol.DEFAULT_PORT;
        String password = params.get("password");
        return new JedisPool(config, host, port, Protocol.DEFAULT_TIMEOUT,
                password == null || password.isEmpty() ? null : password);
    }
}
