/*
 * REST handlers loaded with the application for tests. One shows how the service turns a thrown
 * BusinessException into a response; the other returns the identity held in InvocationInfoProxy
 * after a request has passed authentication.
 */
package com.lorlalio.framework.skeleton;

import com.lorlalio.framework.core.context.InvocationInfoProxy;
import com.lorlalio.framework.core.exception.BusinessException;
import com.lorlalio.framework.core.exception.ErrorEnum;
import com.lorlalio.framework.core.response.CommonResponse;

import java.util.HashMap;
import java.util.Map;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * A caller's handlers, for the tests: one throws a BusinessException with a known code, one
 * answers what InvocationInfoProxy holds.
 */
@RestController
public class TestProbeController {

    @GetMapping("test/businessError")
    public CommonResponse<String> businessError() {
        // An anonymous subclass overrides getErrorCode so the exception carries the
        // parameter-error code; SkeletonStartTest expects a 400 with this message.
        throw new BusinessException("单据已关闭") {
            @Override
            public Integer getErrorCode() {
                return ErrorEnum.STATUS_PARAM_ERROR.getErrorCode();
            }
        };
    }

    @GetMapping("test/invocation")
    public CommonResponse<Map<String, Object>> invocation() {
        Map<String, Object> invocation = new HashMap<>();
        // Reads the thread's invocation context as left by the authentication path for this
        // request, so AuthSessionTest can compare it with the seeded session.
        invocation.put("tenantId", InvocationInfoProxy.getTenantid());
        invocation.put("userId", InvocationInfoProxy.getUserid());
        invocation.put("userCode", InvocationInfoProxy.getUsercode());
        invocation.put("token", InvocationInfoProxy.getToken());
        return CommonResponse.success(invocation);
    }
}
