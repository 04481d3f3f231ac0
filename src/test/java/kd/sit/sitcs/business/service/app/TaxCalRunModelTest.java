/*
 * Runs chosen tax calculation stages on seeds/tax.json through Example.run and checks the stage
 * results, the per-key failures and the rows left in Store and AppCache. The first test runs
 * validation, version confirmation, counting and formula assembly in the order a host calls them,
 * with source keys K1 to K6 each meeting a different outcome. The other tests cover querying and
 * marking source data for deletion, report termination, recovery, and the failFast,
 * skipCalSeqValidate and ordering rules. setUp clears Store and AppCache and reloads the seed
 * before each test.
 */
package kd.sit.sitcs.business.service.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.entity.cache.AppCache;
import kd.bos.example.Example;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

@SuppressWarnings("unchecked")
class TaxCalRunModelTest {

    private Map<String, Object> seed;

    @BeforeEach
    void setUp() throws Exception {
        Store.clear();
        AppCache.clearAll();
        seed = new ObjectMapper().readValue(new File("seeds/tax.json"), Map.class);
    }

    private Map<String, Object> args() {
        return (Map<String, Object>) seed.get("args");
    }

    private List<Map<String, Object>> table(String entity) {
        return (List<Map<String, Object>>) ((Map<String, Object>) seed.get("store")).get(entity);
    }

    /**
     * Replaces the seed's stage list with exactly the given stages, in that order.
     */
    private Map<String, Object> run(String... stages) throws Exception {
        args().put("stages", List.of(stages));
        return (Map<String, Object>) Example.run("tax", seed).get("result");
    }

    /**
     * Returns the full message with its code prefix, so assertions match codes with startsWith and
     * texts with contains; null means the key did not fail.
     */
    private static String failure(Map<String, Object> result, String key) {
        return ((Map<String, String>) result.get("failures")).get(key);
    }

    @Test
    void hostOrderValidatesConfirmsCountsAndAssembles() throws Exception {
        Map<String, Object> result = run("validateSrcDataForCal", "confirmFileVersion", "validateFileInfo",
                "validateDataInfo", "updateTaskRefNum", "assembleCalFormula", "updateReportSrcReceiveComplete");

        assertEquals(true, result.get("validateSrcDataForCal"));
        // Only K1 and K2 remain as units; K2's FILE_NOT_DECLARE notice does not remove it.
        assertEquals(List.of("K1", "K2"), result.get("units"));
        assertTrue(failure(result, "K5").startsWith("RAW_DATA_LOCK"));
        assertTrue(failure(result, "K3").contains("该个税档案无有效的版本"));
        assertTrue(failure(result, "K4").contains("该个税档案已停止算税"));
        assertTrue(failure(result, "K6").startsWith("DATA_REPORTED"));
        // 未报送只是提示，不算失败
        assertTrue(failure(result, "K2").startsWith("FILE_NOT_DECLARE"));
        assertNull(failure(result, "K1"));
        // 生成的版本与未锁定的版本都已确认，被引用的版本不动
        DynamicObject generated = new HRBaseServiceHelper("itc_taxdatabasic").queryOne("id",
                new QFilter[]{new QFilter("taxfile.boid", "=", 502L)});
        assertEquals("C", generated.getString("status"));
        assertEquals(202405, generated.getInt("yearmonth"));
        assertEquals("C", Store.find("itc_taxdatabasic", 7001L).getString("status"));
        assertEquals("A", Store.find("itc_taxdatabasic", 7005L).getString("status"));
        // 任务：类别、单位、人数
        DynamicObject task = Store.find("itc_taxtask", 9001L);
        assertEquals(2, task.getInt("taxpersoncount"));
        assertTrue(task.getBoolean("isexisttaxrecord"));
        assertEquals(2, task.getDynamicObjectCollection("taxtaskcatgentry").get(0).getInt("taxdatanum"));
        assertEquals(1, task.getDynamicObjectCollection("taxtaskunitentry").get(0).getInt("taxfilenum"));
        assertEquals(1, task.getDynamicObjectCollection("taxtaskunitentry").get(1).getInt("taxfilenum"));
        // 累计器加载，成员项目并入公式依赖
        Map<String, Object> deps = ((List<Map<String, Object>>) result.get("assembleCalFormula")).get(0);
        assertEquals(List.of("61"), new ArrayList<>((java.util.Collection<String>) deps.get("TI")));
        assertEquals("B", Store.find("itc_taxcalreport", 3001L).getString("status"));
    }

