package com.lorlalio.framework.core.util;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.core.env.ConfigurableEnvironment;

/**
 * Reads the settings that static helpers need. It is registered in META-INF/spring.factories, so
 * it holds the application's settings before any bean is made.
 */
public class Utils implements EnvironmentPostProcessor {

    private static ConfigurableEnvironment environment;

    @Override
    public void postProcessEnvironment(ConfigurableEnvironment env, SpringApplication application) {
        environment = env;
    }

    static String getSetting(String name) {
        return environment == null ? null : environment.getProperty(name);
    }

    /**
     * The DingDing host, from the setting common.env.dingding-domain.
     */
    public static String getDingDingDomain() {
        return getSetting("common.env.dingding-domain");
    }
}
