/*
 * Unchecked exception with static helpers that turn any Throwable into a runtime exception,
 * wrapping it only when needed and keeping the original as the cause.
 */
package com.lorlalio.framework.openidclient.exception;

import org.springframework.core.NestedRuntimeException;

public class ApplicationRuntimeException extends NestedRuntimeException
{
    private static final long serialVersionUID = 5498058653840752035L;

    public ApplicationRuntimeException(String msg)
    {
        super(msg);
    }

    public ApplicationRuntimeException(String msg, Throwable cause)
    {
        super(msg, cause);
    }

    public static ApplicationRuntimeException asApplicationRuntimeException(Throwable e)
    {
        if (e instanceof ApplicationRuntimeException)
        {
            return (ApplicationRuntimeException) e;
        }
        return new ApplicationRuntimeException(e.getMessage(), e);
    }

    /**
     * The msg argument is dropped when e is already this type; otherwise the message joins both
     * parts, so msg load with cause message boom gives load:boom.
     */
    public static ApplicationRuntimeException asApplicationRuntimeException(String msg, Throwable e)
    {
        if (e instanceof ApplicationRuntimeException)
        {
            return (ApplicationRuntimeException) e;
        }
        return new ApplicationRuntimeException(msg + ":" + e.getMessage(), e);
    }

    /**
     * Any RuntimeException, not just this type, is returned unchanged, so only checked exceptions
     * and Errors get wrapped; e must not be null, since getMessage is called on it.
     */
    public static RuntimeException asRuntimeException(Throwable e)
    {
        if (e instanceof RuntimeException)
        {
            return (RuntimeException) e;
        }
        return new ApplicationRuntimeException(e.getMessage(), e);
    }

    public static RuntimeException asRuntimeException(String msg, Throwable e)
    {
        if (e instanceof RuntimeException)
        {
            return (RuntimeException) e;
        }
        return new ApplicationRuntimeException(msg + ":" + e.getMessage(), e);
    }

}
