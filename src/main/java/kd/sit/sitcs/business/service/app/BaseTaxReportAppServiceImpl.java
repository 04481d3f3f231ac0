/*
 * Base of each app's TaxReportAppService: the app's calculation reports ({appId}_taxcalreport) are
 * found by operate key and get the given status.
 */
package kd.sit.sitcs.business.service.app;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitcs.business.api.app.TaxReportAppService;

/**
 * Base for each app's report service: the app id passed to the constructor fixes both the
 * registered service name and the report entity that is queried. updateReportStatus loads every
 * report row whose operatekey equals the given key, sets the status on each row, then saves all of
 * them in one call. The row count is logged afterwards.
 */
public abstract class BaseTaxReportAppServiceImpl implements TaxReportAppService {

    private static final Log LOGGER = LogFactory.getLog(BaseTaxReportAppServiceImpl.class);

    protected final String appId;

    protected BaseTaxReportAppServiceImpl(String appId) {
        this.appId = appId;
    }

    @Override
    public String name() {
        // Matches the key that TaxReportAppService.lookUpSitAppReportService builds from the app
        // id, so each subclass is found under the name it reports.
        return appId + "TaxReportAppService";
    }

    @Override
    public void updateReportStatus(String operateKey, String status) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(appId + "_taxcalreport");
        DynamicObject[] reports = helper.query("id,operatekey,status",
                new QFilter[]{new QFilter("operatekey", "=", operateKey)});
        for (DynamicObject report : reports) {
            report.set("status", status);
        }
        // When no row matches, an empty array is passed to save and the log reports 0 rows.
        helper.save(reports);
        LOGGER.info("report {} status -> {} ({} rows)", operateKey, status, reports.length);
    }
}
