package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.api;

/**
 * Nothing in this client calls the service through this part yet.
 */
public interface MetaTokenApi {
}
