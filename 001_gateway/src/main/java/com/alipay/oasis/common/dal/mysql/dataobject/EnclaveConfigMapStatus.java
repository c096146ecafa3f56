package com.alipay.oasis.common.dal.mysql.dataobject;

/**
 * Whether an enclave config is loaded on an enclave node.
 */
public enum EnclaveConfigMapStatus {
    /**
     * Stored by name, so renaming a constant breaks the rows already written.
     */
    LOADED,
    NOT_LOADED
}
