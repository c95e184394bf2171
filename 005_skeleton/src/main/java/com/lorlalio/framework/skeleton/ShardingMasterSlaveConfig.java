/*
 * Binds the sharding.jdbc settings into a map of named Hikari pools and one master-slave rule.
 */
package com.lorlalio.framework.skeleton;

import com.zaxxer.hikari.HikariDataSource;

import io.shardingjdbc.core.api.config.MasterSlaveRuleConfiguration;

import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * The named connection pools (ds_master is the master) and the master-slave rule, bound from
 * the settings under "sharding.jdbc".
 */
@ConfigurationProperties(prefix = "sharding.jdbc")
public class ShardingMasterSlaveConfig {

    /**
     * Keyed by each name under sharding.jdbc.data-sources, with that entry's settings applied to
     * its HikariDataSource's properties. The map starts empty, not null, when no pools are set.
     */
    private Map<String, HikariDataSource> dataSources = new HashMap<>();

    /**
     * Stays null when the settings hold no master-slave-rule section.
     */
    private MasterSlaveRuleConfiguration masterSlaveRule;

    public Map<String, HikariDataSource> getDataSources() {
        return dataSources;
    }

    public void setDataSources(Map<String, HikariDataSource> dataSources) {
        this.dataSources = dataSources;
    }

    public MasterSlaveRuleConfiguration getMasterSlaveRule() {
        return masterSlaveRule;
    }

    public void setMasterSlaveRule(MasterSlaveRuleConfiguration masterSlaveRule) {
        this.masterSlaveRule = masterSlaveRule;
    }
}
