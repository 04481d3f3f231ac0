// Stand-in for the base platform's (sitbp) "II" resolver: insurance items, valued by the file's base at the date.
package kd.sit.sitbp.common.cal.impl.unicode.insurance;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sit.sitbp.service.spi.SInsurCalItemUniCodeResolver;

public class SInsurItemUniCodeResolver implements SInsurCalItemUniCodeResolver {

    public static final String TYPE = "II";

    @Override
    public String typeKey() {
        return TYPE;
    }

    @Override
    public String itemEntity() {
        return "sitbs_insuranceitem";
    }

    // 取档案在基数生效日有效的基数值；本次计算的项目由公式结果覆盖
    @Override
    public void fecthData(Map<String, Map<String, Object>> paramIdToParamMap, Map<Long, Map<String, String>> fetchErrMap,
        DynamicObjectCollection files, Set<String> fieldCodes, Date bsed) {
        Set<Long> fileIds = files.stream().map(file -> file.getLong("id")).collect(Collectors.toSet());
        QFilter filter = new QFilter("sinsurfile", "in", fileIds);
        BaseDataHisHelper.addHisVerFilter(filter, bsed);
        DynamicObjectCollection bases = new HRBaseServiceHelper("hcsi_sinsurbase").queryOriginalCollection(
            "sinsurfile.id,entryentity.insuranceitem.id,entryentity.numvalue", filter.toArray());
        for (DynamicObject base : bases) {
            String itemId = String.valueOf(base.getLong("entryentity.insuranceitem.id"));
            if (fieldCodes.contains(itemId) && base.get("entryentity.numvalue") != null) {
                paramIdToParamMap.computeIfAbsent(String.valueOf(base.getLong("sinsurfile.id")), k -> new HashMap<>(16))
                    .put(uniCode(itemId), base.getBigDecimal("entryentity.numvalue"));
            }
        }
    }
}
