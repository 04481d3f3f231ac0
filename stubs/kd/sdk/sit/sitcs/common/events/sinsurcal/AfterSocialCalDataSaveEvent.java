// Stand-in for the SDK event sent when a social-insurance generation record completes.
package kd.sdk.sit.sitcs.common.events.sinsurcal;

import java.util.Map;

public class AfterSocialCalDataSaveEvent {

    private final Long taskId;
    private final Map<String, Object> extendParams;

    public AfterSocialCalDataSaveEvent(Long taskId, Map<String, Object> extendParams) {
        this.taskId = taskId;
        this.extendParams = extendParams;
    }

    public Long getTaskId() {
        return taskId;
    }

    public Map<String, Object> getExtendParams() {
        return extendParams;
    }
}
