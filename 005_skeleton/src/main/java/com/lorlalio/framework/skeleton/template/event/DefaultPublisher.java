/*
 * Keeps a set of YYJZListener instances and delivers each fired YYJZEvent to every registered
 * listener in registration order. A fair read/write lock lets several fireEvent calls iterate
 * together, while add, remove and clear wait for exclusive access. Delivery runs on the configured
 * Executor when one is set, otherwise on the caller's thread. Each call passes through
 * invokeListener, which routes failures to the optional ErrorHandler, then through
 * doInvokeListener, which drops ClassCastExceptions caused by a listener whose generic type
 * rejects the event.
 */
package com.lorlalio.framework.skeleton.template.event;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.GenericApplicationListener;
import org.springframework.context.event.GenericApplicationListenerAdapter;
import org.springframework.core.ResolvableType;
import org.springframework.lang.Nullable;
import org.springframework.util.ErrorHandler;

public class DefaultPublisher implements YYJZEventPublisher {

    /**
     * Fair mode grants the lock in arrival order, so a waiting writer is not starved by a steady
     * stream of fireEvent readers.
     */
    private final ReadWriteLock readWriteLock = new ReentrantReadWriteLock(true);
    protected final Lock readLock;
    protected final Lock writeLock;

    /**
     * LinkedHashSet keeps registration order for delivery and ignores a listener already present
     * by equals.
     */
    private final Set<YYJZListener<?>> listeners;

    private Executor taskExecutor;
    private ErrorHandler errorHandler;

    public DefaultPublisher() {
        this.listeners = new LinkedHashSet<>();
        this.readLock = readWriteLock.readLock();
        this.writeLock = readWriteLock.writeLock();
    }

    public Executor getTaskExecutor() {
        return taskExecutor;
    }

    public void setTaskExecutor(Executor taskExecutor) {
        this.taskExecutor = taskExecutor;
    }

    public ErrorHandler getErrorHandler() {
        return errorHandler;
    }

    public void setErrorHandler(ErrorHandler errorHandler) {
        this.errorHandler = errorHandler;
    }

    @Override
    public YYJZListener<?> addListener(YYJZListener<?> listener) {
        this.writeLock.lock();
        try {
            this.listeners.add(listener);
        } finally {
            this.writeLock.unlock();
        }
        return listener;
    }

    @Override
    public void removeListener(YYJZListener<?> listener) {
        this.writeLock.lock();
        try {
            this.listeners.remove(listener);
        } finally {
            this.writeLock.unlock();
        }
    }

    @Override
    public void removeAllListeners() {
        this.writeLock.lock();
        try {
            this.listeners.clear();
        } finally {
            this.writeLock.unlock();
        }
    }

    @Override
    public void fireEvent(YYJZEvent event) {
        fireEvent(event, ResolvableType.forInstance(event));
    }

    /**
     * Wraps a plain ApplicationListener in GenericApplicationListenerAdapter so its declared
     * generic type can be checked; a listener matches only if it accepts both the event type and
     * the source type.
     */
    protected boolean supportsEvent(ApplicationListener<?> listener, ResolvableType eventType, @Nullable Class<?> sourceType) {
        GenericApplicationListener smartListener = (listener instanceof GenericApplicationListener ? (GenericApplicationListener) listener :
                new GenericApplicationListenerAdapter(listener));
        return (smartListener.supportsEventType(eventType) && smartListener.supportsSourceType(sourceType));
    }

    @Override
    public void fireEvent(YYJZEvent event, @Nullable ResolvableType eventType) {
        this.readLock.lock();
        try {
            ResolvableType type = (eventType != null ? eventType : ResolvableType.forInstance(event));
            // With an executor, the read lock covers only submitting tasks; listeners run after it
            // is released, so a listener removed meanwhile still receives this event.
            for (YYJZListener<?> listener : this.listeners) {
                Executor executor = getTaskExecutor();
                if (executor != null) {
                    executor.execute(() -> invokeListener(listener, event));
                } else {
                    // Without an executor or ErrorHandler, an exception from a listener ends the
                    // loop, so later listeners miss the event; the finally block still releases
                    // the read lock.
                    invokeListener(listener, event);
                }
            }
        } finally {
            this.readLock.unlock();
        }
    }

    /**
     * With an ErrorHandler, any Throwable from the listener goes to it and delivery continues;
     * without one, it propagates to the caller or the executor thread.
     */
    protected void invokeListener(YYJZListener<?> listener, YYJZEvent event) {
        ErrorHandler errorHandler = getErrorHandler();
        if (errorHandler != null) {
            try {
                doInvokeListener(listener, event);
            } catch (Throwable err) {
                errorHandler.handleError(err);
            }
        } else {
            doInvokeListener(listener, event);
        }
    }

    /**
     * The raw call makes a listener declared for another event subclass fail with
     * ClassCastException inside onEvent. That failure is logged at debug level and ignored when
     * the message is null or names the event class, e.g. "class x.OrderEvent cannot be cast to
     * class x.UserEvent" for an OrderEvent; any other ClassCastException is rethrown.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private void doInvokeListener(YYJZListener listener, YYJZEvent event) {
        try {
            listener.onEvent(event);
        } catch (ClassCastException ex) {
            String msg = ex.getMessage();
            if (msg == null || matchesClassCastMessage(msg, event.getClass().getName())) {
                // Possibly a lambda-defined listener which we could not resolve the generic event type for
                Log logger = LogFactory.getLog(getClass());
                if (logger.isDebugEnabled()) {
                    logger.debug("Non-matching event type for listener: " + listener, ex);
                }
            } else {
                throw ex;
            }
        }
    }

    private boolean matchesClassCastMessage(String classCastMessage, String eventClassName) {
        // The message may start with the class name: "java.lang.String cannot be cast..."
        if (classCastMessage.startsWith(eventClassName)) {
            return true;
        }
        // Since Java 11 it starts with "class " and the class name: "class java.lang.String cannot be cast..."
        if (classCastMessage.startsWith("class " + eventClassName)) {
            return true;
        }
        // The message may contain a module name prefix: "java.base/java.lang.String cannot be cast..."
        int moduleSeparatorIndex = classCastMessage.indexOf('/');
        if (moduleSeparatorIndex != -1 && classCastMessage.startsWith(eventClassName, moduleSeparatorIndex + 1)) {
            return true;
        }
        // Assuming an unrelated class cast failure...
        return false;
    }
}
