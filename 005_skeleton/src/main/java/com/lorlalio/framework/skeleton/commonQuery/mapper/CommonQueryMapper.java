package com.lorlalio.framework.skeleton.commonQuery.mapper;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface CommonQueryMapper {

    /**
     * 查询   selec 一个数字
     * @param sql
     * @return
     */
    Integer queryNumberBySql(@Param("sql")String sql);
}
