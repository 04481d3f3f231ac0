// Stand-in for the base-platform (sitbp) history-data helper: filters on the version flag of history entities.
package kd.sit.sitbp.business.history;

import kd.bos.orm.query.QFilter;

public class BaseDataHisHelper {

    private BaseDataHisHelper() {
    }

    // 历史版本行
    public static void addHisVerFilter(QFilter filter) {
        filter.and("iscurrentversion", "=", Boolean.FALSE);
    }

    // 当前版本行
    public static void addHisCurrFilter(QFilter filter) {
        filter.and("iscurrentversion", "=", Boolean.TRUE);
    }
}
