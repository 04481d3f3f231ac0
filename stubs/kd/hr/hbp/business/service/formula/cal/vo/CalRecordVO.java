// Stand-in for the host formula engine's outcome of one calculation unit (the failing formula and its exception).
package kd.hr.hbp.business.service.formula.cal.vo;

import java.io.Serializable;

public class CalRecordVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success = true;
    private String errorMsg;
    private Throwable exception;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public Throwable getException() {
        return exception;
    }

    public void setException(Throwable exception) {
        this.exception = exception;
    }
}
