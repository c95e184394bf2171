/*
 * Carries the list of error items for a failed request, built empty, from one item, or through
 * buildBusinessError from a message.
 */
package com.lorlalio.framework.openidclient.pub;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * @Description 接口错误消息
 **/
public class RequestErrorVO implements Serializable{

    private static final long serialVersionUID = 5367321301794168882L;

    /**
     * 校验错误消息
     */
    protected List<RequestErrorItemVO> errors;


    public RequestErrorVO () {

    }


    public RequestErrorVO (RequestErrorItemVO errorItemVO) {
        this.addError(errorItemVO);
    }


    public List<RequestErrorItemVO> getErrors() {
        return errors;
    }

    public void setErrors(List<RequestErrorItemVO> errors) {
        this.errors = errors;
    }


    /**
     * The list is created on the first add, so getErrors returns null until an error is added or a
     * list is set.
     */
    public void addError(RequestErrorItemVO errorItemVO) {
        if (this.errors == null)  {
            this.errors = new ArrayList<>();
        }
        this.errors.add(errorItemVO);
    }

    /**
     * 构建异常错误提示
     */
    public static RequestErrorVO buildBusinessError (String message) {
        RequestErrorItemVO errorItemVO = new RequestErrorItemVO();
        // Every business error built here uses code 20000; only the message varies.
        errorItemVO.setCode(20000);
        errorItemVO.setMessage(message);
        return new RequestErrorVO(errorItemVO);
    }
}
