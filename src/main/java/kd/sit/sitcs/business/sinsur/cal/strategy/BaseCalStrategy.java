/*
 * Base of the insurance item calculation strategies. A subclass computes the value for one config
 * entry, and buildResult wraps that value as a result carrying the item id and the data source.
 * Both item maps are set after construction and read with null checks. A strategy with neither map
 * set still builds results, only without a storage type or item names.
 */
package kd.sit.sitcs.business.sinsur.cal.strategy;

import java.math.BigDecimal;
import java.util.Map;

import kd.sdk.sit.hcsi.common.entity.cal.InsuredStandard;
import kd.sdk.sit.sitbp.entity.StdInsuranceItemDTO;
import kd.sit.sitbp.common.entity.social.InsuredParamConfigResultDTO;
import kd.sit.sitcs.common.entity.SocialDetailResultDTO;

/**
 * 保险项目计算策略
 */
public abstract class BaseCalStrategy {

    // 存储在金额字段的存储类型
    private static final String STORAGE_TYPE_AMOUNT = "amount";

    /**
     * Data source code, stamped as datasrc on every result this strategy builds.
     */
    protected final String dataSource;

    // 保险项目id -> 保险项目信息
    protected Map<Long, InsuredStandard> insuranceItemInfo;

    // 保险项目id -> 标准中的项目定义，可能为null
    protected Map<Long, StdInsuranceItemDTO> insuranceItemDTOInStd;

    protected BaseCalStrategy(String dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * 计算配置分录的项目结果，calValueMap为本险种已算出的项目值；无法计算时返回null
     */
    abstract SocialDetailResultDTO cal(InsuredParamConfigResultDTO configResult, Map<Long, BigDecimal> calValueMap);

    protected SocialDetailResultDTO buildResult(Long itemId, BigDecimal value) {
        SocialDetailResultDTO result = new SocialDetailResultDTO();
        result.setInsuranceItemId(itemId);
        result.setDatasrc(dataSource);
        // A null value gives a result with isnull true and neither value field set.
        result.setIsnull(value == null);
        InsuredStandard item = insuranceItemInfo == null ? null : insuranceItemInfo.get(itemId);
        String storageType = item == null ? null : item.getStorageType();
        result.setStoragetype(storageType);
        // Only an item whose storage type is "amount" gets the value in amountvalue. Any other or
        // missing type stores it as a plain string in numvalue, so 0.080 is stored as "0.080" and
        // not in exponent form.
        if (value != null && STORAGE_TYPE_AMOUNT.equals(storageType)) {
            result.setAmountvalue(value);
        } else if (value != null) {
            result.setNumvalue(value.toPlainString());
        }
        return result;
    }

    String getItemName(Long itemId) {
        InsuredStandard item = insuranceItemInfo == null ? null : insuranceItemInfo.get(itemId);
        // An unknown item falls back to its id as text, so error messages still have something to
        // show.
        return item == null ? String.valueOf(itemId) : item.getName();
    }

    public void setInsuranceItemInfo(Map<Long, InsuredStandard> insuranceItemInfo) {
        this.insuranceItemInfo = insuranceItemInfo;
    }

    public void setInsuranceItemDTOInStd(Map<Long, StdInsuranceItemDTO> insuranceItemDTOInStd) {
        this.insuranceItemDTOInStd = insuranceItemDTOInStd;
    }
}
