// Stand-in for the SDK's insurance item info used by the social calculation.
package kd.sdk.sit.hcsi.common.entity.cal;

import java.io.Serializable;

public class InsuredStandard implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long insuranceItemId;

    private String name;

    // 存储类型：amount 存金额字段，其他存数值字段
    private String storageType;

    public Long getInsuranceItemId() {
        return insuranceItemId;
    }

    public void setInsuranceItemId(Long insuranceItemId) {
        this.insuranceItemId = insuranceItemId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStorageType() {
        return storageType;
    }

    public void setStorageType(String storageType) {
        this.storageType = storageType;
    }
}
