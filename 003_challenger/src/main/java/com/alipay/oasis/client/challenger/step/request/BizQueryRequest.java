/*
 * Mutable request holder for a business query, filled by chaining setters that each return this.
 * Party data, its encryption settings, routing type, cluster, multi-party entry and scene are
 * stored as given with no checks, and every field except the encryption flag starts null.
 */
package com.alipay.oasis.client.challenger.step.request;

import com.alipay.oasis.proto.Common;

public class BizQueryRequest {

    private String partyName;
    private String partyData;
    /**
     * Starts false and is switched on only as a side effect of setting an encryption style, since
     * no setter takes the flag directly.
     */
    private boolean partyDataEncrypt = false;
    private Common.DataEncryptionStyle partyDataEncryptionStyle;
    private String clusterId;
    private String bizRoutingType;
    private Common.MultiPartyEntry multiPartyEntry;
    private Common.Scene scene;

    public String getPartyName() {
        return partyName;
    }

    public BizQueryRequest setPartyName(String partyName) {
        this.partyName = partyName;
        return this;
    }

    public String getPartyData() {
        return partyData;
    }

    public BizQueryRequest setPartyData(String partyData) {
        this.partyData = partyData;
        return this;
    }

    public boolean isPartyDataEncrypt() {
        return partyDataEncrypt;
    }

    public Common.DataEncryptionStyle getPartyDataEncryptionStyle() {
        return partyDataEncryptionStyle;
    }

    public BizQueryRequest setPartyDataEncryptionStyle(Common.DataEncryptionStyle partyDataEncryptionStyle) {
        this.partyDataEncryptionStyle = partyDataEncryptionStyle;
        // Setting any style, even null, marks the party data as encrypted, and nothing here clears
        // the flag again.
        this.partyDataEncrypt = true;
        return this;
    }

    public String getClusterId() {
        return clusterId;
    }

    public BizQueryRequest setClusterId(String clusterId) {
        this.clusterId = clusterId;
        return this;
    }

    public String getBizRoutingType() {
        return bizRoutingType;
    }

    public BizQueryRequest setBizRoutingType(String bizRoutingType) {
        this.bizRoutingType = bizRoutingType;
        return this;
    }

    public Common.MultiPartyEntry getMultiPartyEntry() {
        return multiPartyEntry;
    }

    public BizQueryRequest setMultiPartyEntry(Common.MultiPartyEntry multiPartyEntry) {
        this.multiPartyEntry = multiPartyEntry;
        return this;
    }

    public Common.Scene getScene() {
        return scene;
    }

    public BizQueryRequest setScene(Common.Scene scene) {
        this.scene = scene;
        return this;
    }
}
