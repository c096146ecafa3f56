/*
 * Checks SessionBizKeyValidator: a non-empty biz key with a positive version passes, and so does
 * null. An empty biz key or a zero version throws InvalidException with a fixed message.
 */
package com.alipay.oasis.proto.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.alipay.oasis.proto.Common;

import org.junit.Test;

public class SessionBizKeyValidatorTest {

    private final SessionBizKeyValidator validator = new SessionBizKeyValidator();

    @Test
    public void keyWithBizKeyAndPositiveVersionPasses() {
        validator.validate(Common.SessionBizKey.newBuilder().setBizKey("k").setKeyVersion(1).build());
        // Null passes without an exception, so an absent key counts as valid.
        validator.validate(null);
    }

    @Test
    public void emptyBizKeyAndZeroVersionAreRefused() {
        assertRefused(Common.SessionBizKey.newBuilder().setBizKey("").setKeyVersion(1).build(),
                "SessionBizKey.bizKey should not be null or empty");
        assertRefused(Common.SessionBizKey.newBuilder().setBizKey("k").setKeyVersion(0).build(),
                "SessionBizKey.keyVersion should be more than zero");
    }

    /**
     * Fails unless validate throws InvalidException, then compares the exact message text, so
     * rewording a message breaks this test.
     */
    private void assertRefused(Common.SessionBizKey key, String message) {
        try {
            validator.validate(key);
            fail("expected InvalidException");
        } catch (InvalidException e) {
            assertEquals(message, e.getMessage());
        }
    }
}
