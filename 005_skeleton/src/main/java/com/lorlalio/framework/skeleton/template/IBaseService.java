package com.lorlalio.framework.skeleton.template;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.IService;
import com.lorlalio.framework.core.response.QueryParam;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 业务service 基础接口
 *
 */

public interface IBaseService<T> extends IService<T> {

    /**
     * 判断添加自定义字段
     *
     * @param entity
     */
    public boolean setCustomField(T entity);

    /**
     * 修改单条记录
     *
     * @param entity 数据库实体对象
     * @return boolean
     */
    boolean saveOrUpdate(T entity, boolean immediateSolve);

    /**
     * 修改单条记录
     *
     * @param entity 数据库实体对象
     * @return boolean
     */
    boolean saveOrUpdateNoES(T entity);

    /**
     * 批量数据添加或修改
     *
     * @param entityList 数据库实体对象集合
     * @return boolean
     */
    boolean saveOrUpdateBatch( List<T> entityList, int batchSize, boolean immediateSolve);

    /**
     * 据主键单查询库的数据对象
     *
     * @param id 主键
     * @return
     */
    T selectById(Serializable id);

    /**
     * 据主键单查询库的数据对象
     *
     * @param id  主键
     * @param map
     * @return
     */
    T selectById(Serializable id, Map<String, LinkedHashMap<String, String>> map);

    /**
     * 删除主键数据
     *
     * @param id
     * @return
     */
    boolean removeById(Serializable id, boolean updateEs);

    /**
     * 根据字段条件删除数据
     *
     * @param columnMap
     * @return
     */
    boolean removeByMap(Map<String, Object> columnMap, boolean updateEs);

    boolean remove(Wrapper<T> queryWrapper, boolean updateEs);

    boolean removeByIds(Collection<? extends Serializable> list, boolean updateEs);

    /**
     * 根据UpdateWrapper 中的条件更新修改数据对象
     *
     * @param entity
     * @param updateWrapper
     * @return
     */
    boolean update(T entity, Wrapper<T> updateWrapper, boolean updateEs);

    /**
     * 根据parammap 条件，查询全部记录
     *
     * @param queryParam
     * @return
     */
    public List<T> queryList(QueryParam queryParam, boolean isRefresh);

    /**
     * 根据parammap 条件，查询全部记录(分页)
     *
     * @param queryParam
     * @return
     */
    public IPage<T> queryPage(QueryParam queryParam, boolean isRefresh);

    /**
     * 根据parammap 条件，查询全部记录
     *
     * @param queryParam
     * @return
     */
    public List<T> queryList(QueryParam queryParam);

    /**
     * 根据parammap 条件，查询全部记录(分页)
     *
     * @param queryParam
     * @return
     */
    public IPage<T> queryPage(QueryParam queryParam);

    Boolean viewSelf(String userId);
}
