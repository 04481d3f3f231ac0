// Stand-in for the base-platform (sitbp) local split: spreads calculated tax-data values back over the raw rows.
package kd.sit.sitbp.business.algo;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.sit.sitbp.common.entity.TaxItemEntity;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.CalTaxTypeEnum;
import kd.sit.sitbp.common.enums.DataRoundEnum;
import kd.sit.sitbp.common.model.TaxCalContext;
import kd.sit.sitbp.common.util.dataround.BaseDataRoundHandler;

public class TaxDataLocalSplitAlgoHandler extends TaxDataBaseAlgoHandler {

    /**
     * Each tax-result item of the row is shared out over the live raw rows in proportion to the
     * declared values each raw row brought (evenly when they brought none); parts are rounded to
     * the item's scale and the last raw row takes the remainder, so the parts add up to the value.
     */
    @Override
    protected String handleRow(DynamicObject taxData, List<DynamicObject> rawRows, TaxTaskEntity task,
            TaxCalContext context) {
        List<DynamicObject> raws = new ArrayList<>(rawRows.size());
        List<BigDecimal> weights = new ArrayList<>(rawRows.size());
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject raw : rawRows) {
            if ("E".equals(raw.getString("status"))) {
                continue;
            }
            BigDecimal weight = BigDecimal.ZERO;
            for (DynamicObject entry : raw.getDynamicObjectCollection("entryentity")) {
                BigDecimal value = DynamicObject.toDecimal(entry.get("calvalue"));
                if (value != null && !CalTaxTypeEnum.fromTaxByCode(entry.getString("datadirect"))) {
                    weight = weight.add(value);
                }
            }
            raws.add(raw);
            weights.add(weight);
            total = total.add(weight);
        }
        if (raws.isEmpty()) {
            return null;
        }
        boolean even = total.signum() == 0;
        for (DynamicObject item : taxData.getDynamicObjectCollection("entryentity")) {
            long itemId = item.getLong("taxitem");
            TaxItemEntity taxItem = taxItem(itemId, task, context);
            if (taxItem == null || !CalTaxTypeEnum.fromTaxById(taxItem.getCaltaxtypeId())) {
                continue;
            }
            Object calValue = item.get("calvalue");
            BigDecimal value = DynamicObject.toDecimal(calValue);
            if (value == null) {
                if (calValue == null || "".equals(calValue)) {
                    continue;
                }
                return ResManager.loadKDString("个税项目{0}的计算结果{1}不是数字，无法拆分到源数据。",
                        "TaxDataLocalSplitAlgoHandler_1", "sit-sitbp-business", itemId, calValue);
            }
            String round = DataRoundEnum.nameById(taxItem.getDataRoundId());
            BigDecimal rest = value;
            for (int i = 0; i < raws.size(); i++) {
                BigDecimal part = rest;
                if (i < raws.size() - 1) {
                    BigDecimal share = even ? value.divide(BigDecimal.valueOf(raws.size()), MathContext.DECIMAL64)
                            : value.multiply(weights.get(i)).divide(total, MathContext.DECIMAL64);
                    part = BaseDataRoundHandler.handle(share, round, taxItem.getDataPrecisionScale());
                    rest = rest.subtract(part);
                }
                rawItem(raws.get(i), itemId).set("calvalue", part);
            }
        }
        return null;
    }

    private DynamicObject rawItem(DynamicObject raw, long itemId) {
        for (DynamicObject entry : raw.getDynamicObjectCollection("entryentity")) {
            if (entry.getLong("taxitem") == itemId) {
                return entry;
            }
        }
        DynamicObject entry = raw.getDynamicObjectCollection("entryentity").addNew();
        entry.set("taxitem", itemId);
        entry.set("entryyearmonth", raw.get("yearmonth"));
        entry.set("datadirect", CalTaxTypeEnum.TAX_RESULT.getCode());
        return entry;
    }
}
