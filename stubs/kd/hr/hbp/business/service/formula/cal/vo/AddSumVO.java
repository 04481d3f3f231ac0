// Stand-in for the host formula engine's accumulation result of one accumulator.
package kd.hr.hbp.business.service.formula.cal.vo;

import java.io.Serializable;

public class AddSumVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Object totalValue;
    private Object currentCalValue;

    public AddSumVO(Object totalValue, Object currentCalValue) {
        this.totalValue = totalValue;
        this.currentCalValue = currentCalValue;
    }

    public Object getTotalValue() {
        return totalValue;
    }

    public Object getCurrentCalValue() {
        return currentCalValue;
    }
}
