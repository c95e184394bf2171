/*
 * Exercises the commonstate HTTP handlers and CommonUpdateBillStateService against a bill table,
 * state_bill, and a referring table, state_ref, whose bill_ref column holds bill ids. Each test
 * starts from the rows that bills() seeds: live and dr = 1 rows across tenants 1 and 2, plus
 * metadata class 9201, which maps state_bill columns to attribute names. Requests go through post
 * and get from SkeletonTestSupport. Direct service calls take the tenant from InvocationInfoProxy,
 * and noTenant() clears it after each test so a tenant set in one test cannot reach the next.
 */
package com.lorlalio.framework.skeleton.billState;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSONObject;
import com.lorlalio.framework.core.context.InvocationInfoProxy;
import com.lorlalio.framework.skeleton.SkeletonTestSupport;
import com.lorlalio.framework.skeleton.billState.param.QueryBillDetailParam;
import com.lorlalio.framework.skeleton.billState.param.QueryQuoteParam;
import com.lorlalio.framework.skeleton.billState.param.UpdateBillStateParam;
import com.lorlalio.framework.skeleton.billState.service.CommonUpdateBillStateService;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The commonstate handlers on a bill table (state_bill) and a table that refers to it (state_ref).
 */
class CommonStateHandlersTest extends SkeletonTestSupport {

    @Autowired
    private CommonUpdateBillStateService service;

    @BeforeEach
    void bills() {
        // The suffix starts with a comma because it continues the column list that billTable
        // builds; the inserts below show that list holds id, tenant_id, bill_state, dr and
        // sync_es_flag.
        billTable("state_bill", ", name varchar(50)");
        billTable("state_ref", ", bill_ref bigint");
        // Bill 2 is deleted (dr = 1) and bill 3 belongs to tenant 2, so the dr and tenant filters
        // each change the counts checked later.
        jdbcTemplate.update("insert into state_bill (id, tenant_id, bill_state, dr, sync_es_flag, name) values"
                + " (1, 1, 0, 0, 1, 'first'), (2, 1, 0, 1, 1, 'deleted'), (3, 2, 0, 0, 1, 'other tenant')");
        // Rows 10 to 13 refer to bill 1, but only 10 and 11 are live rows of tenant 1; row 14
        // refers to bill 3.
        jdbcTemplate.update("insert into state_ref (id, tenant_id, dr, bill_ref) values"
                + " (10, 1, 0, 1), (11, 1, 0, 1), (12, 1, 1, 1), (13, 2, 0, 1), (14, 1, 0, 3)");
        // The metadata tables outlive each test, so the rows for class 9201 are removed before
        // they are inserted again, keeping their ids unique on every run.
        jdbcTemplate.update("delete from md_class where id = 9201");
        jdbcTemplate.update("delete from md_attribute where class_id = 9201");
        jdbcTemplate.update("insert into md_class (id, entity_name, table_name) values (9201, 'StateBillEntity', 'state_bill')");
        // The ghost attribute maps to a column that state_bill does not have, and queryBillDetail
        // must leave it out.
        jdbcTemplate.update("insert into md_attribute (class_id, attribute_name, column_name, data_type) values"
                + " (9201, 'billName', 'name', 'string'), (9201, 'billState', 'bill_state', 'int'), (9201, 'ghost', 'no_column', 'string')");
    }

    @AfterEach
    void noTenant() {
        InvocationInfoProxy.reset();
    }

    private Integer state(long id) {
        return jdbcTemplate.queryForObject("select bill_state from state_bill where id = ?", Integer.class, id);
    }

    @Test
    void updateBillStateSetsTheState() {
        JSONObject answer = post("commonstate/updateBillState", "{\"billId\":1,\"tableName\":\"state_bill\",\"billState\":3}");
        assertThat(answer.getInteger("code")).isZero();
        assertThat(state(1)).isEqualTo(3);

        // Bill 99 was never seeded, so the update finds no row and answers with the not-found
        // message instead of a zero code.
        assertThat(post("commonstate/updateBillState", "{\"billId\":99,\"tableName\":\"state_bill\",\"billState\":3}")
                .getString("msg")).isEqualTo("单据不存在");
    }

