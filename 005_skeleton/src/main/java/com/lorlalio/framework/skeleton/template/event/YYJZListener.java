/*
 * Callback contract for one event type, limited to YYJZEvent subclasses.
 */
package com.lorlalio.framework.skeleton.template.event;

import java.util.EventListener;

public interface YYJZListener<E extends YYJZEvent> extends EventListener {
    void onEvent(E event);
}
