/*
 * Holds one instance per class loader carrying a service URL and a DataSource, which callers set
 * and read through getInstance.
 */
package com.lorlalio.framework.skeleton.util;

import javax.sql.DataSource;

/**
 * Seata配置信息单例
 *
 */
public class SeataUtils {

    private String serviceUrl;

    private DataSource dataSource;

    //定义静态类，维护静态属性
    private static class SeataUtilsHolder {
        /**
         * Created when the holder class is first initialised, on the first getInstance call, and
         * JVM class initialisation makes that happen once across threads.
         */
        private final static SeataUtils INSTANCE = new SeataUtils();
    }

    /**
     * 私有构造，实现单例模式
     */
    private SeataUtils() {
    }

    public final static SeataUtils getInstance() {
        return SeataUtils.SeataUtilsHolder.INSTANCE;
    }

    public String getServiceUrl() {
        return serviceUrl;
    }

    public void setServiceUrl(String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }
}
