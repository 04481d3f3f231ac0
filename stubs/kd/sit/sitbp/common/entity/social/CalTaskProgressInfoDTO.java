// Stand-in for the base-platform (sitbp) progress bean of a calculation or declaration run, kept in the app cache.
package kd.sit.sitbp.common.entity.social;

import java.io.Serializable;

public class CalTaskProgressInfoDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private int total;
    private int success;
    private int fail;
    /** 2 = 已完成 */
    private int status;
    private int taskNum;

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getSuccess() {
        return success;
    }

    public void setSuccess(int success) {
        this.success = success;
    }

    public int getFail() {
        return fail;
    }

    public void setFail(int fail) {
        this.fail = fail;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getTaskNum() {
        return taskNum;
    }

    public void setTaskNum(int taskNum) {
        this.taskNum = taskNum;
    }
}
