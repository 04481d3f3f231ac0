// Stand-in for the host platform's filter operator constants.
package kd.bos.orm.query;

public class QCP {

    public static final String in = "in";

    private QCP() {
    }
}
