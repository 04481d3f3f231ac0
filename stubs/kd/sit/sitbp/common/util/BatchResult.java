// Stand-in for the base platform's (sitbp) batch result: succeeded items, failed items with messages, overall state.
package kd.sit.sitbp.common.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class BatchResult<T> implements Serializable {

    private final List<T> successResult = new ArrayList<>();
    private final List<ResultItem<T>> failResult = new ArrayList<>();
    private boolean success = true;
    private String message;

    public BatchResult() {
    }

    public BatchResult(Collection<T> successes) {
        successResult.addAll(successes);
    }

    public void addSuccess(T item) {
        successResult.add(item);
    }

    public void addFail(T item, String message) {
        failResult.add(new ResultItem<>(item, message));
    }

    /** The whole batch fails with the message; items stay where they are. */
    public void fail(String message) {
        this.success = false;
        this.message = message;
    }

    /** Moves every success to the failures with the message; failBatch also fails the batch as a whole. */
    public void successToFail(String message, boolean failBatch) {
        for (T item : successResult) {
            failResult.add(new ResultItem<>(item, message));
        }
        successResult.clear();
        if (failBatch) {
            fail(message);
        }
    }

    public void successItemToFail(T item, String message) {
        if (item != null && successResult.remove(item)) {
            failResult.add(new ResultItem<>(item, message));
        }
    }

    public List<T> getSuccessResult() {
        return successResult;
    }

    public List<ResultItem<T>> getFailResultOriginal() {
        return failResult;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
