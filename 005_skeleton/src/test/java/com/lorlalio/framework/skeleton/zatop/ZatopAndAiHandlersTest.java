/*
 * Tests the bill-detail and before-save handlers on data rebuilt by bill() before each test. Bill
 * 1 has owner 7, whose name is resolved through the refer zatopUser. Its items include one marked
 * deleted and one belonging to bill 2. Metadata class 9302 is a child of 9301, and attachment 9401
 * is linked to bill 1. The detail test checks fields, child lists and attachments, plus the extra
 * field added by ZatopDemoZatop. The before-save test checks dispatch to ZatopDemoAiService and
 * that metadata is served from the cache under common-md:<id>.
 */
package com.lorlalio.framework.skeleton.zatop;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorlalio.foundation.metadata.vo.MdReferVO;
import com.lorlalio.framework.cache.redis.CacheManager;
import com.lorlalio.framework.skeleton.SkeletonTestSupport;

import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * commonZatop/queryZatopBillDetail and common/ai/beforeSave on a bill with items, a refer and an
 * attachment, through the metadata and attachment stand-ins.
 */
class ZatopAndAiHandlersTest extends SkeletonTestSupport {

    @Autowired
    private CacheManager cacheManager;

    @Autowired
    private RedisTemplate<String, Object> redisTemplate;

    @BeforeEach
    void bill() {
        // The second argument is appended after the columns billTable supplies; the inserts below
        // rely on those including id and dr.
        billTable("zatop_bill", ", name varchar(50), sign_date date, owner_id bigint");
        billTable("zatop_item", ", item_name varchar(50), bill_id bigint");
        jdbcTemplate.execute("drop table if exists zatop_user");
        jdbcTemplate.execute("create table zatop_user (id bigint primary key, user_name varchar(50))");
        jdbcTemplate.update("insert into zatop_user values (7, 'Alice')");
        jdbcTemplate.update("insert into zatop_bill (id, dr, name, sign_date, owner_id) values (1, 0, 'contract', '2026-12-01', 7)");
        // Only items 11 and 12 should be listed for bill 1: item 13 has dr=1 and item 14 belongs
        // to bill 2.
        jdbcTemplate.update("insert into zatop_item (id, dr, item_name, bill_id) values (11, 0, 'a', 1), (12, 0, 'b', 1), (13, 1, 'gone', 1), (14, 0, 'c', 2)");
        // Rows with fixed ids are removed first so that reruns do not hit duplicate keys.
        jdbcTemplate.update("delete from md_class where id in (9301, 9302)");
        jdbcTemplate.update("delete from md_attribute where class_id in (9301, 9302)");
        jdbcTemplate.update("delete from md_refer where ref_code = 'zatopUser'");
        jdbcTemplate.update("delete from attachment where id = 9401");
        // The second row has parent_id 9301, so it becomes a child list of the bill; the test
        // expects its last value, items, as the listId.
        jdbcTemplate.update("insert into md_class values (9301, null, 'ZatopDemoEntity', 'Demo', 'zatop_bill', 'demo'),"
                + " (9302, 9301, 'ZatopItemEntity', 'Items', 'zatop_item', 'items')");
        // ownerId carries the refer code that maps 7 to Alice, and billId has foreign_key_flag 1,
        // which ties item rows to their bill.
        jdbcTemplate.update("insert into md_attribute (class_id, attribute_name, column_name, display_name, data_type, refer_code, foreign_key_flag) values"
                + " (9301, 'billName', 'name', 'Name', 'string', null, 0), (9301, 'signDate', 'sign_date', 'Signed', 'date', null, 0),"
                + " (9301, 'ownerId', 'owner_id', 'Owner', 'long', 'zatopUser', 0),"
                + " (9302, 'itemName', 'item_name', 'Item', 'string', null, 0), (9302, 'billId', 'bill_id', 'Bill', 'long', null, 1)");
        jdbcTemplate.update("insert into md_refer values ('zatopUser', 'test', 'zatop_user', 'id, user_name as name')");
        // Source 1, bill type zatop and source type main match the query in the detail test, so
        // this attachment is returned.
        jdbcTemplate.update("insert into attachment values (9401, 1, 'zatop', 'main', 'contract.pdf', 'u1', 'User One', null)");
    }

