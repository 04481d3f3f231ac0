// Stand-in for the base platform (sitbp) DTO of one item entry of a parameter config.
package kd.sit.sitbp.common.entity.social;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class InsuredParamConfigResultDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long insuranceItemId;

    // T:取标准值，C/R:规则计算（优先恢复值），其他:取社保基数
    private String dataSource;

    private boolean useRoundType;

    private int scale;

    // java.math.RoundingMode 名称
    private String roundType;

    // 规则：已计算项目的乘积，例如 缴费基数 × 比例
    private List<Long> factorItemIds = new ArrayList<>(2);

    public Long getInsuranceItemId() {
        return insuranceItemId;
    }

    public void setInsuranceItemId(Long insuranceItemId) {
        this.insuranceItemId = insuranceItemId;
    }

    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public boolean isUseRoundType() {
        return useRoundType;
    }

    public void setUseRoundType(boolean useRoundType) {
        this.useRoundType = useRoundType;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public String getRoundType() {
        return roundType;
    }

    public void setRoundType(String roundType) {
        this.roundType = roundType;
    }

    public List<Long> getFactorItemIds() {
        return factorItemIds;
    }

    public void setFactorItemIds(List<Long> factorItemIds) {
        this.factorItemIds = factorItemIds;
    }
}
