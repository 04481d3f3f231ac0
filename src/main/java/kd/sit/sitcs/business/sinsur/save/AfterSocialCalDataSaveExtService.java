/*
 * Default after-save extension for social calculation data. Its empty method leaves the event
 * untouched, so only a replacing extension has any effect.
 */
package kd.sit.sitcs.business.sinsur.save;

import kd.sdk.sit.sitcs.business.extpoint.sinsurcal.ISocialCalDataSave;
import kd.sdk.sit.sitcs.common.events.sinsurcal.AfterSocialCalDataSaveEvent;

public class AfterSocialCalDataSaveExtService implements ISocialCalDataSave {

    // 标准实现不做处理，由扩展替换
    @Override
    public void afterSocialCalDataSave(AfterSocialCalDataSaveEvent event) {
    }
}
