/*
 * Answers whether an enclave identity is trusted for a topic by reading the file
 * ~/.challenger_configs/<topicId>, which holds one Base64 identity per line, into a static map
 * shared by all instances. Each query goes through loadEnclaveConfigMeta, which rereads the file
 * when the topic is not cached or the file's last-modified time differs from the cached one, so
 * edits take effect on the next query. A missing or unreadable file throws UnexpectException
 * instead of answering false.
 */
package com.alipay.oasis.client.challenger.loader;

import com.alipay.api.internal.util.StringUtils;
import com.alipay.oasis.client.challenger.exception.UnexpectException;
import com.alipay.oasis.client.challenger.util.Converter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DefaultTrustedEnclaveLoader implements TrustedEnclaveLoaderInterface {
    private static final Log LOGGER = LogFactory.getLog(DefaultTrustedEnclaveLoader.class);

    private static final String CONFIG_DIR_NAME = ".challenger_configs";
    /**
     * The path is built once at class load from the user.home property.
     */
    private static final String CONFIG_PATH_STR = System.getProperty("user.home") + "/" + CONFIG_DIR_NAME;

    /**
     * Static and concurrent, so every loader instance and thread sees the same cache. Two queries
     * on a stale topic may both reload it, and the last put wins.
     */
    private static final Map<String, TrustedEnclaveConfigMeta> enclaveConfigMetaMap = new ConcurrentHashMap<>();

    @Override
    public boolean containTrustedEnclave(String topicId, String clusterId) {
        // Membership is tested on cluster ids that Converter derives from the trusted identity
        // set.
        Set<byte[]> trustedMrEnclaveSet = loadEnclaveConfigMeta(topicId);
        Set<String> trustedClusterIdSet = Converter.mrEnclaveSetToClusterIdSet(trustedMrEnclaveSet);
        return trustedClusterIdSet != null && trustedClusterIdSet.contains(clusterId);
    }

    @Override
    public boolean containTrustedEnclave(String topicId, byte[] mrEnclave) {
        Set<byte[]> trustedMrEnclaveSet = loadEnclaveConfigMeta(topicId);
        if (trustedMrEnclaveSet == null) {
            return false;
        }
        // byte arrays have identity equality, so compare contents
        for (byte[] trustedMrEnclave : trustedMrEnclaveSet) {
            if (Arrays.equals(trustedMrEnclave, mrEnclave)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the cached identity set for the topic, first replacing the cache entry with a fresh
     * read of the file whenever needLoadTrustedEnclaveFromFile says it is absent or stale.
     */
    private Set<byte[]> loadEnclaveConfigMeta(String topicId) {
        if (needLoadTrustedEnclaveFromFile(topicId)) {
            TrustedEnclaveConfigMeta enclaveConfigMeta = loadEnclaveConfig(topicId);
            enclaveConfigMetaMap.put(topicId, enclaveConfigMeta);
        }
        // The default meta carries a null set, which the byte-array overload treats as not
        // trusted.
        return enclaveConfigMetaMap.getOrDefault(topicId, new TrustedEnclaveConfigMeta()).getMrEnclaveSet();
    }

    private static boolean needLoadTrustedEnclaveFromFile(String topicId) {
        if (!enclaveConfigMetaMap.containsKey(topicId)) {
            return true;
        }
        TrustedEnclaveConfigMeta enclaveConfigMeta = enclaveConfigMetaMap.get(topicId);
        // getEnclaveConfigFile throws if the file was removed after caching, so a deleted file
        // raises an error rather than serving the cached set.
        File enclaveConfigFile = getEnclaveConfigFile(topicId);
        // only last modified timestamp not equal then reload trusted enclave set from file
        return enclaveConfigMeta.getLastModifiedTimestamp() != enclaveConfigFile.lastModified();
    }

    /**
     * Reads every line of the topic's file, decodes the qualifying lines into identity bytes, and
     * returns them with the file's modification time. Read errors are wrapped in
     * UnexpectException.
     */
    public static TrustedEnclaveConfigMeta loadEnclaveConfig(String topicId) {
        File enclaveConfigFile = getEnclaveConfigFile(topicId);
        if (!enclaveConfigFile.exists()
                || !enclaveConfigFile.isFile()
                || !enclaveConfigFile.canRead()) {
            String msg  = "Challenger config file for topic " + topicId + " is invalid";
            LOGGER.warn(msg);
            throw new UnexpectException(msg);
        }

        BufferedReader bufferedReader = null;
        String enclaveIdentityBase64;
        Set<byte[]> mrEnclaveSet = new HashSet<>();
        try {
            bufferedReader = new BufferedReader(new FileReader(enclaveConfigFile));
            while (null != (enclaveIdentityBase64 = bufferedReader.readLine())) {
                // Blank lines and lines under 32 characters are skipped without notice. Longer
                // lines are not trimmed and must be valid Base64, or decode throws
                // IllegalArgumentException, which is not caught here.
                if (!StringUtils.isEmpty(enclaveIdentityBase64) && enclaveIdentityBase64.length() >= 32) {
                    // A HashSet of byte[] compares by identity, so duplicate lines become separate
                    // entries. That is harmless because lookups scan with Arrays.equals.
                    mrEnclaveSet.add(Base64.getDecoder().decode(enclaveIdentityBase64));
                }
            }
            // An empty set is still returned and cached, so every query answers false until the
            // file's timestamp changes.
            if (0 == mrEnclaveSet.size()) {
                String msg = "Challenger config file for topic " + topicId + " is empty";
                LOGGER.warn(msg);
            }
            // Storing lastModified lets needLoadTrustedEnclaveFromFile detect later edits by
            // comparing timestamps.
            return new TrustedEnclaveConfigMeta (
                    topicId,
                    enclaveConfigFile.lastModified(),
                    mrEnclaveSet);
        } catch (IOException e) {
            String msg = "Read config file " + topicId + " failed";
            LOGGER.warn(msg);
            throw new UnexpectException(msg, e);
        } finally {
            // The reader is closed on both success and failure. A close error is only logged, so
            // it does not replace the returned result or the original exception.
            if (null != bufferedReader) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    String msg = "Close config file failed";
                    LOGGER.warn(msg);
                }
            }
        }
    }

    private static File getEnclaveConfigFile(String topicId) {
        // topicId is joined directly into the path under the config directory.
        String configFileStr = CONFIG_PATH_STR + "/" + topicId;
        File configFile = new File(configFileStr);
        if (!configFile.exists()
            || !configFile.isFile()
            || !configFile.canRead()) {
            String msg  = "Config file for topic " + topicId + " is illegal!";
            LOGGER.warn(msg);
            throw new UnexpectException(msg);
        }

        // only check if read operation can be done successfully
        return configFile;
    }
}
