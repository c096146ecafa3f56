/*
 * Package-private cache entry that pairs a topic with the file modification time and the decoded
 * identity set built from it. DefaultTrustedEnclaveLoader compares the stored timestamp with the
 * file's current one to decide whether to reload. The set is kept by reference, not copied.
 */
package com.alipay.oasis.client.challenger.loader;

import java.util.Set;

class TrustedEnclaveConfigMeta {
    private String topicId;
    private long lastModifiedTimestamp;
    private Set<byte[]> mrEnclaveSet;

    public TrustedEnclaveConfigMeta(String topicId, long lastModifiedTimestamp, Set<byte[]> mrEnclaveSet) {
        this.topicId = topicId;
        this.lastModifiedTimestamp = lastModifiedTimestamp;
        this.mrEnclaveSet = mrEnclaveSet;
    }

    /**
     * Leaves the set null and the timestamp 0; the loader uses it as the getOrDefault fallback.
     */
    public TrustedEnclaveConfigMeta() {}

    public String getTopicId() {
        return topicId;
    }

    public void setTopicId(String topicId) {
        this.topicId = topicId;
    }

    public long getLastModifiedTimestamp() {
        return lastModifiedTimestamp;
    }

    public void setLastModifiedTimestamp(long lastModifiedTimestamp) {
        this.lastModifiedTimestamp = lastModifiedTimestamp;
    }

    public Set<byte[]> getMrEnclaveSet() {
        return mrEnclaveSet;
    }

    public void setMrEnclaveSet(Set<byte[]> mrEnclaveSet) {
        this.mrEnclaveSet = mrEnclaveSet;
    }

}