    @Test
    void queryBillDetailNamesTheColumnsByTheirAttributes() {
        // Ids travel as strings here, unlike the numeric billId of updateBillState.
        JSONObject detail = post("commonstate/queryBillDetail", "{\"billId\":\"1\",\"tableName\":\"state_bill\",\"metadataId\":\"9201\"}")
                .getJSONObject("data");
        assertThat(detail.getString("billName")).isEqualTo("first");
        assertThat(detail.getInteger("billState")).isZero();
        // Columns come back only under their attribute names: name appears as billName, and ghost
        // has no column to read.
        assertThat(detail).doesNotContainKeys("name", "ghost");
    }

    @Test
    void countsAndQuotesTakeLiveRowsOfTheTenant() {
        // With no tenant set, the count covers the live rows of every tenant: bills 1 and 3 give
        // 2, and bill 2 is skipped as deleted.
        assertThat(post("commonstate/queryBillCount", "{\"tableName\":\"state_bill\"}").getLong("data")).isEqualTo(2);
        // The quote count for bill 1 is rows 10, 11 and 13, the live rows whose bill_ref is 1; row
        // 12 is deleted.
        assertThat(post("commonstate/queryQuoteById", "{\"billId\":\"1\",\"tableName\":\"state_ref\",\"column\":\"bill_ref\"}")
                .getString("data")).isEqualTo("3");
        JSONObject batch = post("commonstate/queryQuoteBatch", "{\"billIds\":[\"1\",\"3\",\"4\"],\"tableName\":\"state_ref\",\"column\":\"bill_ref\"}")
                .getJSONObject("data");
        // Each requested id gets its own count: 1 gives 3, 3 gives 1 from row 14, and 4, with no
        // referring rows, still appears with 0.
        assertThat(batch).containsEntry("1", "3").containsEntry("3", "1").containsEntry("4", "0");

        // Once a tenant is set, the service keeps to it: the count drops to bill 1 alone and the
        // quote count to rows 10 and 11.
        InvocationInfoProxy.setTenantid(1L);
        QueryBillDetailParam count = new QueryBillDetailParam();
        count.setTableName("state_bill");
        assertThat(service.queryBillCount(count)).isEqualTo(1);
        QueryQuoteParam quote = new QueryQuoteParam();
        quote.setBillId("1");
        quote.setBillIds(List.of("1"));
        quote.setTableName("state_ref");
        quote.setColumn("bill_ref");
        assertThat(service.queryQuoteById(quote)).isEqualTo("2");
        assertThat(service.queryQuoteBatch(quote)).containsEntry("1", "2");
        InvocationInfoProxy.setTenantid(2L);
        // Bill 1 belongs to tenant 1, so an update under tenant 2 finds no row and reports
        // failure.
        assertThat(service.updateBillState(updateOf(1L)).isSuccess()).isFalse();
    }

    private static UpdateBillStateParam updateOf(Long billId) {
        UpdateBillStateParam param = new UpdateBillStateParam();
        param.setBillId(billId);
        param.setTableName("state_bill");
        param.setBillState(4);
        return param;
    }

