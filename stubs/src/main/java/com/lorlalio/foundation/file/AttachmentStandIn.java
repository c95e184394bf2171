package com.lorlalio.foundation.file;

import com.lorlalio.foundation.file.api.IAttachmentApi;
import com.lorlalio.foundation.file.vo.AttachmentVO;
import com.lorlalio.framework.core.response.CommonResponse;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the file service, which is another product: attachments in the table attachment
 * (stubs/src/main/resources/stubs-schema.sql).
 */
@Component
public class AttachmentStandIn implements IAttachmentApi {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Override
    public void updateAttachRef(Long sourceId, List<Long> attachIds) {
        for (Long attachId : attachIds) {
            jdbcTemplate.update("update attachment set source_id = ? where id = ?", sourceId, attachId);
        }
    }

    @Override
    public CommonResponse<List<AttachmentVO>> queryListBySourceId(Long sourceId, String billTypeCode, String sourceType, Long tenantId) {
        StringBuilder sql = new StringBuilder("select * from attachment where source_id = ?");
        List<Object> args = new ArrayList<>();
        args.add(sourceId);
        if (billTypeCode != null) {
            sql.append(" and bill_type_code = ?");
            args.add(billTypeCode);
        }
        if (sourceType != null) {
            sql.append(" and source_type = ?");
            args.add(sourceType);
        }
        if (tenantId != null) {
            sql.append(" and tenant_id = ?");
            args.add(tenantId);
        }
        return CommonResponse.success(jdbcTemplate.query(sql.append(" order by id").toString(),
                new BeanPropertyRowMapper<>(AttachmentVO.class), args.toArray()));
    }
}
