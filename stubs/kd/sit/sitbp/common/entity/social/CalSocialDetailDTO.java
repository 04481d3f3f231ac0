// Stand-in for the base platform (sitbp) DTO of one insured file in a calculation batch.
package kd.sit.sitbp.common.entity.social;

import java.io.Serializable;

public class CalSocialDetailDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long insuredFileVersionId;

    private Long welfarePayerId;

    public Long getInsuredFileVersionId() {
        return insuredFileVersionId;
    }

    public void setInsuredFileVersionId(Long insuredFileVersionId) {
        this.insuredFileVersionId = insuredFileVersionId;
    }

    public Long getWelfarePayerId() {
        return welfarePayerId;
    }

    public void setWelfarePayerId(Long welfarePayerId) {
        this.welfarePayerId = welfarePayerId;
    }
}
