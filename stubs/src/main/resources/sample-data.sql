-- Sample data for local runs (MariaDB, the gateway's schema.sql first): the topic algo_all, served by
-- two enclave clusters whose nodes are the enclave stand-ins that LocalHosts starts on ports 18081-18083,
-- the cluster manager of zone ZONE_A, and a scene with one online config.

INSERT INTO cluster_manager_info (zone_name, host) VALUES ('ZONE_A', '127.0.0.1:9100');

INSERT INTO topic_default_enclave_node_cluster (topic_id, enclave_node_cluster_id)
VALUES ('algo_all', 'a1a1a1a1a1a1a1a1a1a1a1a1a1a1a1a1');

INSERT INTO enclave_node_cluster_topic (enclave_node_cluster_id, topic_id) VALUES
    ('a1a1a1a1a1a1a1a1a1a1a1a1a1a1a1a1', 'algo_all'),
    ('b2b2b2b2b2b2b2b2b2b2b2b2b2b2b2b2', 'algo_all');

INSERT INTO enclave_node (enclave_node_id, enclave_node_cluster_id, struct_info) VALUES
    ('node-a1-1', 'a1a1a1a1a1a1a1a1a1a1a1a1a1a1a1a1',
     '{"host":"127.0.0.1:18081","zone":"ZONE_A","status":"ENCLAVE_LEADER_RA"}'),
    ('node-a1-2', 'a1a1a1a1a1a1a1a1a1a1a1a1a1a1a1a1',
     '{"host":"127.0.0.1:18082","zone":"ZONE_A","status":"ENCLAVE_IN_CLUSTER"}'),
    ('node-b2-1', 'b2b2b2b2b2b2b2b2b2b2b2b2b2b2b2b2',
     '{"host":"127.0.0.1:18083","zone":"ZONE_A","status":"ENCLAVE_IN_CLUSTER"}');

INSERT INTO scene (scene_id, scene_name, topic_id) VALUES ('scene-credit', 'credit', 'algo_all');

INSERT INTO enclave_config (config_id, scene_id, config_version, config_source, config_status, struct_info)
VALUES ('config-credit-1', 'scene-credit', '1.0.0', '{"uri":"enclave://credit/1.0.0"}', 'ONLINE', '{"flowRatio":100}');

INSERT INTO enclave_config_map (enclave_config_id, enclave_node_id, status) VALUES
    ('config-credit-1', 'node-a1-1', 'LOADED'),
    ('config-credit-1', 'node-a1-2', 'LOADED');
