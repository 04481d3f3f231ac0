/*
 * Holds the state of calculating one file's items for one insurance type. Each operate call runs a
 * strategy on one config entry and records the result. Values already computed are passed to later
 * strategies through itemIdValueMap, so entries must be operated in dependency order. A rule whose
 * factor has not been computed yet returns null, and that fails the detail.
 */
package kd.sit.sitcs.business.sinsur.cal.strategy;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sit.sitbp.common.entity.social.InsuredParamConfigResultDTO;
import kd.sit.sitcs.business.sinsur.cal.helper.CalHelper;
import kd.sit.sitcs.common.entity.SocialDetailDTO;
import kd.sit.sitcs.common.entity.SocialDetailResultDTO;
import kd.sit.sitcs.common.enums.SocialCalErrorEnum;

/**
 * 一个档案一个险种的计算上下文：按配置顺序执行策略并收集项目结果
 */
public class CalStrategyContext {

    private static final Log log = LogFactory.getLog(CalStrategyContext.class);

    private final Long insurTypeId;

    private final Long currencyId;

    private final SocialDetailDTO detailDTO;

    // 保险项目id -> 结果，按计算顺序
    private final Map<Long, SocialDetailResultDTO> itemIdResultMap = new LinkedHashMap<>(16);

    // 保险项目id -> 已算出的值，供后续规则使用
    private final Map<Long, BigDecimal> itemIdValueMap = new HashMap<>(16);

    public CalStrategyContext(Long insurTypeId, Long currencyId, SocialDetailDTO detailDTO) {
        this.insurTypeId = insurTypeId;
        this.currencyId = currencyId;
        this.detailDTO = detailDTO;
    }

    /**
     * 计算一个配置分录；无法计算时明细标记失败并返回false
     */
    public boolean operate(BaseCalStrategy calStrategy, InsuredParamConfigResultDTO configResult) {
        Long itemId = configResult.getInsuranceItemId();
        // The strategy gets the live map of values computed so far in this context.
        SocialDetailResultDTO result = calStrategy.cal(configResult, itemIdValueMap);
        if (result == null) {
            log.info("CalStrategyContext.operate: file {}, insurType {}, item {} can not be calculated",
                    detailDTO.getSinsurfileId(), insurTypeId, itemId);
            // The detail is marked failed, but results recorded earlier stay; the caller decides
            // whether to go on.
            CalHelper.setCalFail(detailDTO, SocialCalErrorEnum.ITEM_CAL_FAIL, calStrategy.getItemName(itemId));
            return false;
        }
        result.setCurrencyId(currencyId);
        itemIdResultMap.put(itemId, result);
        // amountvalue wins; otherwise numvalue is parsed back, so "0.08" becomes 0.08. A result
        // with a null value is still recorded, but it removes any earlier value for that item, so
        // later rules treat the item as missing.
        BigDecimal value = result.getAmountvalue() != null ? result.getAmountvalue()
                : result.getNumvalue() != null ? new BigDecimal(result.getNumvalue()) : null;
        if (value == null) {
            itemIdValueMap.remove(itemId);
        } else {
            itemIdValueMap.put(itemId, value);
        }
        return true;
    }

    public List<SocialDetailResultDTO> getItemIdResultList() {
        // Returns a copy in the order items were first put; recomputing an item keeps its first
        // position and stores the new result.
        return new ArrayList<>(itemIdResultMap.values());
    }
}
