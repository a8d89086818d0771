package com.lanrelin.sdklib.data.batch;

/**
 * Rule check applied to a single column batch; stored in the batch header as its integer.
 */
public enum SingleColumnBatchRuleChecks {
    None,
    PSPC;

    /**
     * Unknown values map to None.
     */
    public static SingleColumnBatchRuleChecks fromInteger (int value) {
        switch (value) {
            case 1: return PSPC;
            default: return None;
        }
    }

    public static int toInteger (SingleColumnBatchRuleChecks rule) {
        switch (rule) {
            case PSPC: return 1;
            default: return 0;
        }
    }
}
