/*
 * One error item from an API answer's errors list, read back into a result's error when a call
 * fails.
 */
package com.lorlalio.framework.openidclient.pub;

import java.io.Serializable;

/**
 * One error of an API answer: {"code":..,"message":..,"detail":..}.
 */
public class RequestErrorItemVO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A boxed Integer, so an item without a code keeps null rather than 0.
     */
    protected Integer code;

    protected String message;

    protected String detail;

    public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }
}
