/*
 * Request body for the AI endpoint: metadataId decides which service handles the call through its
 * metadata entity name, and billData is the JSON bill handed to that service as is.
 */
package com.lorlalio.framework.skeleton.ai.param;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

public class CommonAiParam implements Serializable{

    private static final long serialVersionUID = 3219332840190501812L;

    private Long metadataId;

    private JSONObject billData;

    public Long getMetadataId() {
        return metadataId;
    }

    public void setMetadataId(Long metadataId) {
        this.metadataId = metadataId;
    }

    public JSONObject getBillData() {
        return billData;
    }

    public void setBillData(JSONObject billData) {
        this.billData = billData;
    }
}
