/*
 * Drives the tax calculation stages through Example.run on seeds/tax-merge.json and checks each
 * stage's printed output, the failures per unit and the rows left in Store. The run helper cuts
 * the seed's stage list to its first n entries, so each test sees the state after a chosen stage.
 * The outputs checked are: merging pushed parameters into raw data after 2 stages, merging raw
 * data into tax data after 3, results after 5, splitting after 6 and saving after 8. Tests edit
 * seed rows or args first to reach the cancel, failure and termination paths.
 */
package kd.sit.sitcs.business.service.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.Store;
import kd.bos.entity.cache.AppCache;
import kd.bos.example.Example;
import kd.sit.sitbp.common.model.TaxCalContext;

@SuppressWarnings("unchecked")
class TaxCalMergeStagesTest {

    /**
     * setUp reloads this before each test; tests and the helpers below edit it in place, and run
     * passes it whole to Example.run.
     */
    private Map<String, Object> seed;

    @BeforeEach
    void setUp() throws Exception {
        Store.clear();
        AppCache.clearAll();
        seed = new ObjectMapper().readValue(new File("seeds/tax-merge.json"), Map.class);
    }

    private Map<String, Object> args() {
        return (Map<String, Object>) seed.get("args");
    }

    private Map<String, Object> row(String entity, int index) {
        return ((List<Map<String, Object>>) ((Map<String, Object>) seed.get("store")).get(entity)).get(index);
    }

    /**
     * The shortened list is written back into args, so a later run in the same test can only keep
     * it or shorten it further. Printing through Store.toJson and parsing back turns item id keys
     * into strings and decimals into Doubles, which is why assertions compare against 876.54
     * rather than BigDecimal.
     */
    private Map<String, Object> run(int stageCount) throws Exception {
        List<String> stages = (List<String>) args().get("stages");
        args().put("stages", stages.subList(0, stageCount));
        // as printed: item ids as keys, values as JSON numbers
        return new ObjectMapper().readValue(Store.toJson(Example.run("tax", seed).get("result")), Map.class);
    }

    /**
     * A missing key at the last step gives null; a missing key earlier makes the next lookup throw
     * NullPointerException.
     */
    private static Object at(Map<String, Object> result, String... path) {
        Object value = result;
        for (String key : path) {
            value = ((Map<String, Object>) value).get(key);
        }
        return value;
    }

    /**
     * Drops everything up to the first ": ", so "CODE: text" gives "text"; a message without that
     * separator loses only its first character, because indexOf returns -1.
     */
    private static String failure(Map<String, Object> result, String key) {
        String message = ((Map<String, String>) result.get("failures")).get(key);
        return message == null ? null : message.substring(message.indexOf(": ") + 2);
    }

    /**
     * Going through String.valueOf turns a Double 876.54 into exactly 876.54, where new
     * BigDecimal(double) would keep the binary expansion.
     */
    private static BigDecimal dec(Object value) {
        return new BigDecimal(String.valueOf(value));
    }

    @Test
    void pushOfTaskIsSavedOnRawDataWithRealIds() throws Exception {
        // Uses its own push seed and ignores the result, checking only the rows left in Store.
        seed = new ObjectMapper().readValue(new File("seeds/tax-push.json"), Map.class);
        Example.run("tax", seed);

        DynamicObject reused = Store.find("itc_taxrawdata", 6401);
        // compareTo ignores scale, so a stored 1200 or 1200.000 would pass as well.
        assertEquals(0, dec("1200.00").compareTo(reused.getDynamicObjectCollection("entryentity").get(0).getBigDecimal("calvalue")));
        List<DynamicObject> basics = Store.rows("itc_taxrawdatabasic");
        assertEquals(2, basics.size());
        DynamicObject pushed = basics.get(1);
        assertEquals("P3", pushed.getString("rawdatakey"));
        // Seeded ids are four-digit, so an id of at least 10^12 shows the row got a newly
        // generated id; the raw row must then point at that same basic id.
        assertTrue(pushed.getLong("id") >= 1_000_000_000_000L);
        DynamicObject raw = Store.rows("itc_taxrawdata").get(1);
        assertTrue(raw.getLong("id") >= 1_000_000_000_000L);
        assertEquals(pushed.getLong("id"), raw.getLong("taxdatabasic"));
        assertEquals("1", raw.getString("bizstatus"));
    }

    @Test
    void mergeParamToRawDataConvertsThePushIntoTheTaxCurrency() throws Exception {
        Map<String, Object> result = run(2);
        // 123.457 × 7.1 = 876.5447 and 12.5 × 7.1 = 88.75, rounded to the items' scale
        assertEquals(Map.of("61", 876.54, "62", 88.75), at(result, "mergeParamToRawData", "P2/P2/C", "31/C/0"));

        // The true after the rate turns the conversion into a division, as the next figures show.
        args().put("rates", Map.of("2", List.of(7.1, true)));
        result = run(2);
        // 123.457 / 7.1 = 17.388 at scale + 1, then 17.39
        assertEquals(17.39, at(result, "mergeParamToRawData", "P2/P2/C", "31/C/0", "61"));

        // With rawCurrency 1 no rate is applied, and 123.457 is only rounded to 123.46.
        args().put("rawCurrency", 1);
        result = run(2);
        assertEquals(123.46, at(result, "mergeParamToRawData", "P2/P2/C", "31/C/0", "61"));
    }

