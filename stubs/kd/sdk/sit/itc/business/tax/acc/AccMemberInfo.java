// Stand-in for the tax SDK's accumulator member (an item summed by the accumulator).
package kd.sdk.sit.itc.business.tax.acc;

import java.io.Serializable;

public class AccMemberInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String uniqueCode;

    public String getUniqueCode() {
        return uniqueCode;
    }

    public void setUniqueCode(String uniqueCode) {
        this.uniqueCode = uniqueCode;
    }
}
