// Stand-in for the tax app's (itc) tax-calculation service: the app's subclass of the calculation base, as the loading app registers it.
package kd.sit.itc.business;

import kd.sit.sitcs.business.service.app.BaseTaxCalAppServiceImpl;

public class ItcTaxCalAppServiceImpl extends BaseTaxCalAppServiceImpl {

    public ItcTaxCalAppServiceImpl() {
        super("itc");
    }
}
