/*
 * Stand-in for the Tea SDK's TeaException: a service call that failed outside an answer, such as
 * a service that can't be reached. The DLF client retries on it.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.tea;

/**
 * Unlike the Tea SDK's TeaException, this stub carries no error code or data, only a message and a
 * cause.
 */
public class TeaException extends RuntimeException {

    public TeaException(String message, Throwable cause) {
        super(message, cause);
    }
}
