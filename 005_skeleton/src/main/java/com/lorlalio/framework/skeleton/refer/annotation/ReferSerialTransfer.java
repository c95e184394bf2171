/*
 * Meta-annotation that makes Jackson write the annotated property through ReferSerializer;
 * referCode and isString are retained at runtime, and isString is a String whose default is the
 * text false.
 */
package com.lorlalio.framework.skeleton.refer.annotation;

import com.lorlalio.framework.skeleton.refer.serialize.ReferSerializer;
import com.fasterxml.jackson.annotation.JacksonAnnotationsInside;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
@JacksonAnnotationsInside
@JsonSerialize(using = ReferSerializer.class)
public @interface ReferSerialTransfer {
	public String referCode() default "";

	public String isString() default "false";
}
