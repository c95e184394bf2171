/*
 * billId serves the single lookup and billIds the batch count; tableName and column say where
 * references are counted.
 */
package com.lorlalio.framework.skeleton.billState.param;

import java.util.List;

import lombok.Data;

/**
 * Request body of commonstate/queryQuoteById and queryQuoteBatch.
 */
@Data
public class QueryQuoteParam {

    private String billId;
    private List<String> billIds;
    private String tableName;
    private String column;
}
