// Stand-in for the base platform (sitbp) DTO of one insurance type's parameter config.
package kd.sit.sitbp.common.entity.social;

import java.io.Serializable;
import java.util.LinkedHashMap;

public class InsuredParamConfigDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;

    private Long currencyId;

    // 保险项目id -> 配置分录，按计算顺序
    private LinkedHashMap<Long, InsuredParamConfigResultDTO> paramConfigResultMap = new LinkedHashMap<>(8);

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public LinkedHashMap<Long, InsuredParamConfigResultDTO> getParamConfigResultMap() {
        return paramConfigResultMap;
    }

    public void setParamConfigResultMap(LinkedHashMap<Long, InsuredParamConfigResultDTO> paramConfigResultMap) {
        this.paramConfigResultMap = paramConfigResultMap;
    }
}
