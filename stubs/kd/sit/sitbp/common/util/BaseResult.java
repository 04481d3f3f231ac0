// Stand-in for the base platform's (sitbp) single result: success flag, message and data.
package kd.sit.sitbp.common.util;

import java.io.Serializable;

public class BaseResult<T> implements Serializable {

    private final boolean success;
    private final String message;
    private final T data;

    public BaseResult(boolean success, String message, T data) {
        this.success = success;
        this.message = message;
        this.data = data;
    }

    public static <T> BaseResult<T> success(T data) {
        return new BaseResult<>(true, null, data);
    }

    public static <T> BaseResult<T> fail(String message) {
        return new BaseResult<>(false, message, null);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
