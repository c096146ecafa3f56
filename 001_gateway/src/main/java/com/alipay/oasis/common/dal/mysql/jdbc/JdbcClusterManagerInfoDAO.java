/*
 * Reads cluster_manager_info by zone, using the column-to-property mapping of BaseJdbcDAO.
 */
package com.alipay.oasis.common.dal.mysql.jdbc;

import com.alipay.oasis.common.dal.mysql.daointerface.ClusterManagerInfoDAO;
import com.alipay.oasis.common.dal.mysql.dataobject.ClusterManagerInfoDO;

import org.springframework.jdbc.core.JdbcTemplate;

public class JdbcClusterManagerInfoDAO extends BaseJdbcDAO<ClusterManagerInfoDO> implements ClusterManagerInfoDAO {

    public JdbcClusterManagerInfoDAO(JdbcTemplate jdbcTemplate) {
        super(jdbcTemplate, ClusterManagerInfoDO.class);
    }

    @Override
    public ClusterManagerInfoDO queryByZone(String zoneName) {
        // Null when no row matches zone_name; with several matches and no ORDER BY, the database
        // decides which row comes first.
        return first("SELECT * FROM cluster_manager_info WHERE zone_name = ?", zoneName);
    }
}
