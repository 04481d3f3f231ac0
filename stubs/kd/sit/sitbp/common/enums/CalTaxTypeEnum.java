// Stand-in for the base-platform (sitbp) data direction of tax items: declared amounts or tax results.
package kd.sit.sitbp.common.enums;

public enum CalTaxTypeEnum {
    SUBMIT(1010L, "1"), TAX_RESULT(1020L, "2");

    private final Long id;
    private final String code;

    CalTaxTypeEnum(Long id, String code) {
        this.id = id;
        this.code = code;
    }

    public Long getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public static boolean fromTaxById(Long id) {
        return TAX_RESULT.id.equals(id);
    }

    public static boolean fromTaxByCode(String code) {
        return TAX_RESULT.code.equals(code);
    }
}
