// Stand-in for the host formula engine's input: item definitions and the parameter values of each calculation unit.
package kd.hr.hbp.business.service.formula.cal.vo;

import java.io.Serializable;
import java.util.Map;

public class CalAllParamVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Map<String, CalItemVO> uniqueCodeCalItemMap;
    private Map<String, Map<String, Object>> paramIdToParamMap;

    public Map<String, CalItemVO> getUniqueCodeCalItemMap() {
        return uniqueCodeCalItemMap;
    }

    public void setUniqueCodeCalItemMap(Map<String, CalItemVO> uniqueCodeCalItemMap) {
        this.uniqueCodeCalItemMap = uniqueCodeCalItemMap;
    }

    public Map<String, Map<String, Object>> getParamIdToParamMap() {
        return paramIdToParamMap;
    }

    public void setParamIdToParamMap(Map<String, Map<String, Object>> paramIdToParamMap) {
        this.paramIdToParamMap = paramIdToParamMap;
    }
}
