/*
 * Reports enclave configs together with their status and how far they are loaded onto nodes. call
 * runs the scene and topic check, then getEnclaveConfigDOList chooses the configs. When the
 * request names none, every config of the scene is used; otherwise each named UUID is looked up.
 * getEnclaveConfigInfos turns each config into an EnclaveConfigInfo and sets the load state from
 * its config-map rows: no LOADED row gives NOT_LOADED, some give LOADING, all give LOADED. The
 * list is returned in a success response.
 */
package com.alipay.oasis.biz.service.impl.gateway.service.servable;

import com.alipay.oasis.common.dal.mysql.daointerface.EnclaveConfigDAO;
import com.alipay.oasis.common.dal.mysql.daointerface.EnclaveConfigMapDAO;
import com.alipay.oasis.common.dal.mysql.daointerface.SceneDAO;
import com.alipay.oasis.common.dal.mysql.dataobject.EnclaveConfigDO;
import com.alipay.oasis.common.dal.mysql.dataobject.EnclaveConfigMapDO;
import com.alipay.oasis.common.dal.mysql.dataobject.EnclaveConfigMapStatus;
import com.alipay.oasis.common.util.exception.UnexpectException;
import com.alipay.oasis.common.util.header.Header;
import com.alipay.oasis.common.util.service.Servable;
import com.alipay.oasis.proto.Common.EnclaveConfigMetaInfo;
import com.alipay.oasis.proto.Common.EnclaveConfigStatus;
import com.alipay.oasis.proto.gateway.Gateway.GatewayQueryEnclaveConfigInfoRequest;
import com.alipay.oasis.proto.gateway.Gateway.GatewayQueryEnclaveConfigInfoResponse;
import com.alipay.oasis.proto.gateway.Gateway.GatewayQueryEnclaveConfigInfoResponse.EnclaveConfigInfo;
import com.alipay.oasis.proto.gateway.Gateway.GatewayQueryEnclaveConfigInfoResponse.EnclaveConfigInfo.EnclaveConfigLoadStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ServableQueryEnclaveConfigInfoImpl implements
        Servable<GatewayQueryEnclaveConfigInfoRequest, GatewayQueryEnclaveConfigInfoResponse> {

    private final SceneDAO sceneDAO;
    private final EnclaveConfigDAO enclaveConfigDAO;
    private final EnclaveConfigMapDAO enclaveConfigMapDAO;

    public ServableQueryEnclaveConfigInfoImpl(SceneDAO sceneDAO,
                                              EnclaveConfigDAO enclaveConfigDAO,
                                              EnclaveConfigMapDAO enclaveConfigMapDAO) {
        this.sceneDAO = sceneDAO;
        this.enclaveConfigDAO = enclaveConfigDAO;
        this.enclaveConfigMapDAO = enclaveConfigMapDAO;
    }

    @Override
    public GatewayQueryEnclaveConfigInfoResponse call(GatewayQueryEnclaveConfigInfoRequest request,
                                                      Header header, Map<String, Object> context) throws Exception {
        // check scene and topic
        ServableCommon.validateSceneAndTopic(sceneDAO, request.getScene(), request.getTopicId());
        // get enclave config do list according to request
        List<EnclaveConfigDO> enclaveConfigDOList = getEnclaveConfigDOList(request);
        // construct enclave config info list
        List<EnclaveConfigInfo> enclaveConfigInfoList = getEnclaveConfigInfos(enclaveConfigDOList);

        GatewayQueryEnclaveConfigInfoResponse.Builder builder =
                GatewayQueryEnclaveConfigInfoResponse.newBuilder();
        builder.addAllEnclaveConfigInfoList(enclaveConfigInfoList);
        builder.setHeader(ServableCommon.buildSuccessResponseHeader());

        return builder.build();
    }

    /**
     * Output order matches input order, and enclaveConfigMapDAO is queried once for each config,
     * so a scene with 20 configs causes 20 map queries.
     */
    List<EnclaveConfigInfo> getEnclaveConfigInfos(List<EnclaveConfigDO> enclaveConfigDOList) {
        List<EnclaveConfigInfo> enclaveConfigInfoList = new ArrayList<>(enclaveConfigDOList.size());
        for (EnclaveConfigDO enclaveConfigDO : enclaveConfigDOList) {
            EnclaveConfigInfo.Builder
                    enclaveConfigInfoBuilder = EnclaveConfigInfo.newBuilder();

            // build enclave config meta info
            enclaveConfigInfoBuilder
                    .setEnclaveConfigMetaInfo(
                            ServableCommon.buildEnclaveConfigMetaInfo(enclaveConfigDO));

            // build enclave config status
            enclaveConfigInfoBuilder.setEnclaveConfigStatus(
                    EnclaveConfigStatus.valueOf(enclaveConfigDO.getConfigStatus()));

            // build enclave config load status
            enclaveConfigInfoBuilder.setEnclaveConfigLoadStatus(
                    EnclaveConfigLoadStatus.NOT_LOADED);
            // Each row ties this config to a node and carries its own load status; only the LOADED
            // rows are counted below.
            List<EnclaveConfigMapDO> enclaveConfigMapDOList =
                    enclaveConfigMapDAO.queryByEnclaveConfigId(enclaveConfigDO.getConfigId());
            int loadedCount = 0;
            for (EnclaveConfigMapDO enclaveConfigMapDO : enclaveConfigMapDOList) {
                // valueOf throws IllegalArgumentException if a stored status string matches no
                // EnclaveConfigMapStatus constant, which fails the whole request.
                if (EnclaveConfigMapStatus.valueOf(enclaveConfigMapDO.getStatus()) ==
                        EnclaveConfigMapStatus.LOADED) {
                    // Set again for every LOADED row; that is harmless, and the value is replaced
                    // with LOADED below if every row turns out to be loaded.
                    enclaveConfigInfoBuilder.setEnclaveConfigLoadStatus(
                            EnclaveConfigLoadStatus.LOADING);
                    loadedCount++;
                }
            }
            // A config mapped to no node stays NOT_LOADED.
            if (loadedCount > 0 && loadedCount == enclaveConfigMapDOList.size()) {
                // Example: 3 rows with 2 LOADED give loadedCount 2, so the state stays LOADING; 3
                // of 3 reach here and become LOADED.
                enclaveConfigInfoBuilder.setEnclaveConfigLoadStatus(
                        EnclaveConfigLoadStatus.LOADED);
            }

            enclaveConfigInfoList.add(enclaveConfigInfoBuilder.build());
        }

        return enclaveConfigInfoList;
    }

    /**
     * Configs listed in the request are returned in request order, and a UUID listed twice is
     * looked up and returned twice.
     */
    List<EnclaveConfigDO> getEnclaveConfigDOList(GatewayQueryEnclaveConfigInfoRequest request) {
        List<EnclaveConfigMetaInfo> enclaveConfigMetaInfoList =
                request.getEnclaveConfigMetaInfoListList();
        if (enclaveConfigMetaInfoList.isEmpty()) {
            // An empty list means the whole scene, keyed by the scene id that has already passed
            // the check in call.
            return enclaveConfigDAO.queryBySceneId(request.getScene().getSceneId());
        }

        List<EnclaveConfigDO> enclaveConfigDOList = new ArrayList<>(enclaveConfigMetaInfoList.size());
        for (EnclaveConfigMetaInfo enclaveConfigMetaInfo : enclaveConfigMetaInfoList) {
            EnclaveConfigDO enclaveConfigDO = enclaveConfigDAO.querySingle(
                    enclaveConfigMetaInfo.getConfigUuid());
            // One unknown UUID fails the whole request; no partial list is returned.
            if (enclaveConfigDO == null) {
                throw new UnexpectException(
                        "Unknown enclave config id[" + enclaveConfigMetaInfo.getConfigUuid()
                                + "]");
            }
            enclaveConfigDOList.add(enclaveConfigDO);
        }

        return enclaveConfigDOList;
    }
}
