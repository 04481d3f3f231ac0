// Stand-in for the base platform's (sitbp) base-data service interface used by the tax calculation.
package kd.sit.sitbp.common.api;

import kd.sit.sitbp.common.model.TaxCalContext;

public interface SitBsService extends BizService {

    void queryAccumulators(TaxCalContext taxCalContext);
}
