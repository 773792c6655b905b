/*
 * Fields are public and mutable, and the constructor sets all five. DataLakeAPIException reads
 * code, message and requestId from it, and for ResultModel<Void> data can only be null.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.model;

/**
 * One answer of the service: success, its code and message, the request id and the payload.
 */
public class ResultModel<T> {
    public boolean success;
    public String code;
    public String message;
    public String requestId;
    public T data;

    public ResultModel(boolean success, String code, String message, String requestId, T data) {
        this.success = success;
        this.code = code;
        this.message = message;
        this.requestId = requestId;
        this.data = data;
    }
}
