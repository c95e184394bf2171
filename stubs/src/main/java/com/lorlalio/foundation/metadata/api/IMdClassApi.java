package com.lorlalio.foundation.metadata.api;

import com.lorlalio.foundation.metadata.vo.MdClassVO;
import com.lorlalio.framework.core.response.CommonResponse;

import java.util.List;

/**
 * Stand-in for the metadata service's remote API, which is another product: answered from this
 * project's own tables (stubs/src/main/resources/stubs-schema.sql).
 */
public interface IMdClassApi {

    CommonResponse<List<MdClassVO>> findAllByParentEntityId(Long parentId);
}
