package com.lorlalio.framework.skeleton.template.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标识子表对象
 */
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface SubEntity {
     // 子表服务名
     String serviceName() default "";
     // 子表关联父表ID
     String pidName() default "pid";
}
