// Stand-in for the base platform (sitbp) common constants interface.
package kd.sit.sitbp.common.constants;

public interface SITBaseConstants {
}
