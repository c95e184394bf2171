package com.lorlalio.framework.auth.security.esapi;

/**
 * A key or seed for the tokens could not be made.
 */
public class EncryptException extends Exception {

    private static final long serialVersionUID = 1L;

    public EncryptException(String message, Throwable cause) {
        super(message, cause);
    }
}
