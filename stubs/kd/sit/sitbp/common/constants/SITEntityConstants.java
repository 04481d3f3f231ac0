// Stand-in for the base platform (sitbp) entity-number constants interface.
package kd.sit.sitbp.common.constants;

public interface SITEntityConstants {
}
