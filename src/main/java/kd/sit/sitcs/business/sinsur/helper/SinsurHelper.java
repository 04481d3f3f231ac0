/*
 * Shared social-insurance lookups: one method loads the file-to-standard links valid on a given
 * date, and the other turns any row collection into a List. Both give a new empty list instead of
 * failing when their input is missing.
 */
package kd.sit.sitcs.business.sinsur.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.common.util.SITDateTimeUtils;

/**
 * 社保公共查询
 */
public class SinsurHelper {

    // 档案关联参保标准的历史版本实体
    private static final String SINSUR_FILE_STD = "hcsi_sinsurfilestd";

    /**
     * 查询档案在日期有效、且标准在给定范围内的档案-参保标准关联（sinsurfile.id 档案boid，sinsurstd.id 标准boid）
     */
    public static List<DynamicObject> getSinsurFileAndRefStd(Collection<Long> fileBoIds, Collection<Long> stdBoIds, Date date) {
        // A null or empty id set on either side returns at once without a query, so callers get an
        // empty list rather than a filter with an empty "in" list.
        if (CollectionUtils.isEmpty(fileBoIds) || CollectionUtils.isEmpty(stdBoIds)) {
            return new ArrayList<>(0);
        }
        // The date is passed through getDayDate before it feeds the history-version filter that
        // picks the link versions valid on that date.
        Date day = SITDateTimeUtils.getDayDate(date);
        QFilter filter = new QFilter("sinsurfile", "in", fileBoIds);
        filter.and("sinsurstd", "in", stdBoIds);
        BaseDataHisHelper.addHisVerFilter(filter, day);
        // Each returned row carries only the two fields sinsurfile.id and sinsurstd.id.
        return new HRBaseServiceHelper(SINSUR_FILE_STD).queryOriginalCollection("sinsurfile.id,sinsurstd.id", filter.toArray());
    }

    public static List<DynamicObject> getEntities(Collection<DynamicObject> entities) {
        if (entities == null) {
            return new ArrayList<>(0);
        }
        // A List argument is returned as is, not copied, so changes through the result reach the
        // caller's collection. Any other collection is copied into a new ArrayList in its own
        // iteration order.
        return entities instanceof List ? (List<DynamicObject>) entities : new ArrayList<>(entities);
    }
}
