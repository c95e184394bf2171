package com.lorlalio.foundation.file.api;

import com.lorlalio.foundation.file.vo.AttachmentVO;
import com.lorlalio.framework.core.response.CommonResponse;

import java.util.List;

/**
 * Stand-in for the file service's remote API, which is another product: answered from this
 * project's own attachment table (stubs/src/main/resources/stubs-schema.sql).
 */
public interface IAttachmentApi {

    /**
     * Links the attachments to the bill that owns them.
     */
    void updateAttachRef(Long sourceId, List<Long> attachIds);

    /**
     * The bill's attachments; a null billTypeCode, sourceType or tenantId does not filter.
     */
    CommonResponse<List<AttachmentVO>> queryListBySourceId(Long sourceId, String billTypeCode, String sourceType, Long tenantId);
}
