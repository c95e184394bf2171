package com.lorlalio.framework.core.response;

/**
 * The states of a bill, by the code stored in its billState column.
 */
public enum BillStateEnum {
    FREE(0, "自由态"),
    COMMITTED(1, "已提交"),
    APPROVING(2, "审批中"),
    APPROVED(3, "审批通过"),
    REJECTED(4, "驳回");

    private final Integer stateCode;

    private final String description;

    BillStateEnum(Integer stateCode, String description) {
        this.stateCode = stateCode;
        this.description = description;
    }

    /**
     * Null for an unknown code.
     */
    public static BillStateEnum getEnumByStateCode(Integer stateCode) {
        for (BillStateEnum state : values()) {
            if (state.stateCode.equals(stateCode)) {
                return state;
            }
        }
        return null;
    }

    public String getDescription() {
        return description;
    }
}
