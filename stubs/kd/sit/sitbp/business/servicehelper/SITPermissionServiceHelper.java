// Stand-in for the base-platform (sitbp) data-permission service: data rules are sitbp_datarule rows per user.
package kd.sit.sitbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public class SITPermissionServiceHelper {

    private SITPermissionServiceHelper() {
    }

    public static List<QFilter> getAuthorizedDataRuleQFilter(String appId, String entityNumber, String permItemId) {
        return queryRules(entityNumber, new QFilter("permitem", "=", permItemId));
    }

    public static List<QFilter> getAuthorizedDataRuleQFilterByOpKey(String appId, String entityNumber, String opKey) {
        return queryRules(entityNumber, new QFilter("opkey", "=", opKey));
    }

    // 无规则行 = 无权限(null)；规则行的 prop/op/value 组成数据规则，prop 为空的行表示全部数据
    private static List<QFilter> queryRules(String entityNumber, QFilter permFilter) {
        QFilter filter = new QFilter("user", "=", RequestContext.get().getCurrUserId());
        filter.and(new QFilter("entitynumber", "=", entityNumber));
        filter.and(permFilter);
        DynamicObject[] rules = new HRBaseServiceHelper("sitbp_datarule").query("prop,op,value", filter.toArray());
        if (rules.length == 0) {
            return null;
        }
        List<QFilter> filters = new ArrayList<>(rules.length);
        for (DynamicObject rule : rules) {
            if (HRStringUtils.isNotEmpty(rule.getString("prop"))) {
                filters.add(new QFilter(rule.getString("prop"), rule.getString("op"), rule.get("value")));
            }
        }
        return filters;
    }
}
