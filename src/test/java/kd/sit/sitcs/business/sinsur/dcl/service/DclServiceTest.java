/*
 * Runs a declaration batch through Example.run on seeds/dcl.json and checks what it leaves behind:
 * declaration persons, file exception rows, record 1, the progress result and cache entries. setUp
 * empties the store and app cache and reloads the seed as mutable maps. Tests edit the seed's
 * store, args and cache parts through part() and addRow() before running. Results are read back
 * from the store by file id, and helpers turn collections into id sets so that order does not
 * matter.
 */
package kd.sit.sitcs.business.sinsur.dcl.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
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
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.sit.sitbp.common.entity.social.CalTaskProgressInfoDTO;

class DclServiceTest {

    private Map<String, Object> seed;

    @BeforeEach
    void setUp() throws Exception {
        Store.clear();
        AppCache.clearAll();
        seed = new ObjectMapper().readValue(new File("seeds/dcl.json"), Map.class);
    }

    /**
     * Follows the keys one level at a time. No keys gives the whole seed, and an absent key gives
     * null, which fails at the next step.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> part(String... path) {
        Map<String, Object> map = seed;
        for (String key : path) {
            map = (Map<String, Object>) map.get(key);
        }
        return map;
    }

    /**
     * Appends a row to the entity's list in the seed's store part, creating the list when the
     * entity has none yet.
     */
    @SuppressWarnings("unchecked")
    private void addRow(String entity, Map<String, Object> row) {
        ((List<Object>) part("store").computeIfAbsent(entity, k -> new ArrayList<>())).add(row);
    }

    /**
     * toMap throws on a second person for one file, so this also checks one person per file.
     */
    private static Map<Long, DynamicObject> personsByFile() {
        return Store.rows("hcsi_dclperson").stream().collect(Collectors.toMap(p -> p.getLong("sinsurfile.id"), p -> p));
    }

    private static Set<Long> ids(List<DynamicObject> rows, String prop) {
        return rows.stream().map(r -> r.getLong(prop)).collect(Collectors.toSet());
    }

    /**
     * With the default seed, this batch is the record's last. Files 1001 to 1003 each get one
     * person with names, versions and item values. Record 1 ends with status C, person count 3 and
     * items 31 and 32. The mutex row is gone, and progress reports status 2 with 3 successes.
     */
    @Test
    void lastBatchBuildsPersonsAndFinalizesRecord() throws Exception {
        Map<String, Object> out = Example.run("dcl", seed);

        Map<Long, DynamicObject> persons = personsByFile();
        assertEquals(Set.of(1001L, 1002L, 1003L), persons.keySet());
        DynamicObject first = persons.get(1001L);
        assertEquals("张三", first.getString("namedb"));
        assertEquals("E01", first.getString("empnumberdb"));
        assertEquals(1101L, first.getLong("sinsurfilev.id"));
        assertEquals(5001L, first.getLong("sinsurpersonv.id"));
        assertEquals(6101L, first.getLong("percrev.id"));
        assertEquals(6201L, first.getLong("empentrelv"));
        assertTrue(first.getBoolean("isvaliddata"));
        assertEquals(Set.of(11L, 12L), ids(first.getDynamicObjectCollection("entryentitytype"), "insurtype.id"));
        assertEquals("1", first.getDynamicObjectCollection("entryentitytype").get(0).getString("insurtypeprop"));
        assertEquals(Set.of("5000"), first.getDynamicObjectCollection("entryentityitem").stream()
                .map(e -> e.getString("numvalue")).collect(Collectors.toSet()));
        // File 1003 uses item 31 only, so its entries must not pick up 32 from the other files.
        assertEquals(Set.of(31L), ids(persons.get(1003L).getDynamicObjectCollection("entryentityitem"), "insuranceitem.id"));

        DynamicObject record = Store.find("hcsi_dclrecord", 1L);
        assertEquals("C", record.getString("dclstatus"));
        assertEquals(3, record.getInt("personcount"));
        assertEquals(Set.of(31L, 32L), ids(record.getDynamicObjectCollection("mulinsuranceitem"), "fbasedataid_id"));
        assertTrue(Store.rows("sitbp_mutex").isEmpty());

        CalTaskProgressInfoDTO progress = (CalTaskProgressInfoDTO) out.get("result");
        assertEquals(2, progress.getStatus());
        assertEquals(3, progress.getSuccess());
        assertTrue(HRBackgroundTaskHelper.getInstance().getFeedback("bg1").contains("status COMPLETED"));
    }

