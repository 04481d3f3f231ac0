// Stand-in for the base-platform (sitbp) history-data helper: filters on the version flag of history entities.
package kd.sit.sitbp.business.history;

import java.util.Arrays;
import java.util.Date;

import kd.bos.orm.query.QFilter;

public class BaseDataHisHelper {

    private BaseDataHisHelper() {
    }

    // 历史版本行
    public static void addHisVerFilter(QFilter filter) {
        filter.and("iscurrentversion", "=", Boolean.FALSE);
    }

    // 在该日有效的历史版本行
    public static QFilter addHisVerFilter(QFilter filter, Date date) {
        filter.and("bsed", "<=", date);
        filter.and("bsled", ">=", date);
        filter.and("datastatus", "in", Arrays.asList("0", "1", "2"));
        addHisVerFilter(filter);
        return filter;
    }

    // 当前版本行
    public static void addHisCurrFilter(QFilter filter) {
        filter.and("iscurrentversion", "=", Boolean.TRUE);
    }
}