    @Test
    void mergeRawDataToTaxDataMergesLivePushesAndTerminatesMarkedOnes() throws Exception {
        Map<String, Object> result = run(3);
        // item 61 sums 1000.00 + 876.54; item 62 names overwrite, so the last push wins; P0 ("D") adds nothing
        assertEquals(Map.of("61", 1876.54, "62", 88.75), at(result, "mergeRawDataToTaxData", "P2", "31/C/-2"));
        assertEquals(Map.of("61", 355.0), at(result, "mergeRawDataToTaxData", "Q1", "31/C/-3"));
    }

    @Test
    void failingItemMergeFailsOnlyItsUnit() throws Exception {
        ((List<Map<String, Object>>) row("itc_taxtask", 0).get("taxtaskitemdetail")).get(1).put("mergealgo", "avg");
        // The second item detail of the first task now names an algorithm that does not exist;
        // only P2 fails, and Q1 keeps its 355.0.
        Map<String, Object> result = run(3);
        assertEquals("个税项目62的合并算法avg不存在。", failure(result, "P2"));
        assertEquals(Map.of("61", 355.0), at(result, "mergeRawDataToTaxData", "Q1", "31/C/-3"));
    }

    @Test
    void resultsLandOnTaxDataItemsAndAccumulators() throws Exception {
        Map<String, Object> result = run(5);
        assertEquals(100.01, at(result, "mergeResultToTaxData", "P2", "31/C/-2", "63"));
        assertEquals("5000.5/876.54", at(result, "mergeResultToAcc", "P2/AC_71"));
    }

    @Test
    void splitSpreadsTheResultOverTheRawRowsThatFedIt() throws Exception {
        Map<String, Object> result = run(6);
        // weights 1100.00 and 965.29: 53.27 and the remainder 46.74
        assertEquals(53.27, at(result, "splitTaxDataToSrc", "P2/P1/C", "31/C/-2", "63"));
        assertEquals(46.74, at(result, "splitTaxDataToSrc", "P2/P2/C", "31/C/-2", "63"));
        // the push marked "D" was terminated by the merge and takes no share
        assertEquals(Map.of("61", 999.0), at(result, "splitTaxDataToSrc", "P2/P0/E", "31/E/0"));
    }

    @Test
    void cancelTerminatesTheLatestPushAndRebuildsFromTheLiveOne() throws Exception {
        // Sets the second stored raw basic back to status C, so the cancel has a live push to
        // rebuild from.
        row("itc_taxrawdatabasic", 1).put("status", "C");
        args().put("cancelOp", true);
        // Cancels only unit P1 and limits the stages to loading and the two merges, all of which
        // run(3) keeps.
        args().put("units", List.of(Map.of("key", "P1", "file", 511, "unit", 41, "org", 1)));
        args().put("stages", List.of("loadRawData", "mergeParamToRawData", "mergeRawDataToTaxData"));
        Map<String, Object> result = run(3);
        assertEquals(Map.of("61", 1000.0, "62", 100.0), at(result, "mergeParamToRawData", "P1/P1/E", "31/E/0"));
        assertEquals(Map.of("61", 999.0), at(result, "mergeRawDataToTaxData", "P1", "31/C/-2"));

        // P0 was calculated before P1, which is still live: rolling P0 back is out of order
        setUp();
        row("itc_taxrawdatabasic", 1).put("status", "C");
        args().put("cancelOp", true);
        args().put("units", List.of(Map.of("key", "P0", "file", 511, "unit", 41, "org", 1)));
        result = run(2);
        assertEquals("未按推送个税顺序进行计算回滚。", failure(result, "P0"));
        assertEquals(Map.of("61", 999.0), at(result, "mergeParamToRawData", "P0/P0/C", "31/C/0"));
    }

    @Test
    void cancelOfAnExternalTaskTerminatesTheRawBasicOnlyWhenNoCategoryIsKept() throws Exception {
        // Setting localcal to "0" takes the external-task path named by the test.
        row("itc_taxtask", 0).put("localcal", "0");
        args().put("cancelOp", true);
        args().put("units", List.of(Map.of("key", "P1", "file", 511, "unit", 41, "org", 1)));
        args().put("stages", List.of("loadRawData", "initOpRecord", "saveTaxCalData"));
        assertEquals("saved", run(3).get("saveTaxCalData"));
        assertEquals("E", Store.find("itc_taxrawdatabasic", 6301).getString("status"));

        // 类别31未归集，删除；类别32已待删除，保留
        Store.clear();
        ((List<Object>) ((Map<String, Object>) seed.get("store")).get("itc_taxrawdata")).add(Map.of("id", 6403,
                "taxdatabasic", 6301, "taxcategory", 32, "taxfile", 5111, "taxtask", 9101, "yearmonth", 202406,
                "status", "C", "bizstatus", "4"));
        // Store.clear above dropped the first run's saves while seed kept its edits, so this run
        // starts again from status C on 6301 plus the added category 32 row already at bizstatus
        // "4".
        assertEquals("saved", run(3).get("saveTaxCalData"));
        assertEquals("E", Store.find("itc_taxrawdata", 6401).getString("status"));
        assertEquals("4", Store.find("itc_taxrawdata", 6403).getString("bizstatus"));
        assertEquals("C", Store.find("itc_taxrawdatabasic", 6301).getString("status"));
    }

