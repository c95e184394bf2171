package com.lorlalio.framework.auth;

import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Paths of the Shiro filter chain, under "ejc.shiro.filter-chain-definitions"; the entry "anons"
 * lists the paths left open.
 */
@ConfigurationProperties(prefix = "ejc.shiro")
public class FilterChainDefinitionsConfiguration {

    private Map<String, String[]> filterChainDefinitions = new HashMap<>();

    public Map<String, String[]> getFilterChainDefinitions() {
        return filterChainDefinitions;
    }

    public void setFilterChainDefinitions(Map<String, String[]> filterChainDefinitions) {
        this.filterChainDefinitions = filterChainDefinitions;
    }
}
