/*
 * Rule strategy: returns the item's recover value when one exists. Otherwise it multiplies the
 * values of the entry's factor items that were already computed in this context.
 */
package kd.sit.sitcs.business.sinsur.cal.strategy;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;

import kd.bos.orm.util.CollectionUtils;
import kd.sit.sitbp.common.entity.social.InsuredParamConfigResultDTO;
import kd.sit.sitcs.common.entity.SocialDetailResultDTO;

/**
 * 规则计算策略：有恢复值（任务调整值）时取恢复值，否则按分录规则用已算出的项目相乘（如 基数 × 比例）并按分录舍入
 */
public class RuleCalStrategy extends BaseCalStrategy {

    // 保险项目id -> 恢复值
    private final Map<Long, BigDecimal> recoverValueMap;

    public RuleCalStrategy(Map<Long, BigDecimal> recoverValueMap, String dataSource) {
        super(dataSource);
        this.recoverValueMap = recoverValueMap;
    }

    @Override
    SocialDetailResultDTO cal(InsuredParamConfigResultDTO configResult, Map<Long, BigDecimal> calValueMap) {
        Long itemId = configResult.getInsuranceItemId();
        BigDecimal value = recoverValueMap.get(itemId);
        // A recover value skips both the factors and rounding.
        if (value != null) {
            return buildResult(itemId, value);
        }
        List<Long> factorItemIds = configResult.getFactorItemIds();
        if (CollectionUtils.isEmpty(factorItemIds)) {
            // With no factors there is nothing to compute; a null return makes CalStrategyContext
            // mark the detail failed.
            return null;
        }
        // The product starts at one, so a base of 5000 and a rate of 0.08 give 400.00.
        value = BigDecimal.ONE;
        for (Long factorItemId : factorItemIds) {
            BigDecimal factor = calValueMap.get(factorItemId);
            // 参与计算的项目没有值，无法计算
            if (factor == null) {
                return null;
            }
            value = value.multiply(factor);
        }
        if (configResult.isUseRoundType()) {
            // Rounding applies only when the entry asks for it: scale 2 rounding half up turns
            // 123.456 into 123.46. An invalid round type makes RoundingMode.valueOf throw.
            value = value.setScale(configResult.getScale(), RoundingMode.valueOf(configResult.getRoundType()));
        }
        return buildResult(itemId, value);
    }
}