    @Test
    void exceptionRowOnlyForBuiltFileWithoutRecordStandard() throws Exception {
        // 1003 无关联申报记录的参保标准；1004 在期末无档案版本
        part("args").put("fileBoIds", List.of(1001, 1003, 1004));
        Example.run("dcl", seed);

        // File 1004 gets neither a person nor an exception row. File 1003 gets both, and its
        // exception points at version 1103, record 1 and creator 7.
        assertEquals(Set.of(1001L, 1003L), personsByFile().keySet());
        List<DynamicObject> exps = Store.rows("hcsi_dclfileexp");
        assertEquals(Set.of(1103L), ids(exps, "sinsurfilev.id"));
        assertEquals(1L, exps.get(0).getLong("dclrecord.id"));
        assertEquals(7L, exps.get(0).getLong("creator"));
        assertEquals("1", Store.find("hcsi_dclrecord", 1L).getString("fileexp"));
        assertEquals(List.of(1L), AppCache.get("dcl1").get("hcsi_dclfileexp", List.class));
    }

    /**
     * Three existing persons meet update mode. 501 matches this batch and keeps its id. 502 points
     * at old version 1100 and is replaced by a new row on 1102. 504's file is in no batch, so it
     * disappears. The cache lists 1102 as updated and 1103 as added, and the count stays 3.
     */
    @Test
    void updateModeKeepsUnchangedAndRebuildsChanged() throws Exception {
        part("args", "record").put("update", true);
        part("cache", "dcl1").put("isUpdateDclPersonList", true);
        // 1001 与本次一致；1002 档案版本已变；1004 不在任何批次中
        addRow("hcsi_dclperson", Map.of("id", 501, "dclrecord", 1, "sinsurfile", 1001, "sinsurfilev", 1101, "sinsurpersonv", 5001,
                "percrev", 6101, "dclstatus", "C",
                "entryentitytype", List.of(Map.of("insurtype", 11, "insurtypeprop", "1"), Map.of("insurtype", 12, "insurtypeprop", "1")),
                "entryentityitem", List.of(Map.of("insuranceitem", 31, "numvalue", "5000"), Map.of("insuranceitem", 32, "numvalue", "5000"))));
        addRow("hcsi_dclperson", Map.of("id", 502, "dclrecord", 1, "sinsurfile", 1002, "sinsurfilev", 1100, "dclstatus", "C"));
        addRow("hcsi_dclperson", Map.of("id", 504, "dclrecord", 1, "sinsurfile", 1004, "sinsurfilev", 1104, "dclstatus", "C"));
        Example.run("dcl", seed);

        Map<Long, DynamicObject> persons = personsByFile();
        assertEquals(Set.of(1001L, 1002L, 1003L), persons.keySet());
        assertEquals(501L, persons.get(1001L).getLong("id"));
        assertTrue(persons.get(1002L).getLong("id") != 502L);
        assertEquals(1102L, persons.get(1002L).getLong("sinsurfilev.id"));
        assertEquals(Set.of(1102L), AppCache.get("dcl1").get("updateFiles", Set.class));
        assertEquals(Set.of(1103L), AppCache.get("dcl1").get("addFiles", Set.class));
        assertEquals(3, Store.find("hcsi_dclrecord", 1L).getInt("personcount"));
    }

