package com.lorlalio.framework.skeleton.template;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

/**
 * <p>
 * 通用CRUD的mapper接口
 * </p>
 *
 */
public interface BaseCrudMapper<T> extends BaseMapper<T> {


}
