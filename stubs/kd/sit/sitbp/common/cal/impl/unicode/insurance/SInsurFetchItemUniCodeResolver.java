// Stand-in for the base platform's (sitbp) "FI" resolver: base fetch items, valued from the person's fetch data at the date.
package kd.sit.sitbp.common.cal.impl.unicode.insurance;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sit.sitbp.service.spi.SInsurCalItemUniCodeResolver;

public class SInsurFetchItemUniCodeResolver implements SInsurCalItemUniCodeResolver {

    public static final String TYPE = "FI";

    @Override
    public String typeKey() {
        return TYPE;
    }

    @Override
    public String itemEntity() {
        return "sitbs_basefetchitem";
    }

    // 无取数行的档案记为取数错误；有行但值为空时不报错，由调用方按取数失败提示
    @Override
    public void fecthData(Map<String, Map<String, Object>> paramIdToParamMap, Map<Long, Map<String, String>> fetchErrMap,
        DynamicObjectCollection files, Set<String> fieldCodes, Date bsed) {
        Set<Long> personIds = files.stream().map(file -> file.getLong("person.id")).collect(Collectors.toSet());
        QFilter filter = new QFilter("person", "in", personIds);
        filter.and("basefetchitem", "in", fieldCodes.stream().map(Long::valueOf).collect(Collectors.toList()));
        filter.and("bsed", "<=", bsed);
        filter.and("bsled", ">=", bsed);
        DynamicObjectCollection rows = new HRBaseServiceHelper("hcsi_basefetchdata")
            .queryOriginalCollection("person.id,basefetchitem.id,value", filter.toArray());
        Map<String, DynamicObject> rowMap = new HashMap<>(rows.size());
        rows.forEach(row -> rowMap.put(row.getLong("person.id") + "#" + row.getLong("basefetchitem.id"), row));
        for (DynamicObject file : files) {
            long fileId = file.getLong("id");
            for (String code : fieldCodes) {
                DynamicObject row = rowMap.get(file.getLong("person.id") + "#" + code);
                if (row == null) {
                    fetchErrMap.computeIfAbsent(fileId, k -> new HashMap<>(16)).put(uniCode(code),
                        ResManager.loadKDString("在基数生效日期时点，未找到基数取值项目“{0}”的值。", "SInsurFetchItemUniCodeResolver_0",
                            "sit-sitbp-common", getUnicodeName(uniCode(code))));
                    continue;
                }
                paramIdToParamMap.computeIfAbsent(String.valueOf(fileId), k -> new HashMap<>(16))
                    .put(uniCode(code), row.get("value"));
            }
        }
    }
}
