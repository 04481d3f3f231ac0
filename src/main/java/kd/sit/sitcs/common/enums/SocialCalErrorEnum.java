/*
 * Names each reason a social insurance calculation can fail, pairing a Chinese message template
 * with a resource key. getI18nParamString passes both to ResManager under the sit-sitcs-business
 * project and returns the loaded text. It does not fill the {0} and {1} placeholders, so callers
 * format in the welfare payer, period, insurance type or item that the comment above each constant
 * names.
 */
package kd.sit.sitcs.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 社保计算失败原因
 */
public enum SocialCalErrorEnum {

    // {0}福利发薪方 {1}福利期间
    INSURED_STANDARD_NOT_EXIST("福利发薪方{0}在福利期间{1}没有计算配置。", "SocialCalErrorEnum_0"),
    SINSURBASE_NOT_EXIST("社保档案没有社保基数。", "SocialCalErrorEnum_1"),
    INSURED_STANDARD_ERROR("社保档案没有匹配到计算配置中的参保标准。", "SocialCalErrorEnum_2"),
    // {0}险种
    CONFIG_NOT_ENABLE("险种{0}没有启用的参数配置。", "SocialCalErrorEnum_3"),
    // {0}参保标准 {1}参数配置
    STANDARD_NOT_MATCH_CONFIG("参保标准{0}与参数配置{1}的保险项目不一致。", "SocialCalErrorEnum_4"),
    WELFARE_TYPE_NOT_ENABLE("社保档案没有参保且启用的险种或社保基数。", "SocialCalErrorEnum_5"),
    // {0}险种列表
    WELFARE_TYPE_HAS_CAL("{0}在本福利期间已计算或正在计算。", "SocialCalErrorEnum_6"),
    SYS_ERROR("系统异常，计算失败。", "SocialCalErrorEnum_7"),
    SINSUR_PERSON_NOT_EXIST("社保档案在福利期间没有有效的参保人员。", "SocialCalErrorEnum_8"),
    // {0}保险项目
    ITEM_CAL_FAIL("保险项目{0}无法计算。", "SocialCalErrorEnum_9");

    private final String text;

    private final String key;

    SocialCalErrorEnum(String text, String key) {
        this.text = text;
        this.key = key;
    }

    public String getI18nParamString() {
        return ResManager.loadKDString(text, key, "sit-sitcs-business");
    }
}
