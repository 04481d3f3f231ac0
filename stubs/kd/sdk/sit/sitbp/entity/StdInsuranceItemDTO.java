// Stand-in for the SDK's DTO of an insurance item as defined in an insured standard version.
package kd.sdk.sit.sitbp.entity;

import java.io.Serializable;
import java.math.BigDecimal;

public class StdInsuranceItemDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long insuranceItemId;

    // 标准中该项目的取值，例如缴费比例
    private BigDecimal value;

    public Long getInsuranceItemId() {
        return insuranceItemId;
    }

    public void setInsuranceItemId(Long insuranceItemId) {
        this.insuranceItemId = insuranceItemId;
    }

    public BigDecimal getValue() {
        return value;
    }

    public void setValue(BigDecimal value) {
        this.value = value;
    }
}
