package com.lorlalio.framework.skeleton.template.es;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.lorlalio.framework.core.response.QueryParam;

import java.util.List;

/**
 * Description: 业务数据ES的查询接口
 */
public interface IBaseEsQueryDao<T> {

    /**
     * 计算ES索引中的数据数量
     * @param queryParam    查询参数Map
     * @return      总记录数
     */
    Long selectCount(QueryParam queryParam);

    /**
     * 根据 查询参数Map 和 排序参数Map 查询对象集合
     * @param queryParam    查询参数Map
     * @return      ES索引对象集合
     */
    List<T> selectList(QueryParam queryParam);

    /**
     * 根据 查询参数Map 和 排序参数Map 分页查询对象
     * @param page  分页对象
     * @param queryParam    查询参数Map
     * @return      ES索引对象分页集合
     */
    IPage<T> selectPage(IPage<T> page, QueryParam queryParam);
}
