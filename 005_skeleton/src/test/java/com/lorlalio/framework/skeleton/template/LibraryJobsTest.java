/*
 * Exercises framework parts wired into the running test context. MetaHandler fills audit and
 * default columns when the mapper inserts or updates an entity, and DataTransferEncrypt holds
 * one-time keys in Redis and checks them against the current request header. The other tests cover
 * report SQL with named parameters, the executorIO pool, and DefaultPublisher delivering events by
 * type. Tests that set a tenant, a user or a request context rely on reset() to clear
 * InvocationInfoProxy and RequestContextHolder afterwards, so nothing carries into the next test.
 */
package com.lorlalio.framework.skeleton.template;

import static org.assertj.core.api.Assertions.assertThat;

import com.lorlalio.framework.core.context.InvocationInfoProxy;
import com.lorlalio.framework.skeleton.MetaHandler;
import com.lorlalio.framework.skeleton.SkeletonTestSupport;
import com.lorlalio.framework.skeleton.report.service.ICommonReportService;
import com.lorlalio.framework.skeleton.template.event.DefaultPublisher;
import com.lorlalio.framework.skeleton.template.event.YYJZEvent;
import com.lorlalio.framework.skeleton.util.DataTransferEncrypt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.ibatis.reflection.SystemMetaObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * MetaHandler, DataTransferEncrypt, the report query, executorIO and DefaultPublisher as the
 * running service joins them.
 */
class LibraryJobsTest extends SkeletonTestSupport {

    @Autowired
    private MetaDemoMapper metaDemoMapper;

    @Autowired
    private MetaHandler metaHandler;

    @Autowired
    private ICommonReportService reportService;

    @Autowired
    private ThreadPoolTaskExecutor executorIO;

    @Autowired
    private RedisTemplate<String, Object> redisTemplate;

    @AfterEach
    void reset() {
        InvocationInfoProxy.reset();
        RequestContextHolder.resetRequestAttributes();
    }

    /**
     * Reads the stored row keyed by column name, so the filled values are checked as the database
     * holds them.
     */
    private Map<String, Object> row(Long id) {
        return jdbcTemplate.queryForMap("select * from meta_demo where id = ?", id);
    }

    @Test
    void insertsAndUpdatesAreFilled() {
        // The table is created here rather than in a BeforeEach, since only this test uses
        // meta_demo.
        billTable("meta_demo", ", name varchar(50)");
        // Removing attachment 9501 first lets the insert succeed on every run.
        jdbcTemplate.update("delete from attachment where id = 9501");
        jdbcTemplate.update("insert into attachment (id, file_name) values (9501, 'scan.png')");
        // The fill reads this tenant and user code when the entity is inserted.
        InvocationInfoProxy.setTenantid(3L);
        InvocationInfoProxy.setUsercode("u3");

        MetaDemoEntity entity = new MetaDemoEntity();
        entity.setName("first");
        entity.setAttachIds(List.of(9501L));
        // The entity sets only name and attachIds; every other checked column is filled on insert.
        metaDemoMapper.insert(entity);
        Map<String, Object> inserted = row(entity.getId());
        // The insert took tenant 3 and user u3 from the context and defaulted bill_state, dr,
        // sync_es_flag and version.
        assertThat(inserted).containsEntry("tenant_id", 3L).containsEntry("create_user_code", "u3").containsEntry("bill_state", 0)
                .containsEntry("dr", 0).containsEntry("sync_es_flag", 0).containsEntry("version", 1);
        assertThat(inserted.get("create_time")).isNotNull();
        // Linking attachIds writes the new entity's id into source_id of each listed attachment.
        assertThat(jdbcTemplate.queryForObject("select source_id from attachment where id = 9501", Long.class)).isEqualTo(entity.getId());

        MetaDemoEntity sub = new MetaDemoEntity();
        sub.setId(77L);
        // With this user code, the fill leaves both user codes empty instead of using u3.
        sub.setCreateUserCode("subtable_operate_user");
        metaDemoMapper.insert(sub);
        assertThat(row(77L)).containsEntry("create_user_code", "").containsEntry("update_user_code", "");

        // Setting the flag to 1 first makes the reset to 0 by updateById visible.
        jdbcTemplate.update("update meta_demo set sync_es_flag = 1");
        MetaDemoEntity change = new MetaDemoEntity();
        change.setId(entity.getId());
        change.setName("changed");
        // Only id and name are set, yet update_user_code, update_time and sync_es_flag are filled
        // as well.
        metaDemoMapper.updateById(change);
        assertThat(row(entity.getId())).containsEntry("name", "changed").containsEntry("update_user_code", "u3").containsEntry("sync_es_flag", 0);
        assertThat(row(entity.getId()).get("update_time")).isNotNull();

        MetaDemoEntity child = new MetaDemoEntity();
        HashMap<String, Object> parameters = new HashMap<>();
        parameters.put("child", child);
        // updateFill also finds an entity held under the child key of a parameter map and fills it
        // as it would a direct entity.
        metaHandler.updateFill(SystemMetaObject.forObject(parameters));
        assertThat(child.getUpdateUserCode()).isEqualTo("u3");
        assertThat(child.getUpdateTime()).isNotNull();
        assertThat(child.getSyncEsFlag()).isZero();
    }