    /**
     * In the first run the cache says the record has 6 files, so this batch of 3 is not the last.
     * Row 701 makes the batch query fail, so nothing of the batch is saved. The remaining size
     * drops from 6 to 3, record 1 stays with status E, and progress shows 0 successes and 3
     * failures.
     */
    @Test
    void failureInsideBatchSavesNothingCountsItsFilesFailedAndKeepsTheirRecords() throws Exception {
        // 其他申报记录的自然人指向不存在的申报记录，查询本批信息时失败；记录还有其他批次未完成
        addRow("hcsi_dclperson", Map.of("id", 701, "dclrecord", 99, "sinsurfile", 1001, "sinsurperiod", 9001, "dclstatus", "A"));
        part("cache", "dcl1").put("1fileSize", 6);
        part("cache", "dcl1").put("DclRecordProgress_dcl1", Map.of("total", 6, "taskNum", 1));
        Map<String, Object> out = Example.run("dcl", seed);

        assertEquals(Set.of(701L), ids(Store.rows("hcsi_dclperson"), "id"));
        assertTrue(Store.rows("hcsi_dclfileexp").isEmpty());
        assertEquals(3, AppCache.get("dcl1").get("1fileSize", Integer.class));
        assertNotNull(Store.find("hcsi_dclrecord", 1L));
        assertEquals("E", Store.find("hcsi_dclrecord", 1L).getString("dclstatus"));
        CalTaskProgressInfoDTO progress = (CalTaskProgressInfoDTO) out.get("result");
        assertEquals(0, progress.getSuccess());
        assertEquals(3, progress.getFail());

        // 失败的是最后一批：记录照常结束，本批档案原有的自然人不被当作多余删除
        AppCache.clearAll();
        part("cache", "dcl1").put("1fileSize", 3);
        part("cache", "dcl1").put("DclRecordProgress_dcl1", Map.of("total", 3, "taskNum", 1));
        addRow("hcsi_dclperson", Map.of("id", 702, "dclrecord", 1, "sinsurfile", 1002, "dclstatus", "C"));
        out = Example.run("dcl", seed);
        // 702 belongs to a file of the failed batch, so it survives even though the record
        // finishes.
        assertEquals(Set.of(701L, 702L), ids(Store.rows("hcsi_dclperson"), "id"));
        assertEquals(2, ((CalTaskProgressInfoDTO) out.get("result")).getStatus());
        assertTrue(Store.rows("sitbp_mutex").isEmpty());
    }

    /**
     * The second call runs the last batch on the state the first call left. The count of 3 and
     * items 31 and 32 must therefore cover both batches.
     */
    @Test
    void insuranceItemsOfEveryBatchReachTheRecord() throws Exception {
        // 第一批档案1001用到31、32；最后一批1002、1003只用到31
        part("args").put("fileBoIds", List.of(1001));
        Example.run("dcl", seed);
        part("args").put("fileBoIds", List.of(1002, 1003));
        Example.dclBatch(part("args"));

        assertEquals(3, Store.find("hcsi_dclrecord", 1L).getInt("personcount"));
        assertEquals(Set.of(31L, 32L), ids(Store.find("hcsi_dclrecord", 1L).getDynamicObjectCollection("mulinsuranceitem"), "fbasedataid_id"));
    }

    @Test
    void batchWaitsForTheRecordLockHeldByAnotherBatch() throws Exception {
        // Another thread holds the record's lock for 6000 ms. The batch must wait for it instead
        // of failing, and join holds the asserts until the holder has let go.
        Thread release = LockHeldElsewhere.hold("_updateDclPersonProcess_dcl1", 6000L);
        Map<String, Object> out = Example.run("dcl", seed);
        release.join();

        assertEquals(3, ((CalTaskProgressInfoDTO) out.get("result")).getSuccess());
        assertEquals("C", Store.find("hcsi_dclrecord", 1L).getString("dclstatus"));
    }
}
