// Stand-in for the base platform's (sitbp) base-calculation types.
package kd.sit.sitbp.common.enums;

public enum BaseCalTypeEnum {
    // 新增或变更参保标准：档案按参数中的参保标准计算并保存标准与基数
    ADD_OR_CHANGE_STD("1"),
    // 变更基数：档案沿用基数生效日引用的参保标准，只变更基数
    CHANGE_BASE("2");

    private final String code;

    BaseCalTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
