// Stand-in for the host formula engine's data types of calculation items.
package kd.hr.hbp.business.service.formula.enums;

public enum DataTypeEnum {
    // ids follow the base platform's item data types (SitDataTypeEnum)
    TEXT("text", 1010L), NUM("num", 1020L), AMOUNT("amount", 1030L), DATE("date", 1040L);

    private final String code;
    private final long id;

    DataTypeEnum(String code, long id) {
        this.code = code;
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public static DataTypeEnum getDataType(String code) {
        for (DataTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }

    public static DataTypeEnum getDataTypeById(Long id) {
        for (DataTypeEnum value : values()) {
            if (id != null && value.id == id) {
                return value;
            }
        }
        return null;
    }
}
