/*
 * Builds the "executorIO" ThreadPoolTaskExecutor bean from the reportRefresh settings in
 * ThreadPoolProperties. @EnableAsync switches on Spring's @Async processing, so async methods can
 * name this executor. Core threads may time out, work that overflows the pool runs on the caller's
 * thread, and shutdown waits for queued tasks.
 */
package com.lorlalio.framework.skeleton.config;

import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

@Configuration
@EnableAsync
public class ThreadPoolConfig {

    /**
     * 定义日志记录器
     */
    private static final Logger logger = LoggerFactory.getLogger(ThreadPoolConfig.class);

    @Autowired
    private ThreadPoolProperties threadPoolProperties;

    /**
     *
     * 自定义报表线程池
     */
    @Bean("executorIO")
    public ThreadPoolTaskExecutor reportRefreshExecutor() {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        ThreadPoolProperties.ReportRefresh refreshConfig = threadPoolProperties.getReportRefresh();
        executor.setCorePoolSize(refreshConfig.getCorePoolSize());
        // Lets core threads also exit after keepAliveSeconds of idleness, so an idle pool can
        // shrink to zero threads.
        executor.setAllowCoreThreadTimeOut(true);
        executor.setMaxPoolSize(refreshConfig.getMaxPoolSize());
        executor.setQueueCapacity(refreshConfig.getQueueCapacity());
        executor.setKeepAliveSeconds(refreshConfig.getKeepAliveSeconds());
        executor.setThreadNamePrefix(refreshConfig.getThreadNamePrefix());
        // When the queue and the maximum thread count are both full, the submitting thread runs
        // the task itself, which slows the caller instead of raising a rejection.
        executor.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
        // Together with awaitTerminationSeconds, shutdown waits up to that many seconds for
        // running and queued tasks to finish.
        executor.setWaitForTasksToCompleteOnShutdown(true);
        executor.setAwaitTerminationSeconds(refreshConfig.getAwaitTerminationSeconds());
        logger.info("******************executorIO线程池  initialized******************");
        // initialize() creates the underlying ThreadPoolExecutor from the settings applied above.
        executor.initialize();
        return executor;
    }
}
