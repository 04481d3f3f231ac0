// Stand-in for the base-platform (sitbp) unique codes of tax-calculation items: <TYPE>_<code>.
package kd.sit.sitbp.common.api;

import kd.sit.sitbp.common.model.Pair;

public final class TaxCalItemUniCodeResolver {

    private static final char SEPARATOR = '_';

    private TaxCalItemUniCodeResolver() {
    }

    // (type key, business code), split at the first separator
    public static Pair<String, String> bizCode(String uniCode) {
        int index = uniCode.indexOf(SEPARATOR);
        return new Pair<>(uniCode.substring(0, index), uniCode.substring(index + 1));
    }

    public static String uniCode(String typeKey, String code) {
        return typeKey + SEPARATOR + code;
    }
}
