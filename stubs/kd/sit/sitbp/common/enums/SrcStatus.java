// Stand-in for the base platform's (sitbp) source-data status of a raw basic ("0" is the reset state before a push completes).
package kd.sit.sitbp.common.enums;

public enum SrcStatus {

    RECEIVED("1"),
    PUSHED("2");

    private final String code;

    SrcStatus(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
