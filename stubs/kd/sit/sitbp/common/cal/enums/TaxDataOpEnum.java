// Stand-in for the base-platform (sitbp) fixed "rolled back" operation records of tax data.
package kd.sit.sitbp.common.cal.enums;

public enum TaxDataOpEnum {
    REFER_ROLLBACK(1001L), FEEDBACK_ROLLBACK(1002L), EXPORT_ROLLBACK(1003L), LOCK_ROLLBACK(1004L),
    IMPORT_ROLLBACK(1005L), REPORT_ROLLBACK(1006L), END_ROLLBACK(1007L), CONFIRM_ROLLBACK(1008L);

    private final Long id;

    TaxDataOpEnum(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}
