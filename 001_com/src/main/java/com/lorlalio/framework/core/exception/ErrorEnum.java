/*
 * Pairs each error code with its message and finds a message from a numeric code by a linear
 * search over the constants.
 */
package com.lorlalio.framework.core.exception;

/**
 * Error codes that the handlers answer with their message.
 */
public enum ErrorEnum {
    STATUS_PARAM_ERROR(400, "参数验证错误");

    private final Integer errorCode;

    private final String errorMsg;

    ErrorEnum(Integer errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public Integer getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    /**
     * Null for an unknown code.
     */
    public static String getErrorMsgByCode(Integer errorCode) {
        for (ErrorEnum error : values()) {
            // Calls equals on the constant's code, so a null argument matches nothing; for
            // example, 400 gives STATUS_PARAM_ERROR's message and 401 falls through to null.
            if (error.errorCode.equals(errorCode)) {
                return error.errorMsg;
            }
        }
        return null;
    }
}
