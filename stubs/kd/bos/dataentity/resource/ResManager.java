// Stand-in for the host platform's resource manager: returns the given text, filled with its arguments.
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String description, String resourceId, String project) {
        return description;
    }

    public static String loadKDString(String description, String resourceId, String project, Object... args) {
        return args == null || args.length == 0 ? description : MessageFormat.format(description, args);
    }
}
