// Stand-in for the SDK's service of the insurance-file app (hcsi) saving file standards and bases as history versions.
package kd.sdk.sit.hcsi.service.sinsurfilebase;

import java.math.BigDecimal;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.business.basecal.BaseCalHelper;

@SuppressWarnings("unchecked")
public class SinSurFileBaseHelper {

    private static final Date MAX_DATE = DynamicObject.toDate("2999-12-31");

    // 未审核档案：覆盖档案的参保标准与基数，不留历史
    public Map<String, Object> saveSinSurFileStdAndBases(List<Map<String, Object>> params) {
        return handle(params, param -> saveStdAndBases(param, false));
    }

    // 已审核档案：自基数生效日起新增版本，之前的版本截止到前一天
    public Map<String, Object> hisChangeSinSurFileStdAndBases(List<Map<String, Object>> params) {
        return handle(params, param -> saveStdAndBases(param, true));
    }

    // 按险种变更基数，档案沿用基数生效日引用的参保标准；uniqueCode 为 "档案id#险种id"
    public Map<String, Object> hisChangeSinSurFileBases(List<Map<String, Object>> params) {
        return handle(params, param -> {
            Map<String, Object> base = (Map<String, Object>) param.get("sinSurFileBase");
            long fileId = ((Number) base.get("sinSurFileId")).longValue();
            Date bsed = (Date) base.get("bsed");
            Long stdId = BaseCalHelper.getSinsurFileAndRefStd(Collections.singletonList(fileId), bsed).get(fileId);
            saveBase(fileId, stdId, base, bsed, true);
        });
    }

    private void saveStdAndBases(Map<String, Object> param, boolean his) {
        Map<String, Object> fileStd = (Map<String, Object>) param.get("sinSurFileStd");
        long fileId = ((Number) fileStd.get("sinSurFileId")).longValue();
        Long stdId = (Long) fileStd.get("sinSurStdId");
        Date bsed = (Date) fileStd.get("bsed");
        DynamicObject row = new HRBaseServiceHelper("hcsi_sinsurfilestd").generateEmptyDynamicObject();
        row.set("sinsurfile", fileId);
        row.set("sinsurstd", stdId);
        saveVersion("hcsi_sinsurfilestd", new QFilter("sinsurfile", "=", fileId), row, bsed, his);
        for (Map<String, Object> base : (List<Map<String, Object>>) param.get("sinSurFileBases")) {
            saveBase(fileId, stdId, base, bsed, his);
        }
    }

    // 未传入的保险属性沿用基数生效日有效版本的值
    private void saveBase(long fileId, Long stdId, Map<String, Object> base, Date bsed, boolean his) {
        long typeId = ((Number) base.get("welfareTypeId")).longValue();
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_sinsurbase");
        Map<Long, String> values = new LinkedHashMap<>(4);
        QFilter current = baseKey(fileId, typeId);
        BaseDataHisHelper.addHisVerFilter(current, bsed);
        for (DynamicObject previous : helper.query("entryentity", current.toArray())) {
            previous.getDynamicObjectCollection("entryentity")
                .forEach(entry -> values.put(entry.getLong("insuranceprop.id"), entry.getString("numvalue")));
        }
        for (Map<String, Object> item : (List<Map<String, Object>>) base.get("insuranceItem")) {
            BigDecimal value = (BigDecimal) item.get("insurancePropValue");
            values.put((Long) item.get("insurancePropId"), value == null ? null : value.toPlainString());
        }
        Map<Long, Long> propItems = new HashMap<>(4);
        new HRBaseServiceHelper("sitbs_insuranceitem").queryOriginalCollection("id,insurancetypeattr.id",
                new QFilter("group", "=", typeId).toArray())
            .forEach(item -> propItems.put(item.getLong("insurancetypeattr.id"), item.getLong("id")));
        DynamicObject row = helper.generateEmptyDynamicObject();
        row.set("sinsurfile", fileId);
        row.set("sinsurstd", stdId);
        row.set("welfaretype", typeId);
        row.set("insured", base.get("insured"));
        values.forEach((propId, value) -> {
            DynamicObject entry = row.getDynamicObjectCollection("entryentity").addNew();
            entry.set("insuranceprop", propId);
            entry.set("insuranceitem", propItems.get(propId));
            entry.set("numvalue", value);
        });
        saveVersion("hcsi_sinsurbase", baseKey(fileId, typeId), row, bsed, his);
    }

    private static QFilter baseKey(long fileId, long typeId) {
        return new QFilter("sinsurfile", "=", fileId).and("welfaretype", "=", typeId);
    }

    private static void saveVersion(String entity, QFilter key, DynamicObject row, Date bsed, boolean his) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        key.and("iscurrentversion", "=", Boolean.FALSE);
        for (DynamicObject old : helper.query("id,bsed,bsled", key.toArray())) {
            if (!his || !old.getDate("bsed").before(bsed)) {
                helper.delete(new Object[] {old.getPkValue()});
            } else if (!old.getDate("bsled").before(bsed)) {
                old.set("bsled", Date.from(bsed.toInstant().minus(1, ChronoUnit.DAYS)));
                helper.updateOne(old);
            }
        }
        row.set("bsed", bsed);
        row.set("bsled", MAX_DATE);
        row.set("iscurrentversion", Boolean.FALSE);
        row.set("datastatus", "1");
        row.set("status", "C");
        helper.saveOne(row);
    }

    // 返回 {status, message, data:[{uniqueCode, message}]}；不存在的档案逐个失败，异常时整批回滚并返回 500
    private Map<String, Object> handle(List<Map<String, Object>> params, Consumer<Map<String, Object>> saver) {
        Map<String, Object> result = new HashMap<>(4);
        List<Map<String, Object>> fails = new ArrayList<>(10);
        result.put("status", 200);
        result.put("message", "");
        result.put("data", fails);
        HRBaseServiceHelper fileHelper = new HRBaseServiceHelper("hcsi_sinsurfile");
        try (TXHandle tx = TX.required()) {
            try {
                for (Map<String, Object> param : params) {
                    String uniqueCode = (String) param.get("uniqueCode");
                    if (fileHelper.loadSingle(Long.valueOf(uniqueCode.split("#")[0])) == null) {
                        Map<String, Object> fail = new HashMap<>(4);
                        fail.put("uniqueCode", uniqueCode);
                        fail.put("message",
                            ResManager.loadKDString("社保档案不存在。", "SinSurFileBaseHelper_0", "sit-hcsi-business"));
                        fails.add(fail);
                        continue;
                    }
                    saver.accept(param);
                }
            } catch (RuntimeException e) {
                tx.markRollback();
                result.put("status", 500);
                result.put("message", String.valueOf(e.getMessage()));
            }
        }
        return result;
    }
}
