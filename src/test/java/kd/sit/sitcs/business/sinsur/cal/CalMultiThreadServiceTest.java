/*
 * Runs the social insurance calculation of seeds/social-cal.json through Example.run and checks
 * the saved details in hcsi_calperson and the failure reasons in hcsi_sinsurgendetail. It covers
 * the contribution formula, a task adjustment overriding the rule, a missing configuration, a
 * missing base, and a second task finding the insurance types already calculated.
 */
package kd.sit.sitcs.business.sinsur.cal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.entity.cache.AppCache;
import kd.bos.example.Example;

class CalMultiThreadServiceTest {

    @BeforeEach
    void setUp() {
        Store.clear();
        AppCache.clearAll();
    }

    @Test
    void calculatesBatchesOfTheSeedAndSavesTheirDetails() throws Exception {
        Example.run("social-cal", new ObjectMapper().readValue(new File("seeds/social-cal.json"), Map.class));

        // Keys each detail as task id and file version id joined by "/", such as "901/111";
        // Collectors.toMap throws on a duplicate key, so each pair must have one detail.
        Map<String, DynamicObject> details = Store.rows("hcsi_calperson").stream().collect(Collectors.toMap(
                row -> row.getLong("sinsurtask") + "/" + row.getLong("sinsurfilev"), row -> row));
        // Record 801 with file version 131 gives 801131; keys stay unique only while file version
        // ids are below 1000.
        Map<Long, String> failReasons = Store.rows("hcsi_sinsurgendetail").stream().collect(Collectors.toMap(
                row -> row.getLong("sinsurgenrecord") * 1000 + row.getLong("sinsurfilev"), row -> row.getString("failreason")));
        // 基数取档案，比例取标准，缴费 = 基数 × 比例 四舍五入两位
        Map<Long, Object> file1 = values(details.get("901/111"));
        assertEquals("0", details.get("901/111").getString("calstatus"));
        assertEquals("8333.33", file1.get(211L));
        assertEquals("0.08", file1.get(212L));
        // 8333.33 × 0.08 = 666.6664, which rounds to 666.67.
        assertEquals(0, new BigDecimal("666.67").compareTo((BigDecimal) file1.get(213L)));
        assertEquals(0, new BigDecimal("166.67").compareTo((BigDecimal) file1.get(223L)));
        // 任务调整值优先于规则
        assertEquals(0, new BigDecimal("420").compareTo((BigDecimal) values(details.get("901/121")).get(213L)));
        assertEquals("福利发薪方上海公司在福利期间2024年01月没有计算配置。", failReasons.get(801131L));
        assertEquals("社保档案没有社保基数。", failReasons.get(801141L));
        // Exactly two reasons fall under record 801, since key / 1000 recovers the record id.
        assertEquals(2, failReasons.keySet().stream().filter(key -> key / 1000 == 801).count());
        // 第二个任务同期间同发薪方再算档案1，险种已被第一个任务计算
        assertEquals("1", details.get("902/111").getString("calstatus"));
        // The regex accepts the two insurance types in either order.
        assertTrue(failReasons.get(802111L).matches("险种(养老|医疗)、险种(养老|医疗)在本福利期间已计算或正在计算。"));
    }

    /**
     * Prefers amountvalue and falls back to numvalue, so the base and the rate come back as
     * strings while contributions come back as BigDecimal.
     */
    private static Map<Long, Object> values(DynamicObject detail) {
        Map<Long, Object> values = new HashMap<>();
        List<DynamicObject> rows = detail.getDynamicObjectCollection("entryentity");
        rows.forEach(row -> values.put(row.getLong("insuranceitem"),
                row.get("amountvalue") != null ? row.get("amountvalue") : row.get("numvalue")));
        return values;
    }
}
