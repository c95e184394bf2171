package com.lorlalio.framework.skeleton.fields.controller.param;

import lombok.Data;

/**
 * Request body of commonFields/queryCostDatas: the columns, the table and the condition.
 */
@Data
public class CostParameter {

    private String parameter;
    private String tableName;
    private String condition;
}
