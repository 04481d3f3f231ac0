// Stand-in for the base-platform (sitbp) builders turning formula dependencies into calculation items.
package kd.sit.sitbp.business.formula.builder;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.service.formula.cal.vo.CalItemVO;
import kd.sit.sitbp.common.model.TaxCalContext;

public abstract class BaseFormulaNodeItemBuilder {

    // one builder per dependency type key: tax items, fetch items, accumulators
    private static final Map<String, BaseFormulaNodeItemBuilder> BUILDERS = Map.of(
            "TI", new ItemEntityNodeItemBuilder("TI", "sitbs_taxitem"),
            "FI", new ItemEntityNodeItemBuilder("FI", "sitbs_fetchitem"),
            "AC", new ItemEntityNodeItemBuilder("AC", "sitbs_accumulator"));

    public static BaseFormulaNodeItemBuilder getInstance(String typeKey) {
        return BUILDERS.get(typeKey);
    }

    // puts one CalItemVO per code of this builder's type, keyed by the full unique code
    public abstract void genCalItemVO(DynamicObject formulaDy, Set<String> codes,
            Map<String, CalItemVO> uniqueCodeCalItemMap, TaxCalContext taxCalContext);
}