    /**
     * Maps each field's id to its value; a duplicate id makes Collectors.toMap throw
     * IllegalStateException.
     */
    private static Map<String, Object> values(JSONArray fields) {
        return fields.toJavaList(JSONObject.class).stream().collect(Collectors.toMap(f -> f.getString("id"), f -> f.get("value")));
    }

    @Test
    void zatopDetailHasFieldsListsAndAttachments() {
        JSONObject detail = post("commonZatop/queryZatopBillDetail", "{\"billId\":\"1\",\"tableName\":\"zatop_bill\",\"metadataId\":9301,"
                + "\"databaseName\":\"test\",\"billTypeCode\":\"zatop\",\"sourceType\":\"main\"}").getJSONObject("data");

        // The extra entry "bill 1" is what ZatopDemoZatop adds, and Alice comes from resolving
        // owner 7 through the refer.
        assertThat(values(detail.getJSONArray("fields"))).containsEntry("billName", "contract").containsEntry("signDate", "2026-12-01")
                .containsEntry("ownerId", "Alice").containsEntry("extra", "bill 1");
        JSONObject items = detail.getJSONArray("lists").getJSONObject(0);
        assertThat(items.getString("listId")).isEqualTo("items");
        assertThat(items.getJSONArray("items").toJavaList(JSONArray.class)).extracting(item -> values(item).get("itemName"))
                .containsExactlyInAnyOrder("a", "b");
        JSONObject attachment = detail.getJSONArray("attachments").getJSONObject(0);
        // The file type is expected to come from the extension of contract.pdf.
        assertThat(attachment.getString("fileType")).isEqualTo("pdf");
        assertThat(attachment.getString("fileUrl")).isEqualTo(peerUrl() + "ejc-file-web/attachment/filePreview?fileId=9401");
        assertThat(attachment.getString("uploadUserName")).isEqualTo("User One");

        JSONObject plain = post("commonZatop/queryZatopBillDetail", "{\"billId\":\"11\",\"tableName\":\"zatop_item\",\"metadataId\":9302}")
                .getJSONObject("data");
        // The item class has no business bean adding fields, so no extra entry is expected.
        assertThat(values(plain.getJSONArray("fields"))).containsEntry("itemName", "a").doesNotContainKey("extra");
        // A request without billId is answered with the message asserted here.
        assertThat(post("commonZatop/queryZatopBillDetail", "{\"tableName\":\"zatop_bill\"}").getString("msg")).isEqualTo("单据ID不能为空");
    }

    @Test
    void beforeSaveGoesToTheEntitysAiServiceAndCachesTheMetadata() {
        // Clearing the key makes the first call read md_class and then cache the result.
        redisTemplate.delete("common-md:9301");

        JSONObject checked = post("common/ai/beforeSave", "{\"metadataId\":9301,\"billData\":{\"name\":\"x\"}}");
        assertThat(checked.getString("msg")).isEqualTo("checked: x");
        assertThat(((MdReferVO) cacheManager.get("common-md:9301")).getEntityName()).isEqualTo("ZatopDemoEntity");

        // The name changes only in the table; the next call still reaches ZatopDemoAiService,
        // which proves the cached metadata was used.
        jdbcTemplate.update("update md_class set entity_name = 'OtherEntity' where id = 9301");
        assertThat(post("common/ai/beforeSave", "{\"metadataId\":9301,\"billData\":{\"name\":\"y\"}}").getString("msg")).isEqualTo("checked: y");

        // A cached entity name with no matching AI bean lets the bill through: code 0 and billData
        // echoed back as data.
        MdReferVO plain = new MdReferVO();
        plain.setEntityName("PlainEntity");
        cacheManager.setex("common-md:9302", plain, 60);
        JSONObject passed = post("common/ai/beforeSave", "{\"metadataId\":9302,\"billData\":{\"name\":\"z\"}}");
        assertThat(passed.getInteger("code")).isZero();
        assertThat(passed.getJSONObject("data").getString("name")).isEqualTo("z");

        // An id with no md_class row gives the error asserted here.
        assertThat(post("common/ai/beforeSave", "{\"metadataId\":-5,\"billData\":{}}").getString("msg")).isEqualTo("未正常配置！");
    }
}
