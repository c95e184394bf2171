package com.lorlalio.framework.skeleton.template;

import org.apache.ibatis.annotations.Mapper;

/**
 * A caller's mapper, for the tests.
 */
@Mapper
public interface MetaDemoMapper extends BaseCrudMapper<MetaDemoEntity> {
}
