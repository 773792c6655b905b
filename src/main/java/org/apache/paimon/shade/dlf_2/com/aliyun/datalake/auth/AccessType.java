package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth;

/**
 * Renaming or reordering these constants changes their name() and ordinal() values.
 */
public enum AccessType {
    ALL,
    CREATECATALOG,
    CREATEDATABASE,
    DESCRIBE,
    ALTER,
    DROP,
    CREATETABLE,
    CREATEFUNCTION,
    LIST,
    SELECT,
    UPDATE,
    GRANT
}
