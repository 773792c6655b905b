/*
 * Unchecked, so callers need not declare it; the two-argument form keeps the underlying error as
 * the cause.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.common.exception;

/**
 * Credentials that are missing a part or can't be read.
 */
public class InvalidCredentialsException extends RuntimeException {

    public InvalidCredentialsException(String message) {
        super(message);
    }

    public InvalidCredentialsException(String message, Throwable cause) {
        super(message, cause);
    }
}