    @Test
    void quoteUpdatesChangeTheNamedColumnOfTheBill() {
        // Only row 10 is named by billId, so row 11, which holds the same bill_ref, keeps its old
        // value.
        assertThat(post("commonstate/doUpdateQuoteData",
                "{\"tableName\":\"state_ref\",\"column\":\"bill_ref\",\"columnValue\":\"3\",\"billId\":10}").getInteger("code")).isZero();
        assertThat(jdbcTemplate.queryForObject("select bill_ref from state_ref where id = 10", Long.class)).isEqualTo(3);
        assertThat(jdbcTemplate.queryForObject("select bill_ref from state_ref where id = 11", Long.class)).isEqualTo(1);

        assertThat(get("commonstate/updateQuoteData?billId=1&billTypeCode=state_bill").getInteger("code")).isZero();
        // The GET clears sync_es_flag for bill 1 only; bills 2 and 3 keep 1.
        assertThat(jdbcTemplate.queryForList("select sync_es_flag from state_bill order by id", Integer.class)).containsExactly(0, 1, 1);
    }

    @Test
    void missingFieldsAnswerTheControllersMessages() {
        // Each request drops one required field and checks the message the controller answers for
        // that field.
        assertThat(post("commonstate/updateBillState", "{\"tableName\":\"state_bill\",\"billState\":3}").getString("msg")).isEqualTo("单据id不能为空");
        assertThat(post("commonstate/updateBillState", "{\"billId\":1,\"billState\":3}").getString("msg")).isEqualTo("业务表名称不能为空");
        assertThat(post("commonstate/updateBillState", "{\"billId\":1,\"tableName\":\"state_bill\"}").getString("msg")).isEqualTo("单据状态不能为空");
        assertThat(post("commonstate/queryBillDetail", "{\"tableName\":\"state_bill\",\"metadataId\":\"1\"}").getString("msg")).isEqualTo("单据ID不能为空");
        assertThat(post("commonstate/queryBillDetail", "{\"billId\":\"1\",\"tableName\":\"state_bill\"}").getString("msg")).isEqualTo("单据元数据ID不能为空");
        assertThat(post("commonstate/queryBillCount", "{}").getString("msg")).isEqualTo("业务表名称不能为空");
        assertThat(post("commonstate/queryQuoteById", "{\"billId\":\"1\",\"tableName\":\"state_ref\"}").getString("msg")).isEqualTo("列名不能为空");
        // An empty billIds list gets the same message as a missing bill id in queryBillDetail.
        assertThat(post("commonstate/queryQuoteBatch", "{\"billIds\":[],\"tableName\":\"state_ref\",\"column\":\"bill_ref\"}").getString("msg")).isEqualTo("单据ID不能为空");
        assertThat(post("commonstate/doUpdateQuoteData", "{\"tableName\":\"state_ref\",\"column\":\"bill_ref\"}").getString("msg")).isEqualTo("列值不能为空");
        assertThat(post("commonstate/doUpdateQuoteData", "{\"column\":\"bill_ref\",\"columnValue\":\"1\"}").getString("msg")).isEqualTo("业务表名称不能为空");
    }

    @Test
    void namesMustBePlainAndKnown() {
        // A table name that carries more than an identifier is refused with the illegal-name
        // message.
        assertThat(post("commonstate/queryBillCount", "{\"tableName\":\"state_bill where 1=1; drop table state_ref\"}")
                .getString("msg")).startsWith("非法的表名或列名");
        assertThat(post("commonstate/queryQuoteById", "{\"billId\":\"1\",\"tableName\":\"state_ref\",\"column\":\"bill_ref = bill_ref or 1\"}")
                .getString("msg")).startsWith("非法的表名或列名");
        // Plain names that match no table or column still fail, with a non-zero code rather than
        // the illegal-name message.
        assertThat(post("commonstate/queryBillCount", "{\"tableName\":\"no_such_bill\"}").getInteger("code")).isNotZero();
        assertThat(post("commonstate/queryQuoteById", "{\"billId\":\"1\",\"tableName\":\"state_ref\",\"column\":\"no_column\"}")
                .getInteger("code")).isNotZero();
        // The row count is still 5, which shows that none of the refused requests changed
        // state_ref.
        assertThat(jdbcTemplate.queryForObject("select count(*) from state_ref", Integer.class)).isEqualTo(5);
    }
}