    @Test
    void sourceDataIsQueriedAndMarkedForDeletion() throws Exception {
        // K5 is among the requested keys, but the operate-key query returns only K1 and K2.
        args().put("srcDataKeys", List.of("K1", "K2", "K5"));
        Map<String, Object> result = run("queryRawDataBasicBySrcDataKey", "queryRawDataBasicSetByOperateKey",
                "markSrcDataToDel", "queryRawDataBasicSetBySrcDataKey");

        assertEquals(List.of("K1", "K2", "K5"), result.get("queryRawDataBasicBySrcDataKey"));
        assertEquals(List.of("K1", "K2"), result.get("queryRawDataBasicSetByOperateKey"));
        // 已计算的标记删除，未计算的直接删除
        assertEquals("D", Store.find("itc_taxrawdatabasic", 6001L).getString("status"));
        assertEquals("4", Store.find("itc_taxrawdata", 6101L).getString("bizstatus"));
        assertNull(Store.find("itc_taxrawdatabasic", 6002L));
        assertNull(Store.find("itc_taxrawdata", 6102L));
        // After the marking step, the source-key query returns K1 and K5 only.
        assertEquals(List.of("K1", "K5"), result.get("queryRawDataBasicSetBySrcDataKey"));
    }

    @Test
    void reportTerminatesAndTheRunSeesIt() throws Exception {
        Map<String, Object> result = run("updateReportTerminate");
        assertEquals(true, result.get("updateReportTerminate"));
        assertEquals("E", Store.find("itc_taxcalreport", 3001L).getString("status"));
        // The terminate flag is shared through the sitcs cache under the operation's key, where a
        // running calculation can read it.
        assertEquals("1", AppCache.get("sitcs").get("OP-1Terminate", String.class));
    }

    @Test
    void recoveryRebindsTasksFromTheStore() throws Exception {
        Map<String, Object> result = run("recoveryFromCache");
        assertEquals("TT-2405:true", result.get("recoveryFromCache"));
    }

    @Test
    void missingTaskFailsItsKeysAndStopsOnlyInFailFast() throws Exception {
        // Task 9999 is not in the seed; without failFast the stage still returns true, and the
        // missing task is recorded against each key.
        args().put("taskId", 9999);
        Map<String, Object> result = run("validateSrcDataForCal");
        assertEquals(true, result.get("validateSrcDataForCal"));
        assertTrue(failure(result, "K1").startsWith("TAX_TASK_NOT_EXISTS"));

        // Clearing Store makes the second run start from the seed again.
        Store.clear();
        args().put("failFast", true);
        assertEquals(false, run("validateSrcDataForCal").get("validateSrcDataForCal"));
    }

    @Test
    void lockedRawDataFailsTheRequestInFailFast() throws Exception {
        // On the unchanged seed K5 is locked, so failFast turns that one key's failure into a
        // failed request with a message.
        args().put("failFast", true);
        Map<String, Object> result = run("validateSrcDataForCal");
        assertEquals(false, result.get("validateSrcDataForCal"));
        assertEquals("源数据已锁定", result.get("message"));
    }

    /**
     * The test adds push K9 for file 5011 under task 9001, already calculated, after which K1
     * counts as out of order.
     */
    @Test
    void anEarlierPushCalculatedAfterALaterOneIsOutOfOrder() throws Exception {
        table("itc_taxrawdatabasic").add(Map.of("id", 6009, "rawdatakey", "K9", "taxfile", 5011, "taxtask", 9001,
                "yearmonth", 202405, "status", "C", "calstatus", "1", "caldate", "2024-05-25 10:00:00"));
        Map<String, Object> result = run("validateSrcDataForCal");
        assertTrue(failure(result, "K1").startsWith("RAW_DATA_SEQ_ERROR"));

        Store.clear();
        // skipCalSeqValidate lifts that ordering check.
        args().put("skipCalSeqValidate", true);
        assertNull(failure(run("validateSrcDataForCal"), "K1"));
    }

    /**
     * The test seeds a result for accumulator 71 on file 5011 with one detail from a later period;
     * K1 then fails on accumulator order, the message names the accumulator, and K1 leaves the
     * units list.
     */
    @Test
    void aLaterPeriodAccumulatorDetailFailsTheFileOutOfOrder() throws Exception {
        ((Map<String, Object>) seed.get("store")).put("itc_accresult", List.of(Map.of("id", 7101, "taxfile", 5011,
                "accumulator", 71, "startdate", "2024-01-01", "enddate", "2024-12-31")));
        ((Map<String, Object>) seed.get("store")).put("itc_accdetail", List.of(Map.of("id", 7201, "accresult", 7101,
                "detailnum", 20240601, "taxdataid", 8001)));
        Map<String, Object> result = run("validateSrcDataForCal");
        assertTrue(failure(result, "K1").startsWith("ACCUMULATOR_ORDER_FAIL"));
        assertTrue(failure(result, "K1").contains("ACC01累计收入"));
        assertFalse(((List<String>) result.get("units")).contains("K1"));
    }
}
