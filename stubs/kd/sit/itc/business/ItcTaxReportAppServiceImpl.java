// Stand-in for the tax app's (itc) calculation-report service, as the loading app registers it.
package kd.sit.itc.business;

import kd.sit.sitcs.business.service.app.BaseTaxReportAppServiceImpl;

public class ItcTaxReportAppServiceImpl extends BaseTaxReportAppServiceImpl {

    public ItcTaxReportAppServiceImpl() {
        super("itc");
    }
}
