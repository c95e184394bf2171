/*
 * Binds the sizing and shutdown settings of the executorIO thread pool from configuration; any key
 * left unset keeps the default written here.
 */
package com.lorlalio.framework.skeleton.config;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Settings of the executorIO pool, under "ejc.thread-pool.report-refresh".
 */
@Data
@Component
@ConfigurationProperties(prefix = "ejc.thread-pool")
public class ThreadPoolProperties {

    /**
     * Created eagerly so the nested defaults hold even when no report-refresh keys are configured
     * at all.
     */
    private ReportRefresh reportRefresh = new ReportRefresh();

    @Data
    public static class ReportRefresh {
        private int corePoolSize = 4;
        private int maxPoolSize = 8;
        private int queueCapacity = 200;
        private int keepAliveSeconds = 60;
        /**
         * SkeletonStartTest checks this prefix on the executorIO bean, so changing it breaks that
         * test.
         */
        private String threadNamePrefix = "executorIO-";
        private int awaitTerminationSeconds = 60;
    }
}
