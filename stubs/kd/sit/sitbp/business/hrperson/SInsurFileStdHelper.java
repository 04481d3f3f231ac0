// Stand-in for the base platform (sitbp) helper reading the standard items a file's standard version defines.
package kd.sit.sitbp.business.hrperson;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sit.sitbp.entity.StdInsuranceItemDTO;
import kd.sit.sitbp.common.entity.HrpiPersonInfoDTO;

public class SInsurFileStdHelper {

    // 档案版本id -> (保险项目id -> 标准版本中的项目定义)
    public static Map<Long, Map<Long, StdInsuranceItemDTO>> querySinsurFileRefStandardItem(List<HrpiPersonInfoDTO> personInfos,
            Map<Long, Long> fileBoIdToStdVId, Date periodEndDate) {
        Set<Long> stdVIds = new HashSet<>(fileBoIdToStdVId.values());
        stdVIds.remove(null);
        Map<Long, Map<Long, StdInsuranceItemDTO>> stdVIdToItems = new HashMap<>(stdVIds.size());
        for (DynamicObject row : new HRBaseServiceHelper("sitbs_sinsurstd").queryOriginalCollection(
                "id,entryentity.insuranceitem.id,entryentity.itemvalue", new QFilter("id", "in", stdVIds).toArray())) {
            StdInsuranceItemDTO item = new StdInsuranceItemDTO();
            item.setInsuranceItemId(row.getLong("entryentity.insuranceitem.id"));
            item.setValue(row.get("entryentity.itemvalue") == null ? null : row.getBigDecimal("entryentity.itemvalue"));
            stdVIdToItems.computeIfAbsent(row.getLong("id"), key -> new HashMap<>(8)).put(item.getInsuranceItemId(), item);
        }
        Map<Long, Map<Long, StdInsuranceItemDTO>> result = new HashMap<>(personInfos.size());
        for (HrpiPersonInfoDTO personInfo : personInfos) {
            Map<Long, StdInsuranceItemDTO> items = stdVIdToItems.get(fileBoIdToStdVId.get(personInfo.getSinsurFileBoId()));
            if (items != null) {
                result.put(personInfo.getSinsurFileVId(), items);
            }
        }
        return result;
    }
}
