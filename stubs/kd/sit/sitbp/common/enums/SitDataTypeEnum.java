// Stand-in for the base-platform (sitbp) data types of tax items.
package kd.sit.sitbp.common.enums;

public enum SitDataTypeEnum {
    TEXT(1010L), DECIMAL(1020L), AMOUNT(1030L), DATE(1040L);

    private final Long id;

    SitDataTypeEnum(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public static SitDataTypeEnum getEnumById(Long id) {
        for (SitDataTypeEnum value : values()) {
            if (value.id.equals(id)) {
                return value;
            }
        }
        return null;
    }

    public static boolean isDecimal(Long id) {
        SitDataTypeEnum type = getEnumById(id);
        return type == DECIMAL || type == AMOUNT;
    }
}
