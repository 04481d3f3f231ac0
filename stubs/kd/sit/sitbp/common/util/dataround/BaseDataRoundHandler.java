// Stand-in for the base-platform (sitbp) rounding of item values.
package kd.sit.sitbp.common.util.dataround;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class BaseDataRoundHandler {

    // roundName is a RoundingMode name; half-up when none is given
    public static BigDecimal handle(BigDecimal value, String roundName, int scale) {
        if (value == null) {
            return null;
        }
        RoundingMode mode = roundName == null ? RoundingMode.HALF_UP : RoundingMode.valueOf(roundName);
        return value.setScale(scale, mode);
    }
}
