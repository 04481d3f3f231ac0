// Stand-in for the insurance-file app (hcsi) service ISinsurFileService, reading the in-memory store.
package kd.sit.hcsi.mservice;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.common.util.SITDateTimeUtils;

public class ISinsurFileServiceImpl {

    // 按档案版本查询期间截止日有效的社保人员版本：[{fileVId, sinsurPerson}]
    public static List<Map<String, Object>> getSinsurPersonByFileVIds(List<Map<String, Object>> fileVIdPeriodEndDates) {
        List<Map<String, Object>> result = new ArrayList<>(fileVIdPeriodEndDates.size());
        HRBaseServiceHelper fileHelper = new HRBaseServiceHelper("hcsi_sinsurfile");
        HRBaseServiceHelper personHelper = new HRBaseServiceHelper("hcsi_sinsurperson");
        for (Map<String, Object> fileVIdPeriodEndDate : fileVIdPeriodEndDates) {
            Long fileVId = ((Number) fileVIdPeriodEndDate.get("fileVId")).longValue();
            Date day = SITDateTimeUtils.getDayDate((Date) fileVIdPeriodEndDate.get("periodEndDate"));
            DynamicObject file = fileHelper.queryOne("id,person.id", new QFilter("id", "=", fileVId).toArray());
            DynamicObject sinsurPerson = null;
            if (file != null) {
                QFilter filter = new QFilter("person", "=", file.getLong("person.id"));
                BaseDataHisHelper.addHisVerFilter(filter, day);
                sinsurPerson = personHelper.queryOne("id,person.id,placeofwelfare.id", filter.toArray());
            }
            Map<String, Object> fileVIdPerson = new HashMap<>(4);
            fileVIdPerson.put("fileVId", fileVId);
            fileVIdPerson.put("sinsurPerson", sinsurPerson);
            result.add(fileVIdPerson);
        }
        return result;
    }

    // 按险种变更档案基数（历史版本）：[{uniqueCode: "档案id#险种id", sinSurFileBase}] → {status, message, data}
    public static Map<String, Object> hisChangeSinSurFileBases(List<Map<String, Object>> params) {
        return new kd.sdk.sit.hcsi.service.sinsurfilebase.SinSurFileBaseHelper().hisChangeSinSurFileBases(params);
    }
}
