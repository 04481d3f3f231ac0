// Stand-in for the base platform (sitbp) insurance item helper, reading sitbs_insuranceitem from the store.
package kd.sit.sitbp.business.insurance.helper;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sit.hcsi.common.entity.cal.InsuredStandard;

public class InsuranceItemHelper {

    // 保险项目id -> 保险项目信息；未指定id时取全部
    public static Map<Long, InsuredStandard> getInsuranceItemInfo(Optional<Collection<Long>> itemIds) {
        QFilter[] filters = itemIds.map(ids -> new QFilter("id", "in", ids).toArray()).orElse(new QFilter[0]);
        Map<Long, InsuredStandard> itemInfo = new HashMap<>(16);
        for (DynamicObject item : new HRBaseServiceHelper("sitbs_insuranceitem").queryOriginalCollection("id,name,storagetype", filters)) {
            InsuredStandard insuredStandard = new InsuredStandard();
            insuredStandard.setInsuranceItemId(item.getLong("id"));
            insuredStandard.setName(item.getString("name"));
            insuredStandard.setStorageType(item.getString("storagetype"));
            itemInfo.put(insuredStandard.getInsuranceItemId(), insuredStandard);
        }
        return itemInfo;
    }
}
