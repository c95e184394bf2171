/*
 * Turns exceptions escaping Spring MVC controllers into `CommonResponse` bodies. Four handlers
 * cover request-parameter and validation failures; each replies with the `STATUS_PARAM_ERROR` code
 * and message and puts the detail text in `data`. Spring picks the most specific matching handler,
 * so the catch-all `Exception` handler sees only the remaining exceptions. That handler searches
 * the cause chain for a `BusinessException` and uses its error code only when `ErrorEnum` knows
 * it, otherwise falling back to a code-less error.
 */
package com.lorlalio.framework.skeleton.advice;

import com.lorlalio.framework.core.exception.BusinessException;
import com.lorlalio.framework.core.exception.ErrorEnum;
import com.lorlalio.framework.core.response.CommonResponse;
import com.fasterxml.jackson.databind.exc.UnrecognizedPropertyException;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.validation.BindingResult;
import org.springframework.validation.ObjectError;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

@RestControllerAdvice
public class GlobalExceptionHandler {
    private Logger logger = LoggerFactory.getLogger(GlobalExceptionHandler.class);
    /**
     * Generic message returned whenever no usable business message is found.
     */
    private static final String SERV_ERROR_MSG = "存在异常提示，请排查是否网络原因，如问题未解决请联系管理员或者咨询实施人员！";
    /**
     * Code and message always come from `STATUS_PARAM_ERROR`; the per-exception detail travels in
     * `data`.
     */
    CommonResponse<String> genResponse(String msg, String data) {
        CommonResponse<String> ret = CommonResponse.error(ErrorEnum.STATUS_PARAM_ERROR.getErrorCode(),
                ErrorEnum.STATUS_PARAM_ERROR.getErrorMsg());
        ret.setData(data);
        return ret;
    }

    @ExceptionHandler(MissingServletRequestParameterException.class)
    public CommonResponse<String> resolveMissingServletRequestParameterException(MissingServletRequestParameterException ex) {
        logger.error("参数异常[{}]" + ex);
        logger.error("参数{}必须传递", ex.getParameterName());
        String msg = ex.getMessage();
        return genResponse("参数验证错误", msg);
    }

    @ExceptionHandler(UnrecognizedPropertyException.class)
    public CommonResponse<String> resolveUnrecognizedPropertyException(UnrecognizedPropertyException ex) {
        logger.error("参数异常[{}]" + ex);
        logger.error("参数{}无法解析", ex.getPropertyName());
        String msg = ex.getMessage();
        return genResponse("参数验证错误", msg);
    }

    @ExceptionHandler(ConstraintViolationException.class)
    public CommonResponse<String> resolveConstraintViolationException(ConstraintViolationException ex) {
        logger.error("参数异常[{}]" + ex);
        String msg = ex.getMessage();
        Set<ConstraintViolation<?>> constraintViolations = ex.getConstraintViolations();
        // Violation messages are joined with commas and the trailing comma is dropped, e.g. "must
        // not be null" and "too long" -> "must not be null,too long" (order follows Set
        // iteration). With no violations, the exception's own message is kept.
        if (!CollectionUtils.isEmpty(constraintViolations)) {
            StringBuilder msgBuilder = new StringBuilder();
            for (ConstraintViolation<?> constraintViolation : constraintViolations) {
                msgBuilder.append(constraintViolation.getMessage()).append(",");
            }
            String errorMessage = msgBuilder.toString();
            if (errorMessage.length() > 1) {
                errorMessage = errorMessage.substring(0, errorMessage.length() - 1);
            }
            msg = errorMessage;
        }
        return genResponse("参数验证错误", msg);
    }

    @ExceptionHandler(MethodArgumentNotValidException.class)
    public CommonResponse<String> resolveMethodArgumentNotValidException(MethodArgumentNotValidException ex) {
        logger.error("参数异常[{}]" + ex);
        BindingResult result = ex.getBindingResult();
        List<ObjectError> objectErrors = result.getAllErrors();
        String msg = ex.getMessage();
        if (!CollectionUtils.isEmpty(objectErrors)) {
            StringBuilder msgBuilder = new StringBuilder();
            // The message is prefixed with the bound object's name, e.g. "user:name required,age
            // too small".
            msgBuilder.append(result.getObjectName()).append(":");
            for (ObjectError objectError : objectErrors) {
                msgBuilder.append(objectError.getDefaultMessage()).append(",");
            }
            String errorMessage = msgBuilder.toString();
            if (errorMessage.length() > 1) {
                errorMessage = errorMessage.substring(0, errorMessage.length() - 1);
            }
            msg = errorMessage;
        }
        return genResponse("参数验证错误", msg);
    }

    @ExceptionHandler({Exception.class})
    public CommonResponse<ErrorEnum> exceptionHandler(HttpServletRequest request,Exception e) {
        // For a non-null exception this always returns a `BusinessException`: either one found in
        // the cause chain or a new one carrying `SERV_ERROR_MSG`. The casts below rely on that.
        Throwable throwable = getBusinessException(e);
        String errorMsg = null;//报错信息
        if(!Objects.isNull(throwable)){
            Integer errorCode = ((BusinessException)throwable).getErrorCode();
            errorMsg = ((BusinessException)throwable).getErrorMsg();
            // The business code is used only when `ErrorEnum` maps it to a message. A blank
            // business message then falls back to the enum's message, then to `SERV_ERROR_MSG`.
            if(errorCode != null && StringUtils.isNotBlank(ErrorEnum.getErrorMsgByCode(errorCode))){
                if(StringUtils.isBlank(errorMsg)){
                    errorMsg = ErrorEnum.getErrorMsgByCode(errorCode);
                }
                return CommonResponse.error(errorCode,StringUtils.isNotBlank(errorMsg)?errorMsg:SERV_ERROR_MSG);
            }
        }
        // An unknown or null code yields a code-less error, e.g. code 9999 with message "stock
        // low" -> `error("stock low")`.
        return CommonResponse.error(StringUtils.isNotBlank(errorMsg)?errorMsg:SERV_ERROR_MSG);
    }

    /**
     *根据异常包装类，取出本次异常的异常信息.
     *
     */
    private Throwable getBusinessException(Throwable e){
        // End of the cause chain: tells the caller that no deeper `BusinessException` exists.
        if(e == null){
            return null;
        }
        if(e instanceof BusinessException) {
            //优先返回原因链中更深层的BusinessException，没有则返回当前异常.
            e.printStackTrace();
            logger.error("方法异常[{}]", e);
            // Chain `BusinessException` A -> `IOException` -> `BusinessException` B returns B; if
            // nothing deeper is found, A is returned.
            Throwable temp = getBusinessException(e.getCause());
            if (temp==null) return e;
            else return temp;
        }else{
            // A non-business exception with a cause is logged and skipped, and the search
            // continues at the cause.
            if(null != e.getCause()){
                logger.error("方法异常[{}]", e);
                e.printStackTrace();
                return getBusinessException(e.getCause());
            }
            logger.error("方法异常[{}]", e);
            e.printStackTrace();
            // The chain ended without any `BusinessException`, so a new one with the generic
            // message is returned.
            return new BusinessException(SERV_ERROR_MSG);
        }
    }
}
