/*
 * Base for events passed to the publisher; stores the creation time in epoch milliseconds behind a
 * getter subclasses cannot override.
 */
package com.lorlalio.framework.skeleton.template.event;

import java.util.EventObject;

/**
 * 事件基类
 *
 */
public abstract class YYJZEvent extends EventObject {
    private static final long serialVersionUID = 7099057708183571937L;

    private final long timestamp = System.currentTimeMillis();

    public YYJZEvent(Object source) {
        super(source);
    }

    public final long getTimestamp() {
        return this.timestamp;
    }
}
