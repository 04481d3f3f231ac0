package kd.sit.sitcs.business.sinsur.cal.strategy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.sdk.sit.hcsi.common.entity.cal.InsuredStandard;
import kd.sdk.sit.sitbp.entity.StdInsuranceItemDTO;
import kd.sit.sitbp.common.entity.social.InsuredParamConfigResultDTO;
import kd.sit.sitcs.common.entity.SocialDetailDTO;
import kd.sit.sitcs.common.entity.SocialDetailResultDTO;

class CalStrategyContextTest {

    private final Map<Long, InsuredStandard> itemInfo = new HashMap<>();

    private final Map<Long, StdInsuranceItemDTO> stdItems = new HashMap<>();

    CalStrategyContextTest() {
        item(1L, "缴费基数", "num");
        item(2L, "个人比例", "num");
        item(3L, "个人缴费", "amount");
        StdInsuranceItemDTO rate = new StdInsuranceItemDTO();
        rate.setInsuranceItemId(2L);
        rate.setValue(new BigDecimal("0.105"));
        stdItems.put(2L, rate);
    }

    @Test
    void fetchesBaseAndStandardValuesThenComputesRoundedAmount() {
        SocialDetailDTO detail = new SocialDetailDTO();
        List<SocialDetailResultDTO> results = run(detail, Map.of(1L, "4321.5"), Map.of(), 2);
        assertEquals("4321.5", results.get(0).getNumvalue());
        assertEquals("0.105", results.get(1).getNumvalue());
        // 4321.5 × 0.105 = 453.7575 → 453.76
        assertEquals(new BigDecimal("453.76"), results.get(2).getAmountvalue());
        assertEquals("C", results.get(2).getDatasrc());
        assertEquals(7L, results.get(2).getCurrencyId());
        assertEquals("amount", results.get(2).getStoragetype());
        // 保留一位、向下舍入
        assertEquals(new BigDecimal("453.7"), run(new SocialDetailDTO(), Map.of(1L, "4321.5"), Map.of(), 1, "DOWN").get(2).getAmountvalue());
        // 有恢复值时取恢复值
        assertEquals(new BigDecimal("500"), run(new SocialDetailDTO(), Map.of(1L, "4321.5"), Map.of(3L, new BigDecimal("500")), 2).get(2).getAmountvalue());
    }

    @Test
    void missingInputMarksTheDetailFailed() {
        SocialDetailDTO detail = new SocialDetailDTO();
        CalStrategyContext context = new CalStrategyContext(21L, 7L, detail);
        assertTrue(context.operate(strategy(new FetchCalStrategy(Map.of(), "B"), null), config(1L, "B")));
        assertTrue(context.getItemIdResultList().get(0).getIsnull());
        assertFalse(context.operate(strategy(new RuleCalStrategy(Map.of(), "C"), null), rule(2)));
        assertEquals("1", detail.getCalstatus());
        assertEquals("保险项目个人缴费无法计算。", detail.getErrorInfo());
    }

    private List<SocialDetailResultDTO> run(SocialDetailDTO detail, Map<Long, String> base, Map<Long, BigDecimal> recover, int scale, String... roundType) {
        CalStrategyContext context = new CalStrategyContext(21L, 7L, detail);
        InsuredParamConfigResultDTO rule = rule(scale);
        rule.setRoundType(roundType.length > 0 ? roundType[0] : "HALF_UP");
        assertTrue(context.operate(strategy(new FetchCalStrategy(base, "B"), stdItems), config(1L, "B")));
        assertTrue(context.operate(strategy(new FetchCalStrategy(base, "T"), stdItems), config(2L, "T")));
        assertTrue(context.operate(strategy(new RuleCalStrategy(recover, "C"), stdItems), rule));
        return context.getItemIdResultList();
    }

    private BaseCalStrategy strategy(BaseCalStrategy strategy, Map<Long, StdInsuranceItemDTO> std) {
        strategy.setInsuranceItemInfo(itemInfo);
        strategy.setInsuranceItemDTOInStd(std);
        return strategy;
    }

    private static InsuredParamConfigResultDTO rule(int scale) {
        InsuredParamConfigResultDTO rule = config(3L, "C");
        rule.setUseRoundType(true);
        rule.setScale(scale);
        rule.setRoundType("HALF_UP");
        rule.setFactorItemIds(Arrays.asList(1L, 2L));
        return rule;
    }

    private static InsuredParamConfigResultDTO config(Long itemId, String dataSource) {
        InsuredParamConfigResultDTO config = new InsuredParamConfigResultDTO();
        config.setInsuranceItemId(itemId);
        config.setDataSource(dataSource);
        return config;
    }

    private void item(Long id, String name, String storageType) {
        InsuredStandard item = new InsuredStandard();
        item.setInsuranceItemId(id);
        item.setName(name);
        item.setStorageType(storageType);
        itemInfo.put(id, item);
    }
}
