// Stand-in for the base-platform (sitbp) operation mutex: held mutexes are sitbp_mutex rows, operation names sitbp_operation rows.
package kd.sit.sitbp.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class MutexServiceHelper {

    private MutexServiceHelper() {
    }

    // 强制释放单据上该操作的互斥锁，不论持有人
    public static void releaseForce(String entityNumber, String billId, String opKey) {
        QFilter filter = new QFilter("entitynumber", "=", entityNumber);
        filter.and(new QFilter("billid", "=", billId));
        filter.and(new QFilter("opkey", "=", opKey));
        new HRBaseServiceHelper("sitbp_mutex").deleteByFilter(filter.toArray());
    }

    public static String getOperateName(String entityNumber, String opKey) {
        QFilter filter = new QFilter("entitynumber", "=", entityNumber);
        filter.and(new QFilter("opkey", "=", opKey));
        DynamicObject operation = new HRBaseServiceHelper("sitbp_operation").queryOne("name", filter.toArray());
        return operation == null ? opKey : operation.getString("name");
    }
}
