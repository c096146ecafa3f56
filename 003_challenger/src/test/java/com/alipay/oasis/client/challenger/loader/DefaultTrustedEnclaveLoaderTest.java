/*
 * Writes a topic file of Base64 measurements and checks how DefaultTrustedEnclaveLoader uses it. A
 * lookup succeeds by measurement and by cluster id. The file is read again after it changes. A
 * topic without a file makes the loader throw UnexpectException.
 */
package com.alipay.oasis.client.challenger.loader;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.alipay.oasis.client.challenger.exception.UnexpectException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;

import org.junit.Test;

/**
 * The loader reads ~/.challenger_configs/<topic>; the build points user.home at target/test-home.
 */
public class DefaultTrustedEnclaveLoaderTest {

    /**
     * Builds a 32-byte measurement whose first 16 bytes hold the value and whose last 16 are 0xff.
     * mrEnclave(1) and mrEnclave(2) therefore differ only in the first half, and the cluster id
     * for mrEnclave(1) is "01" repeated 16 times.
     */
    private static byte[] mrEnclave(int value) {
        byte[] bytes = new byte[32];
        Arrays.fill(bytes, (byte) value);
        Arrays.fill(bytes, 16, 32, (byte) 0xff);
        return bytes;
    }

    @Test
    public void topicFileListsTheTrustedEnclaves() throws Exception {
        File file = new File(System.getProperty("user.home"), ".challenger_configs/loader_topic");
        file.getParentFile().mkdirs();
        // The second line, "short", is not a 32-byte entry, yet the lookup of the first entry must
        // still succeed.
        Files.write(file.toPath(), (Base64.getEncoder().encodeToString(mrEnclave(1)) + "\nshort\n")
                .getBytes(StandardCharsets.US_ASCII));

        DefaultTrustedEnclaveLoader loader = new DefaultTrustedEnclaveLoader();
        assertTrue(loader.containTrustedEnclave("loader_topic", mrEnclave(1)));
        assertFalse(loader.containTrustedEnclave("loader_topic", mrEnclave(2)));
        // a cluster id is the hex of the measurement's first 16 bytes
        assertTrue(loader.containTrustedEnclave("loader_topic", "01010101010101010101010101010101"));

        // a changed file is read again
        Files.write(file.toPath(), Base64.getEncoder().encode(mrEnclave(2)));
        // Moves the modification time 2000 ms past what the rewrite left, so it differs from the
        // time seen at the first read.
        file.setLastModified(file.lastModified() + 2000);
        assertTrue(loader.containTrustedEnclave("loader_topic", mrEnclave(2)));
        // After the reload only the new entry matches, because the rewrite replaced the file's
        // whole content.
        assertFalse(loader.containTrustedEnclave("loader_topic", mrEnclave(1)));

        // A topic with no file throws UnexpectException rather than returning false.
        assertThrows(UnexpectException.class, () -> loader.containTrustedEnclave("no_such_topic", mrEnclave(1)));
    }
}