    @Test
    void aTransferKeyIsValidOnceWithinAMinuteAndOnlyWithTheHeader() throws Exception {
        DataTransferEncrypt.encrypt("transfer-key");
        // encrypt stores the key in Redis under the http-security-key: prefix, with an expiry of
        // at most a minute.
        assertThat(redisTemplate.getExpire("http-security-key:transfer-key")).isBetween(1L, 60L);
        // This thread has no request attributes yet, so there is no header to read and the check
        // fails.
        assertThat(DataTransferEncrypt.validKey()).isFalse();

        MockHttpServletRequest request = new MockHttpServletRequest();
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
        // A request without the header fails too.
        assertThat(DataTransferEncrypt.validKey()).isFalse();
        request.addHeader("http-security-key", "transfer-key");
        assertThat(DataTransferEncrypt.validKey()).isTrue();
        // The first successful check consumes the key, so the same header fails on the second
        // call.
        assertThat(DataTransferEncrypt.validKey()).isFalse();

        DataTransferEncrypt.encrypt("shared-key");
        // Eight threads present shared-key together; with eight pool threads, all the tasks can
        // run at once and be released by the latch at the same moment.
        ExecutorService requests = Executors.newFixedThreadPool(8);
        CountDownLatch start = new CountDownLatch(1);
        List<Future<Boolean>> passed = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            passed.add(requests.submit(() -> {
                MockHttpServletRequest same = new MockHttpServletRequest();
                same.addHeader("http-security-key", "shared-key");
                // Request attributes are held per thread, so each task installs its own request
                // before it waits.
                RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(same));
                start.await();
                return DataTransferEncrypt.validKey();
            }));
        }
        start.countDown();
        int passes = 0;
        for (Future<Boolean> pass : passed) {
            passes += pass.get() ? 1 : 0;
        }
        requests.shutdown();
        // The test expects exactly one of the concurrent checks to pass, so taking the key must
        // hold under contention.
        assertThat(passes).isEqualTo(1);
    }

    @Test
    void aReportRunsItsOwnSqlWithTheOtherEntriesBound() {
        jdbcTemplate.execute("drop table if exists report_demo");
        jdbcTemplate.execute("create table report_demo (id bigint, item varchar(50))");
        jdbcTemplate.update("insert into report_demo values (1, 'a'), (2, 'a'), (3, 'b')");
        // #{item} is a named parameter bound from the params map, not text pasted into the SQL.
        String sql = "select id from report_demo where item = #{item} order by id";
        Map<String, Object> params = new HashMap<>();
        params.put("item", "a");
        // The second argument changes the rows returned: "1" yields ids 1 and 2, while "2" yields
        // only id 1.
        assertThat(reportService.queryReportList(sql, "1", params)).extracting(r -> r.getLong("id")).containsExactly(1L, 2L);
        assertThat(reportService.queryReportList(sql, "2", params)).extracting(r -> r.getLong("id")).containsExactly(1L);
        // Because the value is bound, the quoted string is compared as a literal item and matches
        // nothing.
        params.put("item", "a' or '1'='1");
        assertThat(reportService.queryReportList(sql, "1", params)).isEmpty();
    }

    /**
     * These two event types let listeners be told apart by the event class they accept.
     */
    static class DemoEvent extends YYJZEvent {
        private static final long serialVersionUID = 1L;

        DemoEvent(Object source) {
            super(source);
        }
    }

    static class OtherEvent extends YYJZEvent {
        private static final long serialVersionUID = 1L;

        OtherEvent(Object source) {
            super(source);
        }
    }

    @Test
    void executorIoRunsTasksAndThePublisherDeliversEvents() throws Exception {
        // The executorIO bean has four core threads, and their names start with executorIO-.
        assertThat(executorIO.getCorePoolSize()).isEqualTo(4);
        assertThat(executorIO.submit(() -> Thread.currentThread().getName()).get(5, TimeUnit.SECONDS)).startsWith("executorIO-");

        DefaultPublisher publisher = new DefaultPublisher();
        List<String> seen = new CopyOnWriteArrayList<>();
        // a listener for another event type is skipped, and the matching one after it still hears the event
        publisher.addListener((OtherEvent event) -> seen.add("other " + event.getSource()));
        publisher.addListener((DemoEvent event) -> seen.add(event.getSource() + " on " + Thread.currentThread().getName()));
        publisher.fireEvent(new DemoEvent("direct"));
        // With no task executor set, delivery runs on the firing thread and reaches only the
        // DemoEvent listener.
        assertThat(seen).containsExactly("direct on " + Thread.currentThread().getName());

        // The test expects three tasks to finish normally, one for each registered listener; an
        // exception escaping task.run would skip countDown, so the failing listener's error has to
        // reach the error handler inside the task.
        CountDownLatch handled = new CountDownLatch(3);
        List<Throwable> errors = new CopyOnWriteArrayList<>();
        publisher.addListener((DemoEvent event) -> {
            throw new IllegalStateException("listener failed");
        });
        publisher.setTaskExecutor(task -> executorIO.execute(() -> {
            task.run();
            handled.countDown();
        }));
        // errors collects what the error handler receives, so the failing listener's message can
        // be checked.
        publisher.setErrorHandler(errors::add);
        publisher.fireEvent(new DemoEvent("async"));
        assertThat(handled.await(5, TimeUnit.SECONDS)).isTrue();
        // The DemoEvent listener now runs on an executorIO thread instead of the caller's thread.
        assertThat(seen).anyMatch(s -> s.startsWith("async on executorIO-"));
        assertThat(errors).extracting(Throwable::getMessage).containsExactly("listener failed");
    }
}
