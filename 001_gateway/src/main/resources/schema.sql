-- The gateway's tables (MariaDB). struct_info columns hold JSON text.

CREATE TABLE IF NOT EXISTS cluster_manager_info (
    zone_name VARCHAR(64) NOT NULL PRIMARY KEY,
    host VARCHAR(256) NOT NULL
);

CREATE TABLE IF NOT EXISTS topic_default_enclave_node_cluster (
    topic_id VARCHAR(128) NOT NULL PRIMARY KEY,
    enclave_node_cluster_id VARCHAR(64) NOT NULL
);

CREATE TABLE IF NOT EXISTS enclave_node_cluster_topic (
    enclave_node_cluster_id VARCHAR(64) NOT NULL,
    topic_id VARCHAR(128) NOT NULL,
    PRIMARY KEY (topic_id, enclave_node_cluster_id)
);

CREATE TABLE IF NOT EXISTS enclave_node (
    enclave_node_id VARCHAR(64) NOT NULL PRIMARY KEY,
    enclave_node_cluster_id VARCHAR(64) NOT NULL,
    struct_info TEXT,
    KEY idx_enclave_node_cluster (enclave_node_cluster_id)
);

CREATE TABLE IF NOT EXISTS session_node_cluster (
    session_node_cluster_id VARCHAR(64) NOT NULL PRIMARY KEY,
    enclave_node_cluster_id VARCHAR(64) NOT NULL,
    struct_info TEXT
);

CREATE TABLE IF NOT EXISTS session_node (
    session_node_id VARCHAR(64) NOT NULL PRIMARY KEY,
    session_node_cluster_id VARCHAR(64) NOT NULL,
    enclave_node_id VARCHAR(64) NOT NULL,
    struct_info TEXT,
    KEY idx_session_node_cluster (session_node_cluster_id)
);

CREATE TABLE IF NOT EXISTS scene (
    scene_id VARCHAR(64) NOT NULL PRIMARY KEY,
    scene_name VARCHAR(128) NOT NULL,
    topic_id VARCHAR(128) NOT NULL
);

CREATE TABLE IF NOT EXISTS enclave_config (
    config_id VARCHAR(64) NOT NULL PRIMARY KEY,
    scene_id VARCHAR(64) NOT NULL,
    config_version VARCHAR(64) NOT NULL,
    config_source TEXT,
    config_status VARCHAR(16) NOT NULL,
    struct_info TEXT,
    KEY idx_enclave_config_scene (scene_id)
);

CREATE TABLE IF NOT EXISTS enclave_config_map (
    enclave_config_id VARCHAR(64) NOT NULL,
    enclave_node_id VARCHAR(64) NOT NULL,
    status VARCHAR(16) NOT NULL,
    PRIMARY KEY (enclave_config_id, enclave_node_id)
);

CREATE TABLE IF NOT EXISTS query_id (
    query_id VARCHAR(64) NOT NULL PRIMARY KEY,
    topic_id VARCHAR(128),
    enclave_node_cluster_id VARCHAR(64),
    struct_info TEXT
);
