/*
 * Integration tests against the running skeleton service, through the helpers of
 * SkeletonTestSupport, injected beans and rows seeded with jdbcTemplate. They check that the
 * context starts with a master-slave data source, an AOP-proxied query service and the named IO
 * pool. They check that validation, parse, business and SQL errors each come back as a
 * CommonResponse body with the expected code and message. They also check that CORS headers go
 * only to the allowed origin, and that the metadata, attachment and key-generator APIs answer from
 * their tables.
 */
package com.lorlalio.framework.skeleton;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSONObject;
import com.lorlalio.foundation.file.api.IAttachmentApi;
import com.lorlalio.foundation.metadata.api.IMdApi;
import com.lorlalio.foundation.metadata.api.IMdAttributeApi;
import com.lorlalio.foundation.metadata.api.IMdClassApi;
import com.lorlalio.framework.core.response.CommonResponse;
import com.lorlalio.framework.skeleton.commonQuery.service.ICommonQueryService;
import com.lorlalio.framework.skeleton.filter.AccessControlFilter;
import com.lorlalio.support.idworker.api.IKeyGeneratorApi;

import io.shardingjdbc.core.jdbc.core.datasource.MasterSlaveDataSource;

import java.net.http.HttpResponse;
import java.util.List;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

class SkeletonStartTest extends SkeletonTestSupport {

    /**
     * The generic message expected whenever an unexpected server error is turned into a response;
     * it is compared exactly, so it must match the service's text character for character.
     */
    private static final String SERV_ERROR_MSG = "存在异常提示，请排查是否网络原因，如问题未解决请联系管理员或者咨询实施人员！";

    @Autowired
    private DataSource dataSource;

    @Autowired
    private ICommonQueryService commonQueryService;

    @Autowired
    private ThreadPoolTaskExecutor executorIO;

    @Autowired
    private IMdApi mdApi;

    @Autowired
    private IMdAttributeApi mdAttributeApi;

    @Autowired
    private IMdClassApi mdClassApi;

    @Autowired
    private IAttachmentApi attachmentApi;

    @Autowired
    private IKeyGeneratorApi keyGeneratorApi;

    @Test
    void theServiceStartsAndAnswersAHandler() {
        // Reads column metadata of md_class from the database named test; code 0 in the body marks
        // success.
        JSONObject fields = get("commonFields/queryFieldsByTableName?tableName=md_class&databaseName=test");
        assertThat(fields.getInteger("code")).isZero();
        assertThat(fields.getJSONArray("data").toJavaList(JSONObject.class)).extracting(f -> f.getString("columnName"))
                .contains("id", "entity_name", "table_name");

        // The master-slave type shows the sharding data source was wired in, and the proxy check
        // shows aspects apply to the query service.
        assertThat(dataSource).isInstanceOf(MasterSlaveDataSource.class);
        assertThat(AopUtils.isAopProxy(commonQueryService)).isTrue();
        // Matches the default in ThreadPoolProperties, so changing that default or overriding it
        // in configuration fails here.
        assertThat(executorIO.getThreadNamePrefix()).isEqualTo("executorIO-");
    }

    @Test
    void errorsAnswerTheirCommonResponse() {
        // billId is left out, so parameter validation answers 400 with the missing name in data.
        JSONObject missing = get("commonstate/updateQuoteData?billTypeCode=x");
        assertThat(missing.getInteger("code")).isEqualTo(400);
        assertThat(missing.getString("msg")).isEqualTo("参数验证错误");
        assertThat(missing.getString("data")).contains("billId");

        // A body that is not JSON is expected to give the generic error code and message, not a
        // 400.
        JSONObject invalidBody = post("commonstate/updateBillState", "{not json");
        assertThat(invalidBody.getInteger("code")).isEqualTo(CommonResponse.ERROR_CODE);
        assertThat(invalidBody.getString("msg")).isEqualTo(SERV_ERROR_MSG);

        // The probe handler's exception overrides its code with the parameter-error value; the
        // response is expected to carry 400 and the exception's message.
        JSONObject known = get("test/businessError");
        assertThat(known.getInteger("code")).isEqualTo(400);
        assertThat(known.getString("msg")).isEqualTo("单据已关闭");

        // A statement other than a select is expected to be refused before reaching the database,
        // with a message beginning with a fixed prefix.
        JSONObject noCode = post("commonFields/queryDataList", "drop table md_class");
        assertThat(noCode.getInteger("code")).isEqualTo(CommonResponse.ERROR_CODE);
        assertThat(noCode.getString("msg")).startsWith("执行sql中不允许含有");

        // A permitted select on a missing table fails in the database and falls back to the
        // generic message.
        JSONObject other = post("commonFields/queryDataList", "select * from no_such_table");
        assertThat(other.getString("msg")).isEqualTo(SERV_ERROR_MSG);
    }

