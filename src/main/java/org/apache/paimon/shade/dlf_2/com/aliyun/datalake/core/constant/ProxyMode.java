/*
 * One constant only, so any switch over it has just DLF_ONLY to handle.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.constant;

/**
 * Where the catalog keeps its metadata: in DLF only.
 */
public enum ProxyMode {
    DLF_ONLY
}
