// Stand-in for the base-platform (sitbp) registry of tax-data algorithms by code.
package kd.sit.sitbp.common.enums;

public enum AlgoHandlerEnum {
    LOCAL_CAL_SPLIT("localCalSplit", "kd.sit.sitbp.business.algo.TaxDataLocalSplitAlgoHandler");

    private final String algoCode;
    private final String handlerClass;

    AlgoHandlerEnum(String algoCode, String handlerClass) {
        this.algoCode = algoCode;
        this.handlerClass = handlerClass;
    }

    public String getAlgoCode() {
        return algoCode;
    }

    public String getHandlerClass() {
        return handlerClass;
    }
}
