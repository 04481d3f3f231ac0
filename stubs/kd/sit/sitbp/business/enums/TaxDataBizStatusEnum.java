// Stand-in for the base-platform (sitbp) business status of tax and raw data rows.
package kd.sit.sitbp.business.enums;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public enum TaxDataBizStatusEnum {
    NEW("1"), REFER("2"), LOCK("3"), TO_DEL("4"), DO_DEL("5");

    private final String code;

    TaxDataBizStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    // codes are ordered strings; a null code counts as the lowest
    public boolean isGreaterThan(String other) {
        return other == null || code.compareTo(other) > 0;
    }

    // on rollback the tax-data row takes the highest status of the raw rows still in effect,
    // and goes back to new when none is left
    public static void rollbackStatusFromRawData(DynamicObject taxData, List<DynamicObject> effectRawRows) {
        String status = NEW.code;
        if (effectRawRows != null) {
            for (DynamicObject raw : effectRawRows) {
                String rawStatus = raw.getString("bizstatus");
                if (rawStatus != null && rawStatus.compareTo(status) > 0) {
                    status = rawStatus;
                }
            }
        }
        taxData.set("bizstatus", status);
    }
}
