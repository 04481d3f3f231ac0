// Stand-in for the host platform's extension-plugin proxy: runs the registered extension, else the default.
package kd.hr.hbp.business.service.diff;

import java.util.Collections;
import java.util.List;
import java.util.function.Function;

public class HRPluginProxy<T> {

    private final T defaultImpl;
    private final T extension;

    HRPluginProxy(T defaultImpl, T extension) {
        this.defaultImpl = defaultImpl;
        this.extension = extension;
    }

    public <R> List<R> callReplaceIfPresent(Function<T, R> fn) {
        return Collections.singletonList(fn.apply(extension != null ? extension : defaultImpl));
    }
}
