// Stand-in for the SDK extension point called before social-insurance results are saved.
package kd.sdk.sit.sitcs.business.extpoint.sinsurcal;

import kd.sdk.sit.sitcs.common.events.sinsurcal.BeforeSocialCalDataSaveEvent;

public interface IBeforeSocialCalDataSaveExtService {

    void beforeSocialCalDataSave(BeforeSocialCalDataSaveEvent event);
}
