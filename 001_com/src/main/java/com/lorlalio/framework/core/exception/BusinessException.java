package com.lorlalio.framework.core.exception;

/**
 * A business rule was broken; the message is shown to the caller.
 */
public class BusinessException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private Integer errorCode;

    private final String errorMsg;

    public BusinessException(String msg) {
        super(msg);
        this.errorMsg = msg;
    }

    public Integer getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
