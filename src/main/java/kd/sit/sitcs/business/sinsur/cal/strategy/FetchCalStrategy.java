/*
 * Fetch strategy. When the data source is "T", the value comes from the item's definition in the
 * standard; for any other source it comes from the file's base value map. calValueMap is never
 * read.
 */
package kd.sit.sitcs.business.sinsur.cal.strategy;

import java.math.BigDecimal;
import java.util.Map;

import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sit.sitbp.entity.StdInsuranceItemDTO;
import kd.sit.sitbp.common.entity.social.InsuredParamConfigResultDTO;
import kd.sit.sitcs.common.entity.SocialDetailResultDTO;

/**
 * 取数策略：数据来源T取标准中的项目值，其他取档案的社保基数值；没有值时结果为空值
 */
public class FetchCalStrategy extends BaseCalStrategy {

    private static final String DATA_SOURCE_STANDARD = "T";

    // 保险项目id -> 社保基数值
    private final Map<Long, String> baseValueMap;

    public FetchCalStrategy(Map<Long, String> baseValueMap, String dataSource) {
        super(dataSource);
        this.baseValueMap = baseValueMap;
    }

    @Override
    SocialDetailResultDTO cal(InsuredParamConfigResultDTO configResult, Map<Long, BigDecimal> calValueMap) {
        Long itemId = configResult.getInsuranceItemId();
        BigDecimal value = null;
        if (DATA_SOURCE_STANDARD.equals(dataSource)) {
            // With no standard map, or no entry for the item, the value is null. That gives a
            // null-valued result, not a failure.
            StdInsuranceItemDTO stdItem = insuranceItemDTOInStd == null ? null : insuranceItemDTOInStd.get(itemId);
            value = stdItem == null ? null : stdItem.getValue();
        } else {
            String baseValue = baseValueMap.get(itemId);
            // A null or empty base string gives null; a non-numeric string makes new BigDecimal
            // throw NumberFormatException.
            value = HRStringUtils.isEmpty(baseValue) ? null : new BigDecimal(baseValue);
        }
        return buildResult(itemId, value);
    }
}
