package com.lorlalio.framework.skeleton.billState.param;

import lombok.Data;

/**
 * Request body of commonstate/doUpdateQuoteData: in the table, the column of the bill billId is set to columnValue.
 */
@Data
public class UpdateQuoteParam {

    private String tableName;
    private String column;
    private String columnValue;
    private Long billId;
}
