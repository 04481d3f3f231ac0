// Stand-in for the host formula engine's value of one result item.
package kd.hr.hbp.business.service.formula.cal.vo;

import java.io.Serializable;

public class CalResultVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Object calResultValue;

    public Object getCalResultValue() {
        return calResultValue;
    }

    public void setCalResultValue(Object calResultValue) {
        this.calResultValue = calResultValue;
    }
}
