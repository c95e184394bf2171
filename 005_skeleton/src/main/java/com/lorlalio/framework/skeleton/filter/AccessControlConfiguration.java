/*
 * Registers AccessControlFilter for every request path at order 1, built from two configuration
 * properties: the dev-debug flag and the web backend host. When unset, the flag defaults to the
 * text false and the host to null, and both values are printed to standard output when the bean is
 * created.
 */
package com.lorlalio.framework.skeleton.filter;

import javax.servlet.Filter;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class AccessControlConfiguration {

    // 开发调试模式是否开启
    @Value("${common.env.dev-debug.mode:false}")
    private String commonDevMode;

    // web后台地址
    @Value("${common.env.base-host:#{null}}")
    private String baseHost;

    @Bean("accessControlFilter")
    public FilterRegistrationBean<Filter> buildSingleSignOutFilter() {
        FilterRegistrationBean<Filter> filterRegistration = new FilterRegistrationBean<>();
        filterRegistration.setOrder(1);
        filterRegistration.setFilter(new AccessControlFilter(commonDevMode, baseHost));
        filterRegistration.setName("accessControlFilter");
        filterRegistration.addUrlPatterns("/*");
        System.out.println(commonDevMode);
        System.out.println(baseHost);
        return filterRegistration;
    }
}
