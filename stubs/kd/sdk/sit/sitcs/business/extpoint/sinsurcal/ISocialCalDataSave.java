// Stand-in for the SDK extension point called after a social-insurance generation record completes.
package kd.sdk.sit.sitcs.business.extpoint.sinsurcal;

import kd.sdk.sit.sitcs.common.events.sinsurcal.AfterSocialCalDataSaveEvent;

public interface ISocialCalDataSave {

    void afterSocialCalDataSave(AfterSocialCalDataSaveEvent event);
}
