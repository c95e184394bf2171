/*
 * String keys used by reference lookups: the field names a query can match on, the allfields
 * selector, and the request header names for authority, token and user.
 */
package com.lorlalio.framework.skeleton.refer.constants;

/**
 * EJC
 * @Description:  元数据树状结构构件查询常量
 */
public class ReferConstant {

    /**
     * 根据传入ID获取
     */
    public static final String REFER_ID = "id";
    /**
     * 根据传入code获取
     */
    public static final String REFER_CODE = "code";
    /**
     * 根据传入name获取
     */
    public static final String REFER_NAME = "name";
    /**
     * 根据parentId获取，仅对相对有层级的data生效
     */
    public static final String REFER_PARENTID = "parentId";
    /**
     * 获取全部字段
     */
    public static final String REFER_ALL = "allfields";

    /**
     * 参照用
     */
    public static final String HEAD_authority = "authority";
    public static final String HEAD_ejctoken = "ejc-token";
    public static final String HEAD_ejcuser = "ejc-user";
}
