// Stand-in for the base-platform (sitbp) rounding modes, keyed by the id of the dataround base data.
package kd.sit.sitbp.common.enums;

public enum DataRoundEnum {
    HALF_UP(1010L), UP(1020L), DOWN(1030L), HALF_EVEN(1040L);

    private final long id;

    DataRoundEnum(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    // name of the java.math.RoundingMode constant; null for an unknown id
    public static String roundById(Long id) {
        for (DataRoundEnum value : values()) {
            if (id != null && value.id == id) {
                return value.name();
            }
        }
        return null;
    }

    public static String nameById(Long id) {
        return roundById(id);
    }
}
