/*
 * Drives the save step that follows social-insurance calculation, through Example.run and
 * BatchSocialCalDataSaveConsumer on seeds/social-save.json. It checks saved calc persons, failure
 * details, generation record 3001, task 2001, lock and mutex rows, cached progress, and calls of
 * the after-save extension point. setUp empties the store and cache, registers null for that point
 * and reloads the seed. Tests change the first row of an entity, or a cache entry, in the seed
 * before running.
 */
package kd.sit.sitcs.business.sinsur.save;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.dlock.LockHeldElsewhere;
import kd.bos.entity.cache.AppCache;
import kd.bos.example.Example;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.sdk.sit.sitcs.business.extpoint.sinsurcal.ISocialCalDataSave;
import kd.sit.sitbp.common.entity.social.CalTaskProgressInfoDTO;
import kd.sit.sitbp.common.enums.SInsuranceInfoEnum;
import kd.sit.sitcs.business.mq.BatchSocialCalDataSaveConsumer;

class SocialCalDataSaveTest {

    /**
     * Key of the after-save extension. setUp registers null under it so a handler from an earlier
     * test is not called.
     */
    private static final String AFTER_POINT = "kd.sdk.sit.sitcs.business.extpoint.sinsurcal.ISocialCalDataSave#afterSocialCalDataSave";

    private Map<String, Object> seed;

