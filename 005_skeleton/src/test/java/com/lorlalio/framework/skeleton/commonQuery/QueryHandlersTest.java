/*
 * Exercises the commonQuery and commonFields handlers on query_cost, which is seeded before each
 * test with two live rows and one deleted row. Some commonQuery handlers accept a request only
 * when an http-security-key header names a key that DataTransferEncrypt.encrypt has registered.
 * key() registers such a key and returns it for the header, and each key passes once. The
 * commonFields tests check which SQL text queryDataList refuses, that caller-supplied conditions
 * are applied as given, and that the database catalogue supplies the field metadata.
 */
package com.lorlalio.framework.skeleton.commonQuery;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSONObject;
import com.lorlalio.framework.skeleton.SkeletonTestSupport;
import com.lorlalio.framework.skeleton.util.DataTransferEncrypt;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The commonQuery and commonFields handlers on a table of costs (query_cost).
 */
class QueryHandlersTest extends SkeletonTestSupport {

    @BeforeEach
    void costs() {
        // The column comment on item is what the catalogue later reports as displayName.
        billTable("query_cost", ", item varchar(50) comment 'cost item', amount int, proportion_flag varchar(5)");
        // The live amounts are 30 and 12, which sum to 42; glass is deleted (dr = 1).
        jdbcTemplate.update("insert into query_cost (id, tenant_id, dr, item, amount, proportion_flag) values"
                + " (1, 1, 0, 'steel', 30, '0'), (2, 1, 0, 'wood', 12, '0'), (3, 1, 1, 'glass', 5, '0')");
    }

    /**
     * Calling encrypt with the name registers it as a one-time key, so the same string can then be
     * sent in the header.
     */
    private String key(String name) {
        DataTransferEncrypt.encrypt(name);
        return name;
    }

    @Test
    void queryBillInfoByPropertyNeedsAOneTimeKey() {
        String body = "{\"databaseName\":\"test\",\"tableName\":\"query_cost\",\"columns\":\"id, item\",\"parameter\":\"dr = 0 order by id\"}";
        // nanoTime makes the key differ on every run, so an earlier run cannot have used it.
        String key = key("key-" + System.nanoTime());
        JSONObject rows = post("commonQuery/queryBillInfoByProperty", body, "http-security-key", key);
        assertThat(rows.getJSONArray("data").toJavaList(JSONObject.class)).extracting(r -> r.getString("item")).containsExactly("steel", "wood");

        // The first request consumed the key, so repeating it is refused, just like sending no
        // header or a key that was never registered.
        assertThat(post("commonQuery/queryBillInfoByProperty", body, "http-security-key", key).getString("msg")).isEqualTo("您没有请求该接口的权限!");
        assertThat(post("commonQuery/queryBillInfoByProperty", body).getString("msg")).isEqualTo("您没有请求该接口的权限!");
        assertThat(post("commonQuery/queryBillInfoByProperty", body, "http-security-key", "never-made").getString("msg")).isEqualTo("您没有请求该接口的权限!");

        // Each pair is a field set to a single space and the message the handler answers for it; a
        // blank counts as missing.
        String[][] blanks = {{"databaseName", "业务数据库名称不能为空"}, {"tableName", "业务表名称不能为空"},
                {"columns", "查询字段不能为空"}, {"parameter", "查询条件不能为空"}};
        for (String[] blank : blanks) {
            JSONObject query = JSONObject.parseObject(body);
            query.put(blank[0], " ");
            // Every request takes a fresh key, because a key spent on one request would make the
            // next fail on permission rather than on the blank field.
            assertThat(post("commonQuery/queryBillInfoByProperty", query.toJSONString(), "http-security-key", key("blank-" + blank[0]))
                    .getString("msg")).isEqualTo(blank[1]);
        }
    }

    @Test
    void extFieldsModeOpenAnswersTheSetting() {
        assertThat(post("commonQuery/extFieldsModeOpen", "{}", "http-security-key", key("ext-" + System.nanoTime())).getBoolean("data")).isTrue();
        // Without the header the same call fails, so this setting is guarded by the key as well.
        assertThat(post("commonQuery/extFieldsModeOpen", "{}").getInteger("code")).isNotZero();
    }

