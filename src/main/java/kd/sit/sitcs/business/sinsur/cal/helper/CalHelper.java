/*
 * Marks a social detail as failed by setting calstatus to "1" and storing the error text.
 */
package kd.sit.sitcs.business.sinsur.cal.helper;

import java.text.MessageFormat;

import kd.sit.sitcs.common.entity.SocialDetailDTO;
import kd.sit.sitcs.common.enums.SocialCalErrorEnum;

/**
 * 社保计算公共方法
 */
public class CalHelper {

    // 明细标记计算失败，错误信息按参数格式化
    public static void setCalFail(SocialDetailDTO detailDTO, SocialCalErrorEnum errorEnum, Object... args) {
        String pattern = errorEnum.getI18nParamString();
        // Without arguments the pattern is used as is, so MessageFormat quoting never touches it;
        // with arguments, placeholders such as {0} are filled in.
        setCalFail(detailDTO, args.length == 0 ? pattern : MessageFormat.format(pattern, args));
    }

    public static void setCalFail(SocialDetailDTO detailDTO, String errorInfo) {
        // A null detail is ignored.
        if (detailDTO == null) {
            return;
        }
        detailDTO.setCalstatus("1");
        detailDTO.setErrorInfo(errorInfo);
    }
}
