package com.lorlalio.framework.cache;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;

/**
 * The core and cache parts as a service joins them, for their tests (no database).
 */
@SpringBootApplication(exclude = DataSourceAutoConfiguration.class, scanBasePackages = {"com.lorlalio.framework.core", "com.lorlalio.framework.cache"})
public class CacheTestApplication {
}
