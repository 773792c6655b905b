/*
 * Enumerates four storage kinds as plain constants with no behaviour.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.catalog.constant;

public enum StorageType {
    DLF_OSS,
    OSS,
    SERVERLESS_HDFS,

    OSS_HDFS
}
