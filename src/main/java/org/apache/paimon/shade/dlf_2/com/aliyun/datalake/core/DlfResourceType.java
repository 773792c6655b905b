package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core;

/**
 * Ordered from broadest to most specific. Each level's key adds one UUID to the level above.
 */
public enum DlfResourceType {
    CATALOG,  // catalog: uuid
    DATABASE, // database: catalogUuid + databaseUuid
    TABLE;    // table: catalogUuid + databaseUuid + tableUuid
}
