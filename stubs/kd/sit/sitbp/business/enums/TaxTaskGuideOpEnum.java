// Stand-in for the base platform's (sitbp) tax-task guide operations; isYes reads an operation record's result.
package kd.sit.sitbp.business.enums;

import kd.sit.sitbp.common.enums.YesOrNoEnum;

public enum TaxTaskGuideOpEnum {

    ;

    public static boolean isYes(String result) {
        return YesOrNoEnum.isYes(result);
    }
}
