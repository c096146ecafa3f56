package com.alipay.oasis.common.dal.mysql.daointerface;

import com.alipay.oasis.common.dal.mysql.dataobject.EnclaveNodeClusterTopicDO;

import java.util.List;

/**
 * The enclave node clusters that serve each topic.
 */
public interface EnclaveNodeClusterTopicDAO {
    /**
     * Returns an empty list when no cluster serves the topic.
     */
    List<EnclaveNodeClusterTopicDO> queryByTopic(String topicId);
}
