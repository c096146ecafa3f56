/*
 * Bean for one enclave_config row; its struct_info column carries an EnclaveConfigInfo, whose
 * flowRatio is read through fetchStructInfoCopy.
 */
package com.alipay.oasis.common.dal.mysql.dataobject;

import com.alipay.oasis.common.dal.mysql.doinfo.EnclaveConfigInfo;

/**
 * An enclave config of a scene (table enclave_config); the config source is the JSON of an
 * EnclaveConfigSource, the status an EnclaveConfigStatus name.
 */
public class EnclaveConfigDO extends BaseStructInfoDO<EnclaveConfigInfo> {
    /**
     * Matched by JdbcEnclaveConfigDAO.querySingle against the config_id column.
     */
    private String configId;
    /**
     * Matched by queryBySceneId, so one scene can have several configs.
     */
    private String sceneId;
    private String configVersion;
    /**
     * Kept as raw JSON text; parsing it is left to the caller.
     */
    private String configSource;
    private String configStatus;

    /**
     * BeanPropertyRowMapper needs this no-argument constructor to create rows; it also hands the
     * info class to the base so that struct_info parses to EnclaveConfigInfo.
     */
    public EnclaveConfigDO() {
        super(EnclaveConfigInfo.class);
    }

    public String getConfigId() {
        return configId;
    }

    public void setConfigId(String configId) {
        this.configId = configId;
    }

    public String getSceneId() {
        return sceneId;
    }

    public void setSceneId(String sceneId) {
        this.sceneId = sceneId;
    }

    public String getConfigVersion() {
        return configVersion;
    }

    public void setConfigVersion(String configVersion) {
        this.configVersion = configVersion;
    }

    public String getConfigSource() {
        return configSource;
    }

    public void setConfigSource(String configSource) {
        this.configSource = configSource;
    }

    public String getConfigStatus() {
        return configStatus;
    }

    public void setConfigStatus(String configStatus) {
        this.configStatus = configStatus;
    }
}
