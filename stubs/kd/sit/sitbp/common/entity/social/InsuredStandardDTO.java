// Stand-in for the base platform (sitbp) DTO of an insured standard version in a payer's config.
package kd.sit.sitbp.common.entity.social;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class InsuredStandardDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long vid;

    private String name;

    // 险种id -> 标准表
    private Map<Long, InsuredStandardTableDTO> insuredStandardTableMap = new HashMap<>(4);

    public Long getVid() {
        return vid;
    }

    public void setVid(Long vid) {
        this.vid = vid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Map<Long, InsuredStandardTableDTO> getInsuredStandardTableMap() {
        return insuredStandardTableMap;
    }

    public void setInsuredStandardTableMap(Map<Long, InsuredStandardTableDTO> insuredStandardTableMap) {
        this.insuredStandardTableMap = insuredStandardTableMap;
    }
}
