/*
 * Checks a protobuf response header and turns a failure into an OasisServiceException whose
 * message carries the caller's text plus the error code and message.
 */
package com.alipay.oasis.client.challenger.step.header;

import com.alipay.oasis.client.challenger.exception.OasisServiceException;
import com.alipay.oasis.proto.Common;

public class ResponseHeader {

    public static void validate(Common.ResponseHeader header, String msg) throws OasisServiceException {

        if (header == null) {
            throw new OasisServiceException("Header is null");
        }

        if (header.getIsSuccess()) {
            return;
        }
        // Absent fields print as none, e.g. msg "query" with neither set gives "query
        // [ErrorCode:none] [ErrorMsg:none]".
        String errorCode = "none";
        if (header.hasErrorCode()) {
            errorCode = header.getErrorCode().toString();
        }
        String errorMsg = "none";
        if (header.hasErrorMsg()) {
            errorMsg = header.getErrorMsg();
        }

        String message = msg + " [ErrorCode:" + errorCode + "] [ErrorMsg:" + errorMsg + "]";
        throw new OasisServiceException(message);
    }
}