    @BeforeEach
    @SuppressWarnings("unchecked")
    void setUp() throws Exception {
        Store.clear();
        AppCache.clearAll();
        HRPlugInProxyFactory.register(AFTER_POINT, null);
        seed = new ObjectMapper().readValue(new File("seeds/social-save.json"), Map.class);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> row(String entity) {
        // Returns the first row of the entity's list in the seed. An absent entity throws
        // NullPointerException.
        return ((List<Map<String, Object>>) ((Map<String, Object>) seed.get("store")).get(entity)).get(0);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> message() {
        // A copy of args without its details, so the seed itself stays whole when the message is
        // built.
        Map<String, Object> msg = new HashMap<>((Map<String, Object>) seed.get("args"));
        msg.remove("details");
        return msg;
    }

    private static Map<Long, DynamicObject> calPersonsByEmployee() {
        // toMap throws on a repeated employee, so this also checks one calc person per employee.
        return Store.rows("hcsi_calperson").stream().collect(Collectors.toMap(dy -> dy.getLong("employee"), dy -> dy));
    }

    /**
     * One batch that finishes the record. Four calc persons are saved although one file fails, and
     * record 3001 gets 3 successes, 1 failure, status 1 and an end time. Task 2001 gains items 501
     * to 503, and only task 2002's locks remain. The mutex is freed, the hook runs once for task
     * 2001, progress reaches status 2, and key K1 leaves the cache.
     */
    @Test
    void savesCachedBatchAndCompletesRecord() throws Exception {
        List<Long> afterTasks = new ArrayList<>();
        HRPlugInProxyFactory.register(AFTER_POINT, (ISocialCalDataSave) event -> afterTasks.add(event.getTaskId()));

        Example.run("social-save", seed);

        Map<Long, DynamicObject> persons = calPersonsByEmployee();
        assertEquals(4, persons.size());
        assertEquals(2, persons.get(1001L).getDynamicObjectCollection("entryentity").size());
        assertEquals(List.of(true, false, true, false), List.of(persons.get(1001L).getBoolean("isadjust"),
                persons.get(1002L).getBoolean("isadjust"), persons.get(1003L).getBoolean("isadjust"), persons.get(1004L).getBoolean("isadjust")));
        List<DynamicObject> fails = Store.rows("hcsi_sinsurgendetail");
        assertEquals(1, fails.size());
        assertEquals("未匹配到社保标准", fails.get(0).getString("failreason"));
        DynamicObject record = Store.find("hcsi_sinsurgenrecord", 3001L);
        assertEquals(List.of(3, 1, "1"), List.of(record.getInt("successcount"), record.getInt("failcount"), record.getString("genstatus")));
        assertNotNull(record.getDate("endtime"));
        Set<Long> items = Store.find("hcsi_sinsurtask", 2001L).getDynamicObjectCollection("mulinsuranceitem").stream()
                .map(dy -> dy.getLong("fbasedataid_id")).collect(Collectors.toSet());
        assertEquals(Set.of(501L, 502L, 503L), items);
        assertEquals(List.of(2002L), Store.rows("hcsi_calpersonlock").stream().map(dy -> dy.getLong("sinsurtask")).collect(Collectors.toList()));
        assertEquals(0, Store.rows("sitbp_mutex").size());
        assertEquals(List.of(2001L), afterTasks);
        assertEquals(2, AppCache.get("R1").get("CalTaskProgress_R1", CalTaskProgressInfoDTO.class).getStatus());
        assertEquals(null, AppCache.get("R1").get("K1", String.class));
    }

    /**
     * With 8 files expected, this batch does not finish the record. Status stays 0 with no end
     * time, the mutex row stays, and the hook is not called. Replaying the same message through
     * the consumer must add no rows and must leave the counts at 3 and 1.
     */
    @Test
    @SuppressWarnings("unchecked")
    void unfinishedRecordKeepsMutexAndRepeatedKeyChangesNothing() throws Exception {
        List<Long> afterTasks = new ArrayList<>();
        HRPlugInProxyFactory.register(AFTER_POINT, (ISocialCalDataSave) event -> afterTasks.add(event.getTaskId()));
        row("hcsi_sinsurgenrecord").put("filecount", 8);
        ((Map<String, Map<String, Map<String, Object>>>) seed.get("cache")).get("R1").get("CalTaskProgress_R1").put("total", 8);

        Example.run("social-save", seed);
        BatchSocialCalDataSaveConsumer.consume(message());

        assertEquals(4, Store.rows("hcsi_calperson").size());
        assertEquals(1, Store.rows("hcsi_sinsurgendetail").size());
        DynamicObject record = Store.find("hcsi_sinsurgenrecord", 3001L);
        assertEquals(List.of(3, 1, "0"), List.of(record.getInt("successcount"), record.getInt("failcount"), record.getString("genstatus")));
        assertEquals(null, record.getDate("endtime"));
        assertEquals(1, Store.rows("sitbp_mutex").size());
        assertTrue(afterTasks.isEmpty());
        CalTaskProgressInfoDTO progress = AppCache.get("R1").get("CalTaskProgress_R1", CalTaskProgressInfoDTO.class);
        assertEquals(List.of(3, 1, 0), List.of(progress.getSuccess(), progress.getFail(), progress.getStatus()));
    }

    @Test
    void batchWaitsForTheRecordLockHeldByAnotherBatch() throws Exception {
        // Another thread holds the record lock for 6000 ms. The save waits and still finishes the
        // record.
        Thread release = LockHeldElsewhere.hold("_updateSocialDetailProcess_R1", 6000L);
        Example.run("social-save", seed);
        release.join();

        DynamicObject record = Store.find("hcsi_sinsurgenrecord", 3001L);
        assertEquals(List.of(3, 1, "1"), List.of(record.getInt("successcount"), record.getInt("failcount"), record.getString("genstatus")));
        assertEquals(0, Store.rows("sitbp_mutex").size());
        assertEquals(2, AppCache.get("R1").get("CalTaskProgress_R1", CalTaskProgressInfoDTO.class).getStatus());
    }

    @Test
    void rowsOutsideTheDataRuleAreDeletedAsFailures() throws Exception {
        // The rule admits employees other than 1003, so 1003's row is removed and reported with
        // the no-data-right message. 1004 still fails on the standard, which gives 2 successes and
        // 2 failures, and the task counts the 3 remaining rows.
        row("sitbp_datarule").putAll(Map.of("prop", "employee", "op", "!=", "value", 1003));

        Example.run("social-save", seed);

        assertEquals(Set.of(1001L, 1002L, 1004L), calPersonsByEmployee().keySet());
        Map<Long, String> reasons = Store.rows("hcsi_sinsurgendetail").stream()
                .collect(Collectors.toMap(dy -> dy.getLong("employee"), dy -> dy.getString("failreason")));
        assertEquals(SInsuranceInfoEnum.COMMON_DATA_NOT_HAS_DATA_RIGHT.getInfo("计算", "社保计算人员",
                SInsuranceInfoEnum.COMMON_PERMISSION_MODIFY.getErrInfo()), reasons.get(1003L));
        assertEquals("未匹配到社保标准", reasons.get(1004L));
        DynamicObject record = Store.find("hcsi_sinsurgenrecord", 3001L);
        assertEquals(List.of(2, 2), List.of(record.getInt("successcount"), record.getInt("failcount")));
        assertEquals(3, Store.find("hcsi_sinsurtask", 2001L).getInt("personcount"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void userWithoutDataRuleLosesTheWholeBatchExceptOnRecalculation() throws Exception {
        // Moving the rule to user 8 leaves the running user without one, so all four rows fail.
        row("sitbp_datarule").put("user", 8);
        Example.run("social-save", seed);
        assertEquals(0, Store.rows("hcsi_calperson").size());
        assertEquals(4, Store.find("hcsi_sinsurgenrecord", 3001L).getInt("failcount"));

        // Resets the store, cache and seed before the recalculation run.
        setUp();
        row("sitbp_datarule").put("user", 8);
        ((Map<String, Map<String, Object>>) seed.get("cache")).get("R1").put("opKey", "donothing_calpersonrecal");
        Example.run("social-save", seed);
        assertEquals(4, Store.rows("hcsi_calperson").size());
        assertEquals(1, Store.find("hcsi_sinsurgenrecord", 3001L).getInt("failcount"));
    }
}
