// Stand-in for the base platform (sitbp) DTO of one insurance type's table in a standard.
package kd.sit.sitbp.common.entity.social;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class InsuredStandardTableDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String insuredTypeName;

    private Set<Long> insuredItemIdSet = new HashSet<>(8);

    public String getInsuredTypeName() {
        return insuredTypeName;
    }

    public void setInsuredTypeName(String insuredTypeName) {
        this.insuredTypeName = insuredTypeName;
    }

    public Set<Long> getInsuredItemIdSet() {
        return insuredItemIdSet;
    }

    public void setInsuredItemIdSet(Set<Long> insuredItemIdSet) {
        this.insuredItemIdSet = insuredItemIdSet;
    }
}
