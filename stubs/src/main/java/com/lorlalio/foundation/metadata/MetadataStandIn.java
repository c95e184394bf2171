package com.lorlalio.foundation.metadata;

import com.lorlalio.foundation.metadata.api.IMdApi;
import com.lorlalio.foundation.metadata.api.IMdAttributeApi;
import com.lorlalio.foundation.metadata.api.IMdClassApi;
import com.lorlalio.foundation.metadata.vo.MdAttributeVO;
import com.lorlalio.foundation.metadata.vo.MdClassVO;
import com.lorlalio.foundation.metadata.vo.MdReferVO;
import com.lorlalio.framework.core.response.CommonResponse;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Stand-in for the metadata service, which is another product: its in-process API and its web
 * service's refer lookup (ejc-metadata-web/api/queryByRefCode), answered from the tables md_class,
 * md_attribute and md_refer (stubs/src/main/resources/stubs-schema.sql).
 */
@RestController
public class MetadataStandIn implements IMdApi, IMdAttributeApi, IMdClassApi {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Override
    public CommonResponse<MdReferVO> queryMetadataById(Long id) {
        List<MdReferVO> found = jdbcTemplate.query("select entity_name from md_class where id = ?",
                new BeanPropertyRowMapper<>(MdReferVO.class), id);
        return found.isEmpty() ? CommonResponse.error("metadata " + id + " not found") : CommonResponse.success(found.get(0));
    }

    @Override
    public CommonResponse<List<MdAttributeVO>> queryMainAttributeList(Long classId) {
        if (jdbcTemplate.queryForObject("select count(*) from md_class where id = ?", Long.class, classId) == 0) {
            return CommonResponse.error("metadata " + classId + " not found");
        }
        return CommonResponse.success(jdbcTemplate.query("select * from md_attribute where class_id = ? order by id",
                new BeanPropertyRowMapper<>(MdAttributeVO.class), classId));
    }

    @Override
    public CommonResponse<List<MdClassVO>> findAllByParentEntityId(Long parentId) {
        return CommonResponse.success(jdbcTemplate.query("select * from md_class where parent_id = ? order by id",
                new BeanPropertyRowMapper<>(MdClassVO.class), parentId));
    }

    /**
     * The refer's definition: the database and table of the referred rows and the columns to read.
     */
    @GetMapping("ejc-metadata-web/api/queryByRefCode")
    public CommonResponse<Map<String, Object>> queryByRefCode(@RequestParam String refCode) {
        List<Map<String, Object>> found = jdbcTemplate.queryForList(
                "select ref_code refCode, database_name databaseName, table_name tableName, parameter from md_refer where ref_code = ?", refCode);
        return found.isEmpty() ? CommonResponse.error("refer " + refCode + " not found") : CommonResponse.success(found.get(0));
    }
}
