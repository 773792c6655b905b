/*
 * A checked exception that keeps the service error code apart from its message, so callers can
 * test it against the code sets.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.exception;

/**
 * A failed answer whose code is worth another call.
 */
public class RetryableException extends Exception {
    private final String errorCode;

    public RetryableException(String errorCode, String message, String requestId) {
        // String.join puts single spaces between the six parts, as "ErrorCode: Throttling Message:
        // busy RequestId: r1"; a null part appears as the text "null".
        super(String.join(" ", "ErrorCode:", errorCode, "Message:", message, "RequestId:", requestId));
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
