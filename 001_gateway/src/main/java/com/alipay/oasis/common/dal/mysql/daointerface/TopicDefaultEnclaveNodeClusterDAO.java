package com.alipay.oasis.common.dal.mysql.daointerface;

import com.alipay.oasis.common.dal.mysql.dataobject.TopicDefaultEnclaveNodeClusterDO;

/**
 * The default enclave node cluster of each topic.
 */
public interface TopicDefaultEnclaveNodeClusterDAO {
    /**
     * Returns null when the topic has no default cluster.
     */
    TopicDefaultEnclaveNodeClusterDO queryByTopic(String topicId);
}
