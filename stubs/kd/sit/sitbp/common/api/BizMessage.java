// Stand-in for the base platform's (sitbp) business message: a failure or warning recorded per data key.
package kd.sit.sitbp.common.api;

import java.io.Serializable;

public interface BizMessage extends Serializable {

    String getMessage();

    /** false for warnings, which do not fail the data key. */
    boolean isFail();
}
