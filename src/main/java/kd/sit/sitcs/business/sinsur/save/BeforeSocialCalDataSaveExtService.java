/*
 * Default before-save extension for social calculation data. Its empty method changes nothing, so
 * only a replacing extension acts on the event.
 */
package kd.sit.sitcs.business.sinsur.save;

import kd.sdk.sit.sitcs.business.extpoint.sinsurcal.IBeforeSocialCalDataSaveExtService;
import kd.sdk.sit.sitcs.common.events.sinsurcal.BeforeSocialCalDataSaveEvent;

public class BeforeSocialCalDataSaveExtService implements IBeforeSocialCalDataSaveExtService {

    // 标准实现不做处理，由扩展替换
    @Override
    public void beforeSocialCalDataSave(BeforeSocialCalDataSaveEvent event) {
    }
}
