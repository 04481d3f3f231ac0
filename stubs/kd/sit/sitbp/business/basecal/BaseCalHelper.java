// Stand-in for the base platform's (sitbp) base-calculation helper: standards of files and the record counts.
package kd.sit.sitbp.business.basecal;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class BaseCalHelper {

    // 同一计算记录的多个线程并发累加
    public static synchronized void updateCalRecord(Long recordId, int successCount, int failCount) {
        if (recordId == null) {
            return;
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_basecalrecord");
        DynamicObject record = helper.queryOne("id,successcount,failcount", recordId);
        if (record == null) {
            return;
        }
        record.set("successcount", record.getInt("successcount") + successCount);
        record.set("failcount", record.getInt("failcount") + failCount);
        helper.saveOne(record);
    }

    // 档案id -> 基数生效日档案引用的参保标准id；无引用的档案不在结果中
    public static Map<Long, Long> getSinsurFileAndRefStd(List<Long> fileIds, Date bsed) {
        Map<Long, Long> result = new HashMap<>(fileIds.size());
        new HRBaseServiceHelper("hcsi_sinsurfilestd").queryOriginalCollection("sinsurfile.id,sinsurstd.id",
                BaseDataHisHelper.addHisVerFilter(new QFilter("sinsurfile", "in", fileIds), bsed).toArray())
            .forEach(row -> result.put(row.getLong("sinsurfile.id"), row.getLong("sinsurstd.id")));
        return result;
    }

    // 参保标准id -> 基数生效日有效的标准版本（boid 为标准id）中保险项目所属的险种；无有效版本的标准不在结果中
    public static Map<Long, Set<Long>> getInsuranceStandardInsuranceType(Collection<Long> stdIds, Date bsed) {
        Map<Long, Set<Long>> result = new HashMap<>(16);
        QFilter filter = BaseDataHisHelper.addHisVerFilter(new QFilter("boid", "in", stdIds), bsed);
        filter.and("status", "=", "C");
        for (DynamicObject std : new HRBaseServiceHelper("sitbs_sinsurstd").query("boid,entryentity", filter.toArray())) {
            Set<Long> types = result.computeIfAbsent(std.getLong("boid"), k -> new HashSet<>(16));
            std.getDynamicObjectCollection("entryentity")
                .forEach(entry -> types.add(entry.getLong("insuranceitem.group.id")));
        }
        return result;
    }
}
