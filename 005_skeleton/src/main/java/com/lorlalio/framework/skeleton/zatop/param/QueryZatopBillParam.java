/*
 * Lombok's @Data generates getters, setters, equals, hashCode and toString for these six fields.
 */
package com.lorlalio.framework.skeleton.zatop.param;

import lombok.Data;

/**
 * Request body of commonZatop/queryZatopBillDetail.
 */
@Data
public class QueryZatopBillParam {

    private String billId;
    private String tableName;
    private Long metadataId;
    private String databaseName;
    private String billTypeCode;
    private String sourceType;
}
