// Stand-in for the base platform (sitbp) pre-calculation config of one welfare payer.
package kd.sit.sitbp.common.entity.social;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class PreCalCfgDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long welfarePayerId;

    // 标准boid -> 标准
    private Map<Long, InsuredStandardDTO> insuredStandardMap = new HashMap<>(4);

    // 险种id -> 参数配置
    private Map<Long, InsuredParamConfigDTO> insuredParamConfigMap = new HashMap<>(4);

    public Long getWelfarePayerId() {
        return welfarePayerId;
    }

    public void setWelfarePayerId(Long welfarePayerId) {
        this.welfarePayerId = welfarePayerId;
    }

    public Map<Long, InsuredStandardDTO> getInsuredStandardMap() {
        return insuredStandardMap;
    }

    public void setInsuredStandardMap(Map<Long, InsuredStandardDTO> insuredStandardMap) {
        this.insuredStandardMap = insuredStandardMap;
    }

    public Map<Long, InsuredParamConfigDTO> getInsuredParamConfigMap() {
        return insuredParamConfigMap;
    }

    public void setInsuredParamConfigMap(Map<Long, InsuredParamConfigDTO> insuredParamConfigMap) {
        this.insuredParamConfigMap = insuredParamConfigMap;
    }
}
