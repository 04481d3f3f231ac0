// Stand-in for the base-platform (sitbp) social-insurance message templates.
package kd.sit.sitbp.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum SInsuranceInfoEnum {

    COMMON_DATA_NOT_HAS_DATA_RIGHT("无“{1}”的“{0}”数据权限。{2}", "SInsuranceInfoEnum_0"),
    COMMON_PERMISSION_MODIFY("请联系管理员调整数据权限。", "SInsuranceInfoEnum_1");

    private final String text;
    private final String key;

    SInsuranceInfoEnum(String text, String key) {
        this.text = text;
        this.key = key;
    }

    public String getErrInfo() {
        return ResManager.loadKDString(text, key, "sit-sitbp-common");
    }

    public String getInfo(Object... args) {
        return ResManager.loadKDString(text, key, "sit-sitbp-common", args);
    }
}
