package com.alipay.oasis.common.dal.mysql.doinfo;

/**
 * Struct info of an enclave config: its share of the scene's traffic, in percent.
 */
public class EnclaveConfigInfo {
    /**
     * Whole percent. This is 0 when struct_info lacks the field.
     */
    private int flowRatio;

    public int getFlowRatio() {
        return flowRatio;
    }

    public void setFlowRatio(int flowRatio) {
        this.flowRatio = flowRatio;
    }
}
