// Stand-in for the base platform's (sitbp) mutex of natural persons under base calculation, kept as store rows.
package kd.sit.sitbp.business.basecal;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class BaseCalMutexUtils {

    private static final String MUTEX = "hcsi_basecalmutex";

    // 锁定档案的自然人；已被其他计算锁定的自然人，其档案记入 errMap。返回本次锁定的自然人
    public static synchronized Collection<Long> addCalMutexData(DynamicObjectCollection files, Map<Long, String> errMap,
        String opType, Long recordId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(MUTEX);
        Set<Long> personIndexIds = files.stream().map(file -> file.getLong("personindexid")).collect(Collectors.toSet());
        Set<Long> locked = helper.queryOriginalCollection("personindexid",
                new QFilter("personindexid", "in", personIndexIds).toArray()).stream()
            .map(row -> row.getLong("personindexid")).collect(Collectors.toSet());
        Set<Long> added = new LinkedHashSet<>(personIndexIds);
        added.removeAll(locked);
        for (DynamicObject file : files) {
            if (locked.contains(file.getLong("personindexid"))) {
                errMap.put(file.getLong("id"), ResManager.loadKDString("该自然人正在进行其他计算，请稍后重试。",
                    "BaseCalMutexUtils_0", "sit-sitbp-business"));
            }
        }
        DynamicObject[] rows = added.stream().map(personIndexId -> {
            DynamicObject row = helper.generateEmptyDynamicObject();
            row.set("personindexid", personIndexId);
            row.set("optype", opType);
            row.set("record", recordId);
            return row;
        }).toArray(DynamicObject[]::new);
        helper.save(rows);
        return added;
    }

    public static synchronized void deleteCalMutexData(Collection<Long> personIndexIds) {
        if (personIndexIds == null || personIndexIds.isEmpty()) {
            return;
        }
        new HRBaseServiceHelper(MUTEX).deleteByFilter(new QFilter("personindexid", "in", personIndexIds).toArray());
    }
}
