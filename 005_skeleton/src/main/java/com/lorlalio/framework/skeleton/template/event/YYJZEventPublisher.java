package com.lorlalio.framework.skeleton.template.event;

import org.springframework.core.ResolvableType;
import org.springframework.lang.Nullable;

/**
 * 事件发布管理类
 *
 *
 */
public interface YYJZEventPublisher {

    /**
     * 添加监听器实例
     *
     * @param listener
     * @return
     */
    YYJZListener<?> addListener(YYJZListener<?> listener);

    /**
     * 删除监听器实例
     *
     * @param listener
     */
    void removeListener(YYJZListener<?> listener);

    /**
     * 删除所有监听器
     */
    void removeAllListeners();

    /**
     * 触发事件
     *
     * @param event
     */
    void fireEvent(YYJZEvent event);

    /**
     * 触发事件
     *
     * @param event
     * @param eventType
     */
    void fireEvent(YYJZEvent event, @Nullable ResolvableType eventType);
}
