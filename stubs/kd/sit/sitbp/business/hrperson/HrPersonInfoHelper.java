// Stand-in for the base platform (sitbp) helper filling a person's HR versions valid at a date from the store.
package kd.sit.sitbp.business.hrperson;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.common.entity.HrpiPersonInfoDTO;
import kd.sit.sitbp.common.util.SITDateTimeUtils;

public class HrPersonInfoHelper {

    public static void initHrpiPersonInfoDTO(List<HrpiPersonInfoDTO> personInfos, Date date) {
        Map<Long, Long> personToPercreV = queryVersionIds("hrpi_percre", "person",
                personInfos.stream().map(HrpiPersonInfoDTO::getPersonHrId).collect(Collectors.toSet()), date,
                new QFilter("ismajor", "=", true));
        Map<Long, Long> employeeToJobRelV = queryVersionIds("hrpi_empjobrel", "employee",
                personInfos.stream().map(HrpiPersonInfoDTO::getEmployeeId).collect(Collectors.toSet()), date, null);
        for (HrpiPersonInfoDTO personInfo : personInfos) {
            personInfo.setPercrevId(personToPercreV.get(personInfo.getPersonHrId()));
            personInfo.setEmpjobrelvId(employeeToJobRelV.get(personInfo.getEmployeeId()));
        }
    }

    // 主体id -> 日期有效的历史版本id
    private static Map<Long, Long> queryVersionIds(String entity, String ownerField, Object ownerIds, Date date, QFilter extra) {
        Date day = SITDateTimeUtils.getDayDate(date);
        QFilter filter = new QFilter(ownerField, "in", ownerIds);
        BaseDataHisHelper.addHisVerFilter(filter, day);
        if (extra != null) {
            filter.and(extra);
        }
        Map<Long, Long> result = new HashMap<>(16);
        for (DynamicObject row : new HRBaseServiceHelper(entity).queryOriginalCollection("id," + ownerField + ".id", filter.toArray())) {
            result.put(row.getLong(ownerField + ".id"), row.getLong("id"));
        }
        return result;
    }
}
