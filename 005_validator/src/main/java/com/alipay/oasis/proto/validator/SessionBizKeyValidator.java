/*
 * Rejects a Common.SessionBizKey whose bizKey is null or empty, or whose keyVersion is zero or
 * below, by throwing InvalidException, while letting a null key pass unchecked.
 */
package com.alipay.oasis.proto.validator;

import com.alipay.oasis.proto.Common;

/**
 * Validator for SessionBizKey
 */
public class SessionBizKeyValidator implements IValidator<Common.SessionBizKey> {

    @Override
    public Class<?> getTargetClass() {
        return Common.SessionBizKey.class;
    }

    @Override
    public void validate(Common.SessionBizKey key) {
        // A null key is accepted here, so callers that require one must check for null themselves.
        if (key == null) {
            return;
        }
        if (key.getBizKey() == null || key.getBizKey().isEmpty()) {
            throw new InvalidException("SessionBizKey.bizKey should not be null or empty");
        }
        if (key.getKeyVersion() <= 0) {
            throw new InvalidException("SessionBizKey.keyVersion should be more than zero");
        }
    }

}
