/*
 * Runs base calculation through Example.run on seeds/base-cal.json and checks what it saves or
 * returns. That covers base rows per file, welfare type and insurance property, failure details,
 * and the counts of record 900. base() and errors() read results back from the store. Tests change
 * args such as caltype, fileEdit or a formula, or a store row, before running.
 */
package kd.sit.sitcs.business.sinsur.thread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.example.Example;

@SuppressWarnings("unchecked")
class BaseCalThreadTest {

    private Map<String, Object> seed;

    /**
     * Points into the seed, so changes to args reach the next run.
     */
    private Map<String, Object> args;

    @BeforeEach
    void setUp() throws Exception {
        Store.clear();
        seed = new ObjectMapper().readValue(new File("seeds/base-cal.json"), Map.class);
        args = (Map<String, Object>) seed.get("args");
    }

    // 档案某险种在某日有效的基数：保险属性 -> 值
    private static Map<Long, String> base(long fileId, long typeId, String date) {
        Date day = DynamicObject.toDate(date);
        Map<Long, String> values = new HashMap<>();
        // A row counts when bsed <= day <= bsled, with both ends inclusive. Where rows overlap, a
        // later row's value replaces an earlier one for the same property.
        Store.rows("hcsi_sinsurbase").stream()
            .filter(b -> b.getLong("sinsurfile.id") == fileId && b.getLong("welfaretype.id") == typeId
                && !b.getDate("bsed").after(day) && !b.getDate("bsled").before(day))
            .forEach(b -> b.getDynamicObjectCollection("entryentity")
                .forEach(e -> values.put(e.getLong("insuranceprop.id"), e.getString("numvalue"))));
        return values;
    }

    private static Map<Long, String> errors() {
        // Details with calstatus 0 are the failed ones. A second failure for one file would make
        // toMap throw.
        return Store.rows("hcsi_basecaldetail").stream().filter(d -> "0".equals(d.getString("calstatus")))
            .collect(Collectors.toMap(d -> d.getLong("sinsurfile.id"), d -> d.getString("errmsg")));
    }

    private static void assertCounts(int success, int fail) {
        DynamicObject record = Store.find("hcsi_basecalrecord", 900L);
        assertEquals(success, record.getInt("successcount"));
        assertEquals(fail, record.getInt("failcount"));
    }

    @Test
    void addOrChangeStdSavesClampedBasesAndFailsUnlinkedPayerAndMissingValue() throws Exception {
        Example.run("base-cal", seed);
        // salary 2500 raised to the lower bound; the unit part copies the person part
        assertEquals(Map.of(1010L, "3000.00", 1020L, "3000.00"), base(1, 11, "2024-07-01"));
        assertEquals("4000.00", base(1, 12, "2024-07-01").get(1010L));
        Map<Long, String> errors = errors();
        assertEquals(2, errors.size());
        // File 2's payer is not linked to the standard and file 3 lacks a fetched value, so only
        // file 1 keeps base rows.
        assertTrue(errors.get(2L).contains("参保单位未关联此参保标准“市社保标准”"));
        assertEquals("在基数生效日期时点，未找到基数取值项目“月平均工资”的值。", errors.get(3L));
        assertTrue(Store.rows("hcsi_sinsurbase").stream().allMatch(b -> b.getLong("sinsurfile.id") == 1));
        assertCounts(1, 2);
        assertTrue(Store.rows("hcsi_basecalmutex").isEmpty());
    }

    @Test
    void fileEditReturnsBasesByTypeAndPropertyWithoutSaving() throws Exception {
        args.put("fileEdit", true);
        args.put("fileIds", List.of(1));
        // a floored whole number divided by 7 keeps its decimals
        ((List<Map<String, Object>>) args.get("formulas")).get(2).put("executeCode", "II_1201 = (FI_5 < 4500 ? 4500 : FI_5) / 7");
        Map<String, Object> result = (Map<String, Object>) Example.run("base-cal", seed).get("result");
        Map<Long, Map<Long, BigDecimal>> data = (Map<Long, Map<Long, BigDecimal>>) result.get("data");
        assertEquals(Map.of(1010L, new BigDecimal("3000.00"), 1020L, new BigDecimal("3000.00")), data.get(11L));
        // File 1's value is below 4500, so the floor gives 4500. Then 4500 / 7 = 642.857…, which
        // is kept as 642.86. Type 11 keeps its 3000 lower bound.
        assertEquals(Map.of(1010L, new BigDecimal("642.86")), data.get(12L));
        assertEquals("1", result.get("calType"));
        // In file-edit mode the bases come back in the result, and the base table is never
        // written.
        assertFalse(Store.written().contains("hcsi_sinsurbase"));
    }

    @Test
    void changeBaseUsesEachFileStandardAndFailsFileWithoutOne() throws Exception {
        args.put("caltype", "2");
        Example.run("base-cal", seed);
        // file 2's payer is not linked, but change-base only needs the file's own standard: 25000 capped at 20000
        assertEquals(Map.of(1010L, "20000.00", 1020L, "20000.00"), base(2, 11, "2024-07-01"));
        assertEquals(Map.of(1010L, "25000.00"), base(2, 12, "2024-07-01"));
        // File 3 has no base yet, so it is the only failure. Files 1 and 2 get changed bases.
        assertEquals(Map.of(3L, "档案暂无基数设置，无法变更基数。"), errors());
        assertCounts(2, 1);
    }

    @Test
    void engineFailsFileOnEmptyValueAndGroupOnBadFormula() throws Exception {
        Map<String, Object> store = (Map<String, Object>) seed.get("store");
        ((List<Map<String, Object>>) store.get("hcsi_basefetchdata")).get(0).put("value", null);
        Example.run("base-cal", seed);
        // The first fetched value is set to null, so file 1 fails inside the engine. With files 2
        // and 3 failing as before, nothing succeeds.
        assertEquals("计算公式：“养老个人基数”，计算失败，计算时，基数取值项目“月平均工资”取数失败，请联系管理员。",
            errors().get(1L));
        assertCounts(0, 3);

        setUp();
        ((List<Map<String, Object>>) args.get("formulas")).get(2).put("executeCode", "II_1201 = = 4000");
        // A formula that does not parse fails every file with the engine message, and nothing is
        // saved.
        Example.run("base-cal", seed);
        assertEquals(3, errors().size());
        assertTrue(errors().values().stream().allMatch(e -> e.startsWith("计算公式引擎异常")));
        assertFalse(Store.written().contains("hcsi_sinsurbase"));
    }
}
