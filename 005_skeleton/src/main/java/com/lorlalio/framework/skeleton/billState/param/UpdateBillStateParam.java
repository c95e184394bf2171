/*
 * The row billId in tableName gets the state value billState.
 */
package com.lorlalio.framework.skeleton.billState.param;

import lombok.Data;

/**
 * Request body of commonstate/updateBillState.
 */
@Data
public class UpdateBillStateParam {

    private Long billId;
    private String tableName;
    private Integer billState;
}
