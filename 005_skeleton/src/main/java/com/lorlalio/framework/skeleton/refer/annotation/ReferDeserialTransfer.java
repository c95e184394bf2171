/*
 * Meta-annotation that makes Jackson read the annotated property's JSON through ReferDeserializer,
 * because JacksonAnnotationsInside carries the bundled JsonDeserialize over.
 */
package com.lorlalio.framework.skeleton.refer.annotation;

import com.lorlalio.framework.skeleton.refer.serialize.ReferDeserializer;
import com.fasterxml.jackson.annotation.JacksonAnnotationsInside;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
@JacksonAnnotationsInside
@JsonDeserialize(using = ReferDeserializer.class)
public @interface ReferDeserialTransfer {

}