    @Test
    void queryNumberBySqlAnswersTheNumber() {
        // The sum of the live amounts, 30 + 12, comes back as the number 42.
        assertThat(post("commonQuery/queryNumberBySql", "{\"sql\":\"select sum(amount) from query_cost where dr = 0\"}").getInteger("data")).isEqualTo(42);
        assertThat(post("commonQuery/queryNumberBySql", "{\"sql\":\" \"}").getInteger("code")).isNotZero();
        // A query whose result is text rather than a number fails instead of answering data.
        assertThat(post("commonQuery/queryNumberBySql", "{\"sql\":\"select item from query_cost where id = 1\"}").getInteger("code")).isNotZero();
    }

    @Test
    void fieldsComeFromTheCatalogue() {
        JSONObject item = get("commonFields/queryFieldsByTableName?tableName=query_cost&databaseName=test")
                .getJSONArray("data").toJavaList(JSONObject.class).stream().filter(f -> "item".equals(f.getString("columnName"))).findFirst().get();
        assertThat(item.getString("dataType")).isEqualTo("varchar");
        assertThat(item.getString("displayName")).isEqualTo("cost item");
    }

    @Test
    void queryDataListRunsASelectOnly() {
        // Only steel has an amount above 20, so one row comes back.
        assertThat(post("commonFields/queryDataList", "select item from query_cost where amount > 20").getJSONArray("data"))
                .hasSize(1);
        // Each statement holds either a second statement or a write keyword, and each is refused
        // with the keyword message.
        for (String refused : new String[] {"select 1; select 2", "DROP table query_cost", "insert into query_cost (id) values (9)",
                "update query_cost set amount = 0", "delete from query_cost"}) {
            assertThat(post("commonFields/queryDataList", refused).getString("msg")).as(refused).startsWith("执行sql中不允许含有");
        }
        // create passes the keyword check but is still refused, this time because the statement is
        // not a select.
        assertThat(post("commonFields/queryDataList", "create table query_cost (id int)").getString("msg")).isEqualTo("只允许执行select查询语句。");
        // A column whose name merely contains update is allowed, so a keyword inside an identifier
        // does not cause refusal.
        assertThat(post("commonFields/queryDataList", "select update_time from query_cost where id = 1").getJSONArray("data")).hasSize(1);
        // All three rows remain, which shows that none of the refused statements changed
        // query_cost.
        assertThat(jdbcTemplate.queryForObject("select count(*) from query_cost", Integer.class)).isEqualTo(3);
    }

    @Test
    void queryCostDatasAndProportionFlag() {
        // The condition is applied as given, so dr = 1 returns the deleted glass row; no dr filter
        // is added.
        JSONObject costs = post("commonFields/queryCostDatas", "{\"parameter\":\"item, amount\",\"tableName\":\"query_cost\",\"condition\":\"dr = 1\"}");
        assertThat(costs.getJSONArray("data").getJSONObject(0).getString("item")).isEqualTo("glass");
        assertThat(post("commonFields/queryCostDatas", "{\"tableName\":\"query_cost\",\"condition\":\"1=1\"}").getString("msg")).isEqualTo("参数不能为空");
        assertThat(post("commonFields/queryCostDatas", "{\"parameter\":\"item\",\"condition\":\"1=1\"}").getString("msg")).isEqualTo("表名不能为空");
        assertThat(post("commonFields/queryCostDatas", "{\"parameter\":\"item\",\"tableName\":\"query_cost\"}").getString("msg")).isEqualTo("条件不能为空");

        // Only row 2 is named by billId, so the flag changes there alone, as the ordered list
        // checks.
        assertThat(post("commonFields/updateProportionFlag", "{\"billId\":\"2\",\"tableName\":\"query_cost\",\"proportionFlag\":\"1\"}")
                .getInteger("code")).isZero();
        assertThat(jdbcTemplate.queryForList("select proportion_flag from query_cost order by id", String.class)).containsExactly("0", "1", "0");
        assertThat(post("commonFields/updateProportionFlag", "{\"tableName\":\"query_cost\",\"proportionFlag\":\"1\"}").getString("msg")).isEqualTo("单据Id不能为空");
        assertThat(post("commonFields/updateProportionFlag", "{\"billId\":\"2\",\"proportionFlag\":\"1\"}").getString("msg")).isEqualTo("表名不能为空");
        assertThat(post("commonFields/updateProportionFlag", "{\"billId\":\"2\",\"tableName\":\"query_cost\"}").getString("msg")).isEqualTo("分摊状态不能为空");
    }
}
