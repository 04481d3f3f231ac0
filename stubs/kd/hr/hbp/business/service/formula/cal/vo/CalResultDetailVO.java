// Stand-in for the host formula engine's result of one calculation unit.
package kd.hr.hbp.business.service.formula.cal.vo;

import java.io.Serializable;
import java.util.Map;

public class CalResultDetailVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private CalRecordVO calRecord;
    private Map<String, CalResultVO> sumResultMap;

    public CalRecordVO getCalRecord() {
        return calRecord;
    }

    public void setCalRecord(CalRecordVO calRecord) {
        this.calRecord = calRecord;
    }

    public Map<String, CalResultVO> getSumResultMap() {
        return sumResultMap;
    }

    public void setSumResultMap(Map<String, CalResultVO> sumResultMap) {
        this.sumResultMap = sumResultMap;
    }
}
