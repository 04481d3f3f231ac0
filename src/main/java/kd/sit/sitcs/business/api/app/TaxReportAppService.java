/*
 * The per-app calculation report: a run's report row, found by operate key, carries the run status
 * ("B" source data received, "E" terminated). Implementations are registered per app and looked up
 * by the app id followed by TaxReportAppService.
 */
package kd.sit.sitcs.business.api.app;

import kd.sit.sitbp.common.api.BizService;
import kd.sit.sitbp.common.util.BizServiceFactory;

public interface TaxReportAppService extends BizService {

    static TaxReportAppService lookUpSitAppReportService(String appId) {
        return (TaxReportAppService) BizServiceFactory.lookup(appId + "TaxReportAppService");
    }

    void updateReportStatus(String operateKey, String status);
}
