/*
 * Keeps the Spring ApplicationContext in a static field so static code can look up beans by name
 * and type, or by type alone. Spring fills the field when it creates this component, so any lookup
 * must come after that.
 */
package com.lorlalio.framework.core.context;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Holds the ApplicationContext so that code outside Spring's beans can look beans up.
 */
@Component
public class ContextCoreUtil implements ApplicationContextAware {

    /**
     * Static, so this class and any subclass, such as SpringContextTools, share one context; until
     * Spring sets it, the getters below throw a NullPointerException.
     */
    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext context) throws BeansException {
        applicationContext = context;
    }

    public static <T> T getBean(String name, Class<T> requiredType) {
        // Fails with a BeansException when no bean has this name or its type does not match.
        return applicationContext.getBean(name, requiredType);
    }

    public static <T> T getBeanByType(Class<T> requiredType) {
        return applicationContext.getBean(requiredType);
    }
}
