package com.lorlalio.framework.skeleton.template;

import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Getter;
import lombok.Setter;

/**
 * A caller's business entity, for the tests.
 */
@Getter
@Setter
@TableName("meta_demo")
public class MetaDemoEntity extends BaseEntity {

    private static final long serialVersionUID = 1L;

    private String name;
}