    @Test
    void crossOriginHeadersOnlyForTheAllowedOrigin() throws Exception {
        // Cuts the trailing slash from the peer URL, which gives exactly the origin the filter
        // allows, because base-host points at PEER.
        String allowed = peerUrl().substring(0, peerUrl().length() - 1);
        HttpResponse<String> fromBase = send("POST", "commonQuery/extFieldsModeOpen", "{}", "Origin", allowed);
        assertThat(fromBase.headers().firstValue("Access-Control-Allow-Origin")).contains(allowed);

        // A foreign origin gets no CORS headers, but its request still runs and answers 200.
        HttpResponse<String> fromOther = send("POST", "commonQuery/extFieldsModeOpen", "{}", "Origin", "http://other.test");
        assertThat(fromOther.headers().firstValue("Access-Control-Allow-Origin")).isEmpty();
        assertThat(fromOther.statusCode()).isEqualTo(200);

        // A preflight from the allowed origin stops in the filter: status 200, empty body and the
        // requested header echoed as allowed.
        HttpResponse<String> preflight = send("OPTIONS", "commonQuery/extFieldsModeOpen", null, "Origin", allowed,
                "Access-Control-Request-Headers", "http-security-key");
        assertThat(preflight.statusCode()).isEqualTo(200);
        assertThat(preflight.body()).isEmpty();
        assertThat(preflight.headers().firstValue("Access-Control-Allow-Headers")).contains("http-security-key");

        // The filter is also run directly, outside the server, to check dev mode without
        // restarting the context.
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/x");
        request.addHeader("Origin", "http://other.test");
        MockHttpServletResponse response = new MockHttpServletResponse();
        MockFilterChain chain = new MockFilterChain();
        // With dev mode on, any origin is echoed, and the same request object is handed to the
        // chain.
        new AccessControlFilter("true", peerUrl()).doFilter(request, response, chain);
        assertThat(response.getHeader("Access-Control-Allow-Origin")).isEqualTo("http://other.test");
        assertThat(chain.getRequest()).isSameAs(request);
    }

    @Test
    void theStandInsAnswerFromTheirTables() {
        // Rows with these fixed ids are removed first, so the inserts below don't collide when the
        // tests rerun against the same database.
        jdbcTemplate.update("delete from md_class where id in (9001, 9002)");
        jdbcTemplate.update("delete from md_attribute where class_id = 9001");
        jdbcTemplate.update("delete from attachment where id in (9101, 9102)");
        // Class 9002 names 9001 as its parent, which findAllByParentEntityId is later expected to
        // return.
        jdbcTemplate.update("insert into md_class values (9001, null, 'DemoEntity', 'Demo', 'demo', 'demo'), (9002, 9001, 'DemoItemEntity', 'Items', 'demo_item', 'items')");
        jdbcTemplate.update("insert into md_attribute (class_id, attribute_name, column_name, display_name, data_type, refer_code, foreign_key_flag)"
                + " values (9001, 'name', 'name', 'Name', 'string', null, 0), (9001, 'ownerId', 'owner_id', 'Owner', 'long', 'user', 0)");
        // Attachment 9101 starts with no source while 9102 already has source 1; only 9101 is
        // linked to source 77 below.
        jdbcTemplate.update("insert into attachment (id, source_id, bill_type_code, source_type, file_name, create_user_code, create_user_name)"
                + " values (9101, null, 'demo', 'main', 'a.pdf', 'u1', 'User One'), (9102, 1, 'demo', 'main', 'b.png', 'u1', 'User One')");

        assertThat(mdApi.queryMetadataById(9001L).getData().getEntityName()).isEqualTo("DemoEntity");
        // An unknown id is expected to yield an unsuccessful response rather than an exception.
        assertThat(mdApi.queryMetadataById(-1L).isSuccess()).isFalse();
        // Both attributes come back in insertion order with their refer codes, null for the first
        // one.
        assertThat(mdAttributeApi.queryMainAttributeList(9001L).getData()).extracting("columnName", "referCode")
                .containsExactly(org.assertj.core.groups.Tuple.tuple("name", null), org.assertj.core.groups.Tuple.tuple("owner_id", "user"));
        assertThat(mdAttributeApi.queryMainAttributeList(-1L).isSuccess()).isFalse();
        assertThat(mdClassApi.findAllByParentEntityId(9001L).getData()).extracting("tableName").containsExactly("demo_item");

        // Linking 9101 to source 77 makes it the only file found for that source and bill type;
        // another bill type finds none.
        attachmentApi.updateAttachRef(77L, List.of(9101L));
        assertThat(attachmentApi.queryListBySourceId(77L, "demo", "main", null).getData()).extracting("fileName").containsExactly("a.pdf");
        assertThat(attachmentApi.queryListBySourceId(77L, "other", null, null).getData()).isEmpty();

        // Two successive keys must differ.
        Long first = keyGeneratorApi.generateKey();
        assertThat(keyGeneratorApi.generateKey()).isNotEqualTo(first);
    }
}
