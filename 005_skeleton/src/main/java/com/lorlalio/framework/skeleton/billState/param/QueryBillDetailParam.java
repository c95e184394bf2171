package com.lorlalio.framework.skeleton.billState.param;

import lombok.Data;

/**
 * Request body of commonstate/queryBillDetail and queryBillCount.
 */
@Data
public class QueryBillDetailParam {

    private String billId;
    private String tableName;
    private String metadataId;
}
