/*
 * Enumerates six table formats as plain constants with no behaviour.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.catalog.constant;

public enum TableFormat {
    HIVE,
    PAIMON_PRIMARY,
    PAIMON_APPEND_ONLY,
    DELTA,
    ICEBERG,
    HUDI
}