    /**
     * Q1's category 31 result gets a non-numeric TI_64 value, so splitting it back to source rows
     * fails.
     */
    @Test
    void failingSplitRowFailsOnlyItsUnitAndIsRevertedOnStamping() throws Exception {
        ((Map<String, Object>) at(args(), "results", "Q1")).put("31", Map.of("TI_64", "免税"));
        Map<String, Object> result = run(8);
        assertEquals("个税项目64的计算结果免税不是数字，无法拆分到源数据。", failure(result, "Q1"));
        // Q1's record is reset to "0/null/false", while P2 keeps the same record the full save
        // gives it.
        assertEquals(Map.of("P2", "1/3/true", "Q1", "0/null/false"), result.get("initOpRecord"));
        assertEquals(1, Store.rows("itc_taxdata").size());
        assertTrue(Store.rows("itc_taxrawdatabasic").stream()
                .anyMatch(basic -> "Q1".equals(basic.getString("rawdatakey")) && "E".equals(basic.getString("status"))));
    }

    @Test
    void saveTaxCalDataStoresEverythingUnderRealIds() throws Exception {
        Map<String, Object> result = run(8);
        assertEquals(Map.of("P2", "1/3/true", "Q1", "1/1/true"), result.get("initOpRecord"));
        assertEquals("saved", result.get("saveTaxCalData"));
        DynamicObject taxData = Store.rows("itc_taxdata").get(0);
        assertTrue(taxData.getLong("id") >= 1_000_000_000_000L);
        for (DynamicObject raw : Store.rows("itc_taxrawdata")) {
            // Raw rows with no merged tax data keep taxdata 0; every other link must be a
            // generated id.
            assertTrue(raw.getLong("id") >= 1000 && raw.getLong("taxdatabasic") >= 1000);
            assertTrue(raw.getLong("taxdata") == 0 || raw.getLong("taxdata") >= 1_000_000_000_000L);
        }
        DynamicObject detail = Store.rows("itc_accdetail").get(0);
        // The accumulator detail must link to the saved result and tax data ids, and its current
        // value is the 876.54 pushed for item 61.
        assertEquals(Store.rows("itc_accresult").get(0).getLong("id"), detail.getLong("accresult"));
        assertEquals(taxData.getLong("id"), detail.getLong("taxdataid"));
        assertEquals(0, dec("876.54").compareTo(detail.getBigDecimal("currentvalue")));
    }

    /**
     * Renaming the stored basic's key to P2 makes the current push reuse it.
     */
    @Test
    void aReusedStoredPushPassesItsResultsBackToItsUnit() throws Exception {
        // the current push P2 is the stored basic 6301, so its raw row 6401 comes back from the store
        row("itc_taxrawdatabasic", 0).put("rawdatakey", "P2");
        List<String> stages = new ArrayList<>((List<String>) args().get("stages"));
        stages.add("recoveryFromCache");
        args().put("stages", stages);
        // Calls Example.run directly, because run would cut the extended stage list.
        assertEquals("saved", ((Map<String, Object>) Example.run("tax", seed).get("result")).get("saveTaxCalData"));
        // recoveryFromCache leaves the run's context, units included, in the cache
        TaxCalContext ctx = SerializationUtils.deSerializeFromBase64(AppCache.get("sitcs").get("ctx", String.class));
        List<Map<String, Object>> itemsRes = (List<Map<String, Object>>) ctx.bizDataOf("P2").getSrcData().get("itemsRes");
        assertNotNull(itemsRes);
        assertEquals(1, itemsRes.size());
        assertEquals(63L, itemsRes.get(0).get("taxItem"));
        assertEquals(0, dec("100.01").compareTo(dec(itemsRes.get(0).get("itemValue"))));
    }

    @Test
    void terminationRollsTheSaveBack() throws Exception {
        // The terminated flag makes the save fail, and the checks below show none of it stays: no
        // tax data or accumulator results, basic 6302 still D, and caltimes of 7101 still 2.
        args().put("terminated", true);
        Map<String, Object> result = run(8);
        assertEquals("个税计算数据保存失败。", result.get("saveTaxCalData"));
        assertTrue(Store.rows("itc_taxdata").isEmpty());
        assertTrue(Store.rows("itc_accresult").isEmpty());
        assertEquals(2, Store.rows("itc_taxrawdatabasic").size());
        assertEquals("D", Store.find("itc_taxrawdatabasic", 6302).getString("status"));
        assertEquals(2, Store.find("itc_taxdatabasic", 7101).getInt("caltimes"));
    }
}
