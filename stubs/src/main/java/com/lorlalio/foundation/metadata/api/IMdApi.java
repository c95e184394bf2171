package com.lorlalio.foundation.metadata.api;

import com.lorlalio.foundation.metadata.vo.MdReferVO;
import com.lorlalio.framework.core.response.CommonResponse;

/**
 * Stand-in for the metadata service's remote API, which is another product: answered from this
 * project's own tables (stubs/src/main/resources/stubs-schema.sql).
 */
public interface IMdApi {

    CommonResponse<MdReferVO> queryMetadataById(Long id);
}
