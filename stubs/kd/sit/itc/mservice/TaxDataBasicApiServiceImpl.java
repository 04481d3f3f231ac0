// Stand-in for the tax app's (itc) tax-data-basic service: creates and confirms per-period tax-file versions in the store.
package kd.sit.itc.mservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.common.entity.TaxTaskEntity;

public class TaxDataBasicApiServiceImpl {

    private static final String[] COPY_FIELDS = {"taxunit", "org", "employment", "taxperson", "percre", "declarestatus"};

    /** One new, unconfirmed basic of the task period per file that has a valid version then; files without one get none. */
    public static List<DynamicObject> createNewTaxDataBasic(TaxTaskEntity task, Set<Long> taxFileIds) {
        Map<Long, DynamicObject> versions = validVersions(taxFileIds, task.getEndDate());
        HRBaseServiceHelper helper = new HRBaseServiceHelper("itc_taxdatabasic");
        List<DynamicObject> created = new ArrayList<>(versions.size());
        for (DynamicObject version : versions.values()) {
            DynamicObject basic = helper.generateEmptyDynamicObject();
            fromVersion(basic, version);
            basic.set("yearmonth", task.yearMonth());
            basic.set("status", "A");
            basic.set("srcrefnum", 0);
            basic.set("calstatus", "0");
            basic.set("caltimes", 0);
            created.add(basic);
        }
        return Arrays.asList(helper.save(created.toArray(new DynamicObject[0])));
    }

    /** Confirms the basics: each points at its file's version valid at the task end and becomes audited. */
    public static List<DynamicObject> updateAssignTaxDataBasicDys(TaxTaskEntity task, List<DynamicObject> basics) {
        List<Long> fileIds = new ArrayList<>(basics.size());
        basics.forEach(basic -> fileIds.add(basic.getLong("taxfile.boid")));
        Map<Long, DynamicObject> versions = validVersions(fileIds, task.getEndDate());
        HRBaseServiceHelper helper = new HRBaseServiceHelper("itc_taxdatabasic");
        List<DynamicObject> confirmed = new ArrayList<>(basics.size());
        for (DynamicObject basic : basics) {
            DynamicObject row = helper.loadSingle(basic.getLong("id"));
            DynamicObject version = versions.get(basic.getLong("taxfile.boid"));
            if (row == null) {
                continue;
            }
            if (version != null) {
                fromVersion(row, version);
            }
            row.set("status", "C");
            confirmed.add(row);
        }
        return Arrays.asList(helper.save(confirmed.toArray(new DynamicObject[0])));
    }

    private static void fromVersion(DynamicObject basic, DynamicObject version) {
        basic.set("taxfile", version.getLong("id"));
        for (String field : COPY_FIELDS) {
            basic.set(field, version.get(field));
        }
    }

    private static Map<Long, DynamicObject> validVersions(Collection<Long> fileIds, Date date) {
        QFilter filter = new QFilter("boid", "in", fileIds);
        BaseDataHisHelper.addHisVerFilter(filter, date);
        filter.and("status", "=", "C");
        Map<Long, DynamicObject> versions = new HashMap<>(fileIds.size());
        for (DynamicObject version : new HRBaseServiceHelper("itc_taxfile").query("id,boid", new QFilter[]{filter})) {
            versions.put(version.getLong("boid"), version);
        }
        return versions;
    }
}
