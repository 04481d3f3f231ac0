// Stand-in for the base platform's (sitbp) tax-calculation failure types; warning types do not fail a data key.
package kd.sit.sitbp.common.enums;

import kd.sit.sitbp.common.api.BizMessage;

public enum CalFailTypeEnum {

    FILE_QUIT_TAX(true),
    TAX_TASK_NOT_EXISTS(true),
    RAW_DATA_SEQ_ERROR(true),
    RAW_DATA_LOCK(true),
    ACCUMULATOR_ORDER_FAIL(true),
    CAL_FORMULA_FAIL(true),
    NO_ACC_SEQ_CANCEL_OP(false),
    RE_DELETE(true),
    ITEM_NOT_EXIST(true),
    DATA_REPORTED(true),
    PERSON_NOT_SUBMIT(true),
    FILE_NOT_DECLARE(false),
    FILE_NOT_LATEST_DECLARED(true),
    PREPARE_DATA_NOT_READY_FAIL(true),
    PREPARE_DATA_NOT_READY_WARN(false);

    private final boolean fail;

    CalFailTypeEnum(boolean fail) {
        this.fail = fail;
    }

    public boolean isFail() {
        return fail;
    }

    public FailInstance of(String message) {
        return new FailInstance(this, message);
    }

    public static class FailInstance implements BizMessage {

        private final CalFailTypeEnum type;
        private final String message;

        public FailInstance(CalFailTypeEnum type, String message) {
            this.type = type;
            this.message = message;
        }

        @Override
        public String getMessage() {
            return message;
        }

        @Override
        public boolean isFail() {
            return type.isFail();
        }

        @Override
        public String toString() {
            return type + ": " + message;
        }
    }
}
