/*
 * Builds the response body from a numeric code, a message and a typed payload. The static
 * factories fill in the code: success ones use 0 with "success" or a given message, and error ones
 * use 1 or a given code with no data.
 */
package com.lorlalio.framework.core.response;

import java.io.Serializable;

/**
 * The common answer of every handler and remote service: code 0 is success, any other code an
 * error; msg says what happened and data carries the result.
 */
public class CommonResponse<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * isSuccess compares against this value, so only code 0 counts as success.
     */
    public static final Integer SUCCESS_CODE = 0;

    /**
     * Used only by error(String); error(Integer, String) takes whatever code it is given, such as
     * 401 from the auth filter.
     */
    public static final Integer ERROR_CODE = 1;

    private Integer code;

    private String msg;

    private T data;

    public CommonResponse() {
    }

    public CommonResponse(Integer code, String msg, T data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    public static <T> CommonResponse<T> success() {
        return new CommonResponse<>(SUCCESS_CODE, "success", null);
    }

    public static <T> CommonResponse<T> success(T data) {
        return new CommonResponse<>(SUCCESS_CODE, "success", data);
    }

    public static <T> CommonResponse<T> success(String msg, T data) {
        return new CommonResponse<>(SUCCESS_CODE, msg, data);
    }

    public static <T> CommonResponse<T> error(String msg) {
        return new CommonResponse<>(ERROR_CODE, msg, null);
    }

    /**
     * The code is not checked, so passing 0 here yields a response that isSuccess reports as a
     * success.
     */
    public static <T> CommonResponse<T> error(Integer code, String msg) {
        return new CommonResponse<>(code, msg, null);
    }

    /**
     * Uses equals on the constant, so a response whose code was never set reports false rather
     * than throwing.
     */
    public boolean isSuccess() {
        return SUCCESS_CODE.equals(code);
    }

    public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
