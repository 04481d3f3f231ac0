// Stand-in for the base platform's (sitbp) failed item of a batch result: the item and its message.
package kd.sit.sitbp.common.util;

import java.io.Serializable;

public class ResultItem<T> implements Serializable {

    private final T data;
    private final String message;

    public ResultItem(T data, String message) {
        this.data = data;
        this.message = message;
    }

    public T getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }
}
