package com.lorlalio.framework.skeleton.template.es;

/**
 * Description: 业务数据ES增删改接口
 */
public interface IBaseEsCudDao {

    /**
     * 单条修改或添加
     * @param index 索引名称
     * @param es 索引数据
     */
    void insertOrUpdateOne(String index, EsEntity es);

    /**
     * 批量数据添加或修改
     * @param   esEntityList 需要添加的实体
     */
    void insertOrUpdateBatch(String index, EsEntity esEntityList);

    /**
     * 批量删除
     * @param esEntityList  需要删除的实体
     */
    void deleteBatch(String index, EsEntity esEntityList);

    /**
     * 删除数据
     * @param idList  需要删除的数据的ID
     */
    void deleteById(String index, EsEntity idList);
}
