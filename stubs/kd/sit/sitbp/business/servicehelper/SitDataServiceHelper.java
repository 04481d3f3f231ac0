// Stand-in for the base platform's (sitbp) data service helper: whole-object queries, select lists and save options.
package kd.sit.sitbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.common.model.PropertiesQueryInfo;

public class SitDataServiceHelper {

    /** Keeps every property that is not ignored. */
    public static final Predicate<String> DEFAULT_FILTER = prop -> true;

    public static DynamicObject[] commonQuery(PropertiesQueryInfo info, QFilter[] filters) {
        return commonQuery(info, filters, null);
    }

    public static DynamicObject[] commonQuery(PropertiesQueryInfo info, QFilter[] filters, String orderBy) {
        return new HRBaseServiceHelper(info.getEntityNumber())
                .query(toQueryProperties(info, DEFAULT_FILTER), filters, orderBy);
    }

    /** "id", then each entry property as entry.prop (an entry always brings its id), leaving out ignored ones. */
    public static String toQueryProperties(PropertiesQueryInfo info, Predicate<String> filter) {
        List<String> props = new ArrayList<>();
        props.add("id");
        for (Map.Entry<String, Set<String>> entry : info.getSubProps().entrySet()) {
            props.add(entry.getKey() + ".id");
            for (String prop : entry.getValue()) {
                String path = entry.getKey() + "." + prop;
                if (!props.contains(path) && filter.test(path) && !info.getIgnoreProps().contains(prop)) {
                    props.add(path);
                }
            }
        }
        return String.join(",", props);
    }

    public static OperateOption unLimitPermissionOption() {
        return OperateOption.create();
    }

    public static String resolveMessage(OperationResult res) {
        return res.getMessage();
    }
}
