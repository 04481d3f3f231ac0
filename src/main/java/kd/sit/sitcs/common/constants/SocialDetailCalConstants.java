package kd.sit.sitcs.common.constants;

/**
 * 社保明细计算常量
 */
public interface SocialDetailCalConstants {
}
